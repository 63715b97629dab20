/*
 * Drives DBViewer end to end through its Swing frame: each test opens the applet with Gui.open,
 * acts on components found by type or by label, and closes it again. The settings directory is
 * prepared once in settings() with a free port for DCM_SRV_PORT. The property files written there
 * carry state from one opened frame to the next within a test, so a test can close a frame and
 * check what the next one shows. Clicks and edits run inside Gui.edt, and the assertions run
 * outside it.
 */
package com.melvitro.dicomapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvitro.dicomapplet.dicom.table.CStoreSCU;
import com.melvitro.dicomapplet.dicom.table.QRTable;
import com.melvitro.dicomapplet.dicom.table.dcm.service.StCommit;
import com.melvitro.dicomapplet.propertie.ViewProp;
import com.melvitro.plaf.TianiLookAndFeel;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.dcm4che.dict.Tags;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start, look and feel, query keys, log and settings. */
public class DBViewerTest {
   /**
    * Settings directory shared by all tests; archiveview.properties, QueryRetrieve.properties and
    * Worklist.properties are read from it and written to it.
    */
   static File home;

   @BeforeClass
   public static void settings() throws Exception {
      // A free port goes into DCM_SRV_PORT, so the service the viewer starts can bind it.
      home = Gui.home("viewer", "DCM_SRV_PORT", "" + Pacs.freePort());
   }

   /**
    * Picks the first combo whose first item starts with "(", as the tag chooser's items look like
    * "(0010,0010) - ..."; fails the test if there is none.
    */
   static JComboBox<?> tagCombo(JFrame f) {
      for (JComboBox<?> box : Gui.find(f, JComboBox.class))
         if (box.getItemCount() > 0 && String.valueOf(box.getItemAt(0)).startsWith("("))
            return box;
      throw new AssertionError("no tag combo");
   }

   @Test
   public void startShowsTheTabsAndKeysAndStartsTheService() throws Exception {
      // Deleting the saved key files makes the tables start from what the viewer shows without
      // them, which the counts below check: 16 query/retrieve rows, the last at level IMAGE.
      new File(home, "QueryRetrieve.properties").delete();
      new File(home, "Worklist.properties").delete();
      int servicePort = Integer.parseInt(ViewProp.getInstance().getValue("DCM_SRV_PORT"));
      JFrame f = Gui.open(DBViewer.class.getName());
      JTabbedPane tabs = Gui.find(f, JTabbedPane.class).get(0);
      String titles = "";
      for (int i = 0; i < tabs.getTabCount(); i++)
         titles += tabs.getTitleAt(i) + ";";
      assertEquals("QueryRetrieve;Worklist;CStore;Dump Dataset;Result / CMove;Log;", titles);
      QRTable qr = Gui.find(f, QRTable.class).get(0), worklist = Gui.find(f, QRTable.class).get(1);
      assertEquals(16, qr.getRowCount());
      assertEquals("(0010,0010)", qr.getValueAt(0, 1));
      assertEquals("IMAGE", qr.getValueAt(15, 2));
      assertEquals("Scheduled Procedure Step Sequence", worklist.getValueAt(8, 3));
      // A key inside a sequence is shown with a ">>" prefix under the sequence row, here row 9
      // under row 8.
      assertEquals(">> (0008,0060)", worklist.getValueAt(9, 1));
      JComboBox<?> tags = tagCombo(f);
      // One combo item per public field of Tags, each in the form "(gggg,eeee) - name".
      assertEquals(Tags.class.getFields().length, tags.getItemCount());
      for (int i = 0; i < tags.getItemCount(); i++)
         assertTrue(String.valueOf(tags.getItemAt(i)).matches("\\(....,....\\) - \\S.*"));
      // The connect succeeds while the frame is open. After Gui.close the same connect must be
      // refused, so closing the frame has to stop the service.
      new Socket("127.0.0.1", servicePort).close();
      Gui.close(f);
      try {
         new Socket("127.0.0.1", servicePort).close();
         throw new AssertionError("service still listening after destroy");
      } catch (ConnectException expected) {
      }
   }

   @Test
   public void lookAndFeelVariantStartsUnderTheProjectsLookAndFeel() throws Exception {
      JFrame f = Gui.open(DBViewerLF.class.getName());
      // DBViewerLF installs TianiLookAndFeel, which extends Metal, so the C-Echo button's UI
      // delegate comes from Metal.
      assertTrue(UIManager.getLookAndFeel() instanceof TianiLookAndFeel);
      assertEquals(6, Gui.find(f, JTabbedPane.class).get(0).getTabCount());
      assertTrue(Gui.button(f, JButton.class, "C-Echo").getUI().getClass().getName().contains("Metal"));
      Gui.close(f);
   }

