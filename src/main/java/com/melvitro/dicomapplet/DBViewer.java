/*
 * Applet that hosts one DICOM query panel. init creates and adds it. destroy calls the panel's
 * stopStCommService, saves the shared view properties and drops the panel.
 */
package com.melvitro.dicomapplet;

import com.melvitro.dicomapplet.dicom.DCMQueryPanel;
import com.melvitro.dicomapplet.propertie.ViewProp;

import javax.swing.JApplet;

public class DBViewer extends JApplet {

   private DCMQueryPanel queryPanel = null;
   
   public DBViewer() {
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

      // The null check stops a repeated init from adding a second panel. Because destroy clears
      // the field, an init after destroy builds a new one.
      if( queryPanel == null ) {
         queryPanel = new DCMQueryPanel();
         getContentPane().add(queryPanel);
      }
   }
   
   public String getAppletInfo() {
      return "Title: Tiani-Spirit.Archive.View.v1.0";
   }
}
