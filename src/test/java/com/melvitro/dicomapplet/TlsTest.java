/*
 * Runs DICOM C-STORE over TLS between the applet's sending panel and its own store service, both
 * on one local port. A class-wide setup creates key pairs and trust stores with keytool, starts
 * the viewer with settings aimed at that port, and turns on the panel's secure box with its key
 * and trust stores. Each test then sets the service's own TLS stores and restarts it. One test
 * expects the file in the container, the other a refused handshake with no file stored.
 */
package com.melvitro.dicomapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvitro.dicomapplet.dicom.table.CStoreSCU;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** C-STORE over TLS from the panel to the applet's own service, each with its secure box ticked. */
public class TlsTest {
   /**
    * Absolute, so the paths given to keytool and to the file choosers do not depend on where those
    * tools resolve relative paths.
    */
   static final File DIR = new File("target/tls").getAbsoluteFile();
   /**
    * The secure box's label, used to find that box both in the frame's panel and in the store
    * service.
    */
   static final String SECURE = "Use Secure Connection (<CTRL> for redefine)";
   static File container = new File(DIR, "container");
   static JFrame frame;
   static CStoreSCU store;

   /** A key pair in name.p12 and its certificate in the trust stores, made by keytool. */
   static void key(String name, String password, String... trustStores) throws Exception {
      File p12 = new File(DIR, name + ".p12"), cer = new File(DIR, name + ".cer");
      Gui.run("keytool", "-genkeypair", "-alias", name, "-keyalg", "RSA", "-dname", "CN=" + name, "-storetype",
            "PKCS12", "-keystore", p12.getPath(), "-storepass", password, "-keypass", password);
      Gui.run("keytool", "-exportcert", "-alias", name, "-keystore", p12.getPath(), "-storepass", password, "-file",
            cer.getPath());
      // The trust stores come as pairs of file name and password, so an odd count throws
      // ArrayIndexOutOfBoundsException. For example, the service call imports service.cer into
      // panel-trust.jks and service-only.jks.
      for (int i = 0; i < trustStores.length; i += 2)
         Gui.run("keytool", "-importcert", "-noprompt", "-alias", name, "-file", cer.getPath(), "-storetype", "JKS",
               "-keystore", new File(DIR, trustStores[i]).getPath(), "-storepass", trustStores[i + 1]);
   }

   /**
    * Runs once for both tests, so they share the frame and the panel's TLS setup. Each test sets
    * the service's trust store itself, so test order does not matter.
    */
   @BeforeClass
   public static void start() throws Exception {
      // A fresh directory matters because keytool -genkeypair fails on an alias the key store
      // already holds from an earlier run.
      Gui.delete(DIR);
      DIR.mkdirs();
      // the panel's passwords as SocketFac has them, the service's from the settings
      key("panel", "<KEYSTORE_PASSWORD>", "service-trust.jks", "trust-secret");
      // service-only.jks holds only the service's own certificate, so a service trusting it cannot
      // verify the panel. service-trust.jks holds the panel's certificate.
      key("service", "key-secret", "panel-trust.jks", "<TRUSTSTORE_PASSWORD>", "service-only.jks", "trust-secret");
      int port = Pacs.freePort();
      // The sender (DCM_PORT, DCM_CALLED) and the service (DCM_SRV_PORT, DCM_SRV_CALLINGAET) get
      // the same port and AE title, so the panel's C-STORE reaches the applet's own service.
      Gui.home("tls", "DCM_NODE", "127.0.0.1", "DCM_PORT", "" + port, "DCM_CALLED", "DCMClient", "DCM_SRV_PORT",
            "" + port, "DCM_SRV_CALLINGAET", "DCMClient", "DCM_SRV_CONTAINER", container.getPath(),
            "DCM_SRV_KEY_PASSWORD", "key-secret", "DCM_SRV_TRUST_PASSWORD", "trust-secret");
      frame = Gui.open(DBViewer.class.getName());
      store = Gui.find(frame, CStoreSCU.class).get(0);
      // the panel's box asks for its key store and trust store
      Gui.click(Gui.button(frame, JCheckBox.class, SECURE));
      Gui.choose(new File(DIR, "panel.p12"));
      Gui.choose(new File(DIR, "panel-trust.jks"));
      // Waits up to 5 seconds for the panel's box to show as ticked after both stores were chosen.
      assertTrue(Gui.waitFor(() -> Gui.button(frame, JCheckBox.class, SECURE).isSelected(), 5000));
   }

   @AfterClass
   public static void stop() throws Exception {
      Gui.close(frame);
   }

   /** Chooses the service's stores again (CTRL and click on its box) and restarts it with TLS. */
   static void serviceTrusting(String trustStore) throws Exception {
      Gui.edt(() -> Gui.button(store, JButton.class, "Config").doClick());
      final JCheckBox box = Gui.button(store, JCheckBox.class, SECURE);
      Gui.edt(() -> Gui.button(store, JButton.class, "Config").doClick());
      // invokeLater returns at once, so this thread can go on to answer the file choosers the
      // listener opens. The modifiers 18 are CTRL_MASK (2) plus BUTTON1_MASK (16), making it a
      // CTRL-click that asks for the stores again.
      SwingUtilities.invokeLater(() -> {
         box.setSelected(true);
         for (ActionListener l : box.getActionListeners())
            l.actionPerformed(new ActionEvent(box, ActionEvent.ACTION_PERFORMED, "", 18));
      });
      Gui.choose(new File(DIR, "service.p12"));
      Gui.choose(new File(DIR, trustStore));
      Thread.sleep(200);
      Gui.edt(() -> {
         // The service only picks up the newly chosen stores after this stop and start.
         Gui.button(store, JButton.class, "Stop").doClick();
         Gui.button(store, JButton.class, "Start").doClick();
      });
   }

   @Test
   public void storeGoesOverTlsToTheServiceWithItsBoxTicked() throws Exception {
      serviceTrusting("service-trust.jks");
      String errors = StoreServiceTest.send(frame, StoreServiceTest.ct("tls/1.2.826.0.3.1", "DOE^JOHN", "P1"));
      // An empty error text means the send reported no failure.
      assertEquals("", errors);
      // The last path part is the instance UID from the ct file name, so this checks the object
      // sent here and not the other test's .3.2.
      assertTrue(new File(container, "DOE^JOHNP1/CT1.2.826.0.2.1/1.2.826.0.2.2/1.2.826.0.3.1").exists());
   }

   @Test
   public void serviceThatDoesNotTrustThePanelRefusesTheHandshake() throws Exception {
      serviceTrusting("service-only.jks");
      File f = StoreServiceTest.ct("tls/1.2.826.0.3.2", "DOE^JOHN", "P1");
      Gui.approve(Gui.find(store, JFileChooser.class).get(0), f);
      Gui.edt(() -> {
         Gui.find(frame, JTabbedPane.class).get(0).setSelectedIndex(2);
         Gui.button(frame, JButton.class, "Stop").doClick();
      });
      Gui.click(Gui.button(frame, JButton.class, "Start CStore"));
      String error = Gui.closeDialog(10000);
      // A non-null dialog text, together with no file in the container, shows the handshake failed
      // before any data was stored.
      assertNotNull(error);
      assertFalse(new File(container, "DOE^JOHNP1/CT1.2.826.0.2.1/1.2.826.0.2.2/1.2.826.0.3.2").exists());
   }
}