   @Test
   public void settingsAreSavedWhenClosedAndShownAtTheNextStart() throws Exception {
      JFrame f = Gui.open(DBViewer.class.getName());
      final int newServicePort = Pacs.freePort();
      // The connection fields are filled first; after clicking Config, the CStoreSCU panel's own
      // fields of the same labels get the service settings.
      Gui.edt(() -> {
         Gui.field(f, "Host").setText("node1");
         Gui.field(f, "Port").setText("1234");
         Gui.field(f, "CalledAET").setText("PACS1");
         Gui.field(f, "CallingAET").setText("ME");
         Gui.field(f, "Timeout").setText("3000");
         Gui.button(f, JButton.class, "Config").doClick();
         CStoreSCU service = Gui.find(f, CStoreSCU.class).get(0);
         Gui.field(service, "Port").setText("" + newServicePort);
         Gui.field(service, "CalledAET").setText("ME");
         Gui.field(service, "CallingAET").setText("PACS1");
         Gui.field(service, "Container").setText("/tmp/received");
      });
      // Closing the frame writes archiveview.properties; the assertion reads it back key by key in
      // the order the fields were filled.
      Gui.close(f);
      Properties p = new Properties();
      try (FileInputStream in = new FileInputStream(new File(home, "archiveview.properties"))) {
         p.load(in);
      }
      assertEquals("node1 1234 PACS1 ME 3000 " + newServicePort + " ME PACS1 /tmp/received",
            String.join(" ", p.getProperty("DCM_NODE"), p.getProperty("DCM_PORT"), p.getProperty("DCM_CALLED"),
                  p.getProperty("DCM_CALLING"), p.getProperty("DCM_TIMEOUT"), p.getProperty("DCM_SRV_PORT"),
                  p.getProperty("DCM_SRV_CALLEDAET"), p.getProperty("DCM_SRV_CALLINGAET"),
                  p.getProperty("DCM_SRV_CONTAINER")));
      // These keys are written although the test never set them.
      assertTrue(p.containsKey("STORE_DCM_CONTAINER") && p.containsKey("EDIT_DCM_CONTAINER"));

      // A second frame must show the saved values and listen on the new service port.
      JFrame next = Gui.open(DBViewer.class.getName());
      assertEquals("node1", Gui.field(next, "Host").getText());
      assertEquals("PACS1", Gui.field(next, "CalledAET").getText());
      new Socket("127.0.0.1", newServicePort).close();
      Gui.close(next);
      // reload reads what another program wrote into the file
      p.setProperty("DCM_NODE", "node2");
      try (FileOutputStream out = new FileOutputStream(new File(home, "archiveview.properties"))) {
         p.store(out, null);
      }
      ViewProp.getInstance().reload();
      assertEquals("node2", ViewProp.getInstance().getValue("DCM_NODE"));
   }

