/*
 * Applet with the same life cycle as the plain viewer, except that init first installs a custom
 * look and feel. The query panel is created after that, so its components are built with the new
 * UI.
 */
package com.melvitro.dicomapplet;

import com.melvitro.dicomapplet.dicom.DCMQueryPanel;
import com.melvitro.dicomapplet.propertie.ViewProp;
import com.melvitro.plaf.TianiLookAndFeel;

import javax.swing.JApplet;
import javax.swing.UIManager;

public class DBViewerLF extends JApplet {

   private DCMQueryPanel queryPanel = null;
   
   public DBViewerLF() {
   }
   
   public void destroy() {
      super.destroy();
      if( queryPanel != null)
         queryPanel.stopStCommService();
      ViewProp.getInstance().save();
      queryPanel = null;
   }
   public void init() {
      super.init();

      // set UI
      System.out.println("set ui");
      // A failure to install the look and feel is only printed. The panel is still created, using
      // whatever look and feel was already active.
      try { UIManager.setLookAndFeel( new TianiLookAndFeel() );
      } catch (Exception e) { e.printStackTrace();}

      
      if( queryPanel == null ) {
         queryPanel = new DCMQueryPanel();
         getContentPane().add(queryPanel);
      }
   }
   
   public String getAppletInfo() {
      return "Title: Tiani-Spirit.Archive.View.v1.0";
   }
}
