package com.melvitro.dicomapplet;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JApplet;
import javax.swing.JFrame;

/**
 * Stands in for an applet viewer: a window holding the applet class named by the argument
 * (DBViewer by default). It calls init() and start(), and stop() and destroy() when the window
 * closes.
 */
public class AppletFrame {

   public static JFrame open(String appletClass) throws Exception {
      final JApplet applet = (JApplet) Class.forName(appletClass).getDeclaredConstructor().newInstance();
      JFrame frame = new JFrame(applet.getAppletInfo());
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            applet.stop();
            applet.destroy();
         }
      });
      frame.getContentPane().add(applet);
      applet.init();
      applet.start();
      frame.pack();
      frame.setVisible(true);
      return frame;
   }

   public static void main(String[] args) throws Exception {
      String name = args.length > 0 ? args[0] : DBViewer.class.getName();
      open(name).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
   }
}
