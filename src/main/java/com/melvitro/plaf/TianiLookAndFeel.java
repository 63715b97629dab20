package com.melvitro.plaf;

import javax.swing.plaf.metal.MetalLookAndFeel;

/** The applet's own look and feel, built on Metal. */
public class TianiLookAndFeel extends MetalLookAndFeel {

   public String getName() {
      return "Melvitro";
   }

   public String getID() {
      return "Melvitro";
   }

   public String getDescription() {
      return "The look and feel of the Melvitro DICOM applet, built on Metal";
   }
}