   @Test
   public void queryKeysAreAddedDeletedSearchedAndSaved() throws Exception {
      JFrame f = Gui.open(DBViewer.class.getName());
      QRTable qr = Gui.find(f, QRTable.class).get(0), worklist = Gui.find(f, QRTable.class).get(1);
      JComboBox<?> tags = tagCombo(f);
      JComboBox<?> level = null;
      for (JComboBox<?> box : Gui.find(f, JComboBox.class))
         if (box.getItemCount() == 5 && "PATIENT".equals(box.getItemAt(0)))
            level = box;
      // The level combo is the one with 5 items starting with PATIENT; index 1 is the STUDY level
      // asserted below.
      final JComboBox<?> tagLevel = level;
      JTextField search = Gui.field(f, "Search Tag");
      // the tag picked in the combo is added after the selected row, at the chosen level
      Gui.edt(() -> {
         // With row 3 selected the new key lands at row 4, so the table grows from 16 to 17 rows.
         qr.setRowSelectionInterval(3, 3);
         tagLevel.setSelectedIndex(1);
         for (int i = 0; i < tags.getItemCount(); i++)
            if (String.valueOf(tags.getItemAt(i)).endsWith("Accession Number"))
               tags.setSelectedIndex(i);
         Gui.button(f, JButton.class, "Add Tag to Selected Row").doClick();
      });
      assertEquals(17, qr.getRowCount());
      assertEquals("(0008,0050)", qr.getValueAt(4, 1));
      assertEquals("STUDY", qr.getValueAt(4, 2));
      // Search Tag only moves the combo to the tag the name starts, it adds no row
      Gui.edt(() -> {
         // Each text change is followed by a KEY_RELEASED event; the longer, lower-case prefix
         // "patient's s" must select "(0010,0040) - Patient's Sex", so the match ignores case.
         for (String typed : new String[] { "patient's", "patient's s" }) {
            search.setText(typed);
            search.dispatchEvent(new KeyEvent(search, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_S, 's'));
         }
      });
      assertEquals("(0010,0040) - Patient's Sex", tags.getSelectedItem());
      assertEquals(17, qr.getRowCount());
      // Add Tag to Selected Row puts the tag into a selected sequence row
      Gui.edt(() -> {
         Gui.find(f, JTabbedPane.class).get(0).setSelectedIndex(1);
         // The key added is the one still selected in the combo, Patient's Sex; with the sequence
         // row 8 selected it goes into the sequence as row 9.
         worklist.setRowSelectionInterval(8, 8);
         Gui.button(f, JButton.class, "Add Tag to Selected Row").doClick();
      });
      assertEquals(17, worklist.getRowCount());
      assertEquals(">> (0010,0040)", worklist.getValueAt(9, 1));
      // Delete Selected Row takes an item's key out of its sequence, and a sequence row's items along
      Gui.edt(() -> {
         // The insertion moved the sequence's Modality key down to row 10; deleting it must remove
         // Modality from the first item of the dataset that getDataset builds.
         worklist.setRowSelectionInterval(10, 10);
         Gui.button(f, JButton.class, "Delete Selected Row").doClick();
      });
      assertNull(worklist.getDataset(null, -1, false).get(Tags.SPSSeq).getItem(0).get(Tags.Modality));
      Gui.edt(() -> {
         // Deleting the sequence row itself also removes its item rows, leaving 8 worklist rows,
         // which the next frame must read back after Save Tags.
         worklist.setRowSelectionInterval(8, 8);
         Gui.button(f, JButton.class, "Delete Selected Row").doClick();
         Gui.button(f, JButton.class, "Save Tags").doClick();
      });
      assertEquals(8, worklist.getRowCount());
      // Delete Selected Row and Save Tags
      Gui.edt(() -> {
         Gui.find(f, JTabbedPane.class).get(0).setSelectedIndex(0);
         // clearSelection first, so only row 0, Patient's Name, is deleted and Patient ID moves up
         // to row 0.
         qr.clearSelection();
         qr.setRowSelectionInterval(0, 0);
         Gui.button(f, JButton.class, "Delete Selected Row").doClick();
         Gui.button(f, JButton.class, "Save Tags").doClick();
      });
      int rows = qr.getRowCount();
      assertEquals("(0010,0020)", qr.getValueAt(0, 1));
      String saved = new String(Files.readAllBytes(new File(home, "QueryRetrieve.properties").toPath()));
      // The saved line for the added Accession Number key holds the level index 1 chosen in the
      // combo and the tag's number.
      assertTrue(saved, saved.contains("=,1," + Tags.AccessionNumber + ",false,"));
      Gui.close(f);

      // A new frame reads both saved key files: the same row count and first key for
      // query/retrieve, and 8 worklist rows.
      JFrame next = Gui.open(DBViewer.class.getName());
      QRTable again = Gui.find(next, QRTable.class).get(0);
      assertEquals(rows, again.getRowCount());
      assertEquals("(0010,0020)", again.getValueAt(0, 1));
      assertEquals(8, Gui.find(next, QRTable.class).get(1).getRowCount());
      Gui.close(next);
   }

   @Test
   public void logTabShowsLog4jOutputAtTheChosenLevelAndClears() throws Exception {
      JFrame f = Gui.open(DBViewer.class.getName());
      JTextArea log = Gui.find(f, JTextArea.class).get(0);
      JComboBox<?> levels = null;
      // The log-level combo is the one whose first item is Level.ALL.
      for (JComboBox<?> box : Gui.find(f, JComboBox.class))
         if (box.getItemCount() > 0 && box.getItemAt(0) == Level.ALL)
            levels = box;
      final JComboBox<?> logLevel = levels;
      // Logged while the level is still above INFO, so it must not appear in the text area;
      // choosing INFO in the combo sets the root logger's level.
      Logger.getLogger(StCommit.class).info("not at error level");
      Gui.edt(() -> logLevel.setSelectedItem(Level.INFO));
      assertEquals(Level.INFO, Logger.getRootLogger().getLevel());
      Logger.getLogger(StCommit.class).info("now at info level");
      // waitFor polls for up to 2000 ms, because the line may reach the text area after the
      // logging call returns.
      assertTrue(Gui.waitFor(() -> log.getText().contains("now at info level"), 2000));
      assertFalse(log.getText().contains("not at error level"));
      Gui.edt(() -> Gui.button(f, JButton.class, "Clear Log").doClick());
      assertEquals("", log.getText());
      Gui.close(f);
   }
}
