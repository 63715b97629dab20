/*
 * Runs DBViewer against Orthanc to test its send panel: sending files and folders, stopping a
 * send, storage commitment, and the applet's own storage service fed by storescu. start opens one
 * frame for all tests and keeps the panel, its file list and the commitment table. fill empties
 * the list with the Delete key and approves files through the panel's chooser; send then starts
 * the C-STOREs and polls until every entry is ok or failed, closing error dialogs and collecting
 * their texts. ct builds each test image through DumpDatasetTest.dicom, named by its SOP instance
 * UID.
 */
package com.melvitro.dicomapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvitro.dicomapplet.dicom.table.CStoreSCU;
import com.melvitro.dicomapplet.dicom.table.dcm.DcmQuery;
import com.melvitro.dicomapplet.dicom.table.dcm.service.StCommit;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** C-STORE, storage commitment with Orthanc, and the applet's own storage SCP. */
public class StoreServiceTest {
   /**
    * Set in the static initializer so start can give the same port to Orthanc's modality entry and
    * to the settings.
    */
   static int servicePort = Pacs.freePort();
   static Pacs pacs;
   static File container;
   static JFrame frame;
   static CStoreSCU store;
   static JTable commits;
   static JList list;

   @BeforeClass
   public static void start() throws Exception {
      pacs = new Pacs("store", servicePort);
      container = new File("target/pacs/store/container").getAbsoluteFile();
      Gui.home("store", "DCM_NODE", "127.0.0.1", "DCM_PORT", "" + pacs.dicomPort, "DCM_CALLED", Pacs.AET,
            "DCM_SRV_PORT", "" + servicePort, "DCM_SRV_CALLINGAET", Pacs.AET, "DCM_SRV_CONTAINER", container.getPath());
      frame = Gui.open(DBViewer.class.getName());
      store = Gui.find(frame, CStoreSCU.class).get(0);
      list = Gui.find(store, JList.class).get(0);
      // The commitment table is told apart from the panel's other tables by its model type; if
      // several match, the last wins.
      for (JTable t : Gui.find(store, JTable.class))
         if (t.getModel() instanceof StCommit.SCMTableModel)
            commits = t;
   }

   @AfterClass
   public static void stop() throws Exception {
      Gui.close(frame);
      pacs.stop();
   }

   /** A CT image of one series, made by dcmtk; its file is named by its SOP instance UID. */
   static File ct(String path, String name, String id) throws Exception {
      // The last path part becomes the SOP instance UID, which lookup and the container checks
      // use; study and series UIDs are fixed, so every ct image falls in one series.
      String uid = new File(path).getName();
      return DumpDatasetTest.dicom(path, "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.2]\n(0008,0018) UI [" + uid
            + "]\n(0008,0060) CS [CT]\n(0010,0010) PN [" + name + "]\n(0010,0020) LO [" + id + "]\n"
            + "(0020,000d) UI [1.2.826.0.2.1]\n(0020,000e) UI [1.2.826.0.2.2]\n" + DumpDatasetTest.IMAGE
            + "(7fe0,0010) OW 0000\\0001\\0002\\0003\n");
   }

   static void pressDelete(final Component c) throws Exception {
      Gui.edt(() -> {
         // Calls every key listener's keyPressed directly instead of posting an event, so the
         // component needs no focus.
         for (KeyListener l : c.getKeyListeners())
            l.keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
      });
   }

   static String send(File... files) throws Exception {
      return send(frame, files);
   }

   /** Empties the send list with the Delete key and approves the files; the list's model. */
   static CStoreSCU.FileListModel fill(JFrame frame, File... files) throws Exception {
      // Searches the given frame rather than the cached fields.
      CStoreSCU store = Gui.find(frame, CStoreSCU.class).get(0);
      JList<?> list = Gui.find(store, JList.class).get(0);
      final CStoreSCU.FileListModel model = (CStoreSCU.FileListModel) list.getModel();
      Gui.edt(() -> {
         // Tab 2 shows the send panel; Stop is the first button with that text anywhere in the
         // frame.
         Gui.find(frame, JTabbedPane.class).get(0).setSelectedIndex(2);
         Gui.button(frame, JButton.class, "Stop").doClick();
         list.setSelectionInterval(0, model.getSize() - 1);
      });
      // Deleting the whole selection must leave the list empty before new files go in.
      pressDelete(list);
      assertEquals(0, model.getSize());
      // Gui.approve sets the selection again until the chooser holds exactly these files, then
      // approves them into the list.
      Gui.approve(Gui.find(store, JFileChooser.class).get(0), files);
      return model;
   }

   /** Fills the send list with the files and starts the C-STOREs; the error dialogs' texts. */
   static String send(JFrame frame, File... files) throws Exception {
      CStoreSCU.FileListModel model = fill(frame, files);
      // Clicked without waiting, because a failed file may open a modal dialog.
      Gui.click(Gui.button(frame, JButton.class, "Start CStore"));
      String errors = "";
      // Each pass waits up to 100 ms for a dialog and closes it, so dialogs never hold the send
      // up; the loop gives up after 30 seconds.
      for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
         String error = Gui.closeDialog(100);
         errors += error == null ? "" : error + "\n";
         // An empty list never counts as done, so a list the chooser failed to fill runs into the
         // timeout.
         boolean done = model.getSize() > 0;
         for (int i = 0; i < model.getSize(); i++) {
            CStoreSCU.FileListModel.myData d = (CStoreSCU.FileListModel.myData) model.getElementAt(i);
            done &= d.isOk() || d.isFailed();
         }
         if (done)
            return errors;
      }
      throw new AssertionError("send did not end");
   }

   static Icon icon(int row) {
      // Renders the row unselected and unfocused through the list's own renderer and reads the
      // icon of the JLabel it returns.
      Component c = list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(row),
            row, false, false);
      return ((JLabel) c).getIcon();
   }

   static String states() {
      String states = "";
      // Column 6 then column 0 for each row, e.g. "ROE^ANN:Success ", the patient name and the
      // commitment state.
      for (int r = 0; r < commits.getRowCount(); r++)
         states += commits.getValueAt(r, 6) + ":" + commits.getValueAt(r, 0) + " ";
      return states;
   }

   @Test
   public void startCStoreSendsFilesAndFoldersAndMarksEach() throws Exception {
      // Clear empties the commitment table, so the row count below counts only this send.
      Gui.edt(() -> Gui.button(store, JButton.class, "Clear").doClick());
      File folder = new File(DumpDatasetTest.DIR, "sendfolder");
      Gui.delete(folder);
      ct("sendfolder/1.2.826.0.2.11", "DOE^JOHN", "P1");
      ct("sendfolder/1.2.826.0.2.12", "DOE^JOHN", "P1");
      File text = new File(DumpDatasetTest.DIR, "notes.dcm");
      java.nio.file.Files.write(text.toPath(), "no DICOM here".getBytes());
      // The folder expands into its two files, so the list ends with three entries and only the
      // text file fails.
      String errors = send(folder, text);
      assertTrue(errors, errors.contains("WRONG FileFormat"));
      CStoreSCU.FileListModel model = (CStoreSCU.FileListModel) list.getModel();
      assertEquals(3, model.getSize());
      int ok = 0;
      for (int i = 0; i < 3; i++) {
         CStoreSCU.FileListModel.myData d = (CStoreSCU.FileListModel.myData) model.getElementAt(i);
         ok += d.isOk() ? 1 : 0;
         assertEquals(d.isOk(), !d.get().equals(text));
         assertNotNull(icon(i));
      }
      assertEquals(2, ok);
      // Ok and failed entries show different icons; the test expects the text file last.
      assertNotEquals(icon(0), icon(2));
      // One commitment row per instance stored.
      assertEquals(2, commits.getRowCount());
      assertNotNull(pacs.lookup("1.2.826.0.2.11"));
      assertNotNull(pacs.lookup("1.2.826.0.2.12"));
   }

   static int sent(CStoreSCU.FileListModel model) {
      int ok = 0;
      for (int i = 0; i < model.getSize(); i++)
         ok += ((CStoreSCU.FileListModel.myData) model.getElementAt(i)).isOk() ? 1 : 0;
      return ok;
   }

   /** The panel's send and progress threads alive, and how many of them are in a C-STORE. */
   static int[] sending() {
      // Counts live threads whose class is nested in CStoreSCU; the second count is those whose
      // stack, at that snapshot, holds DcmQuery.sendFile.
      int[] threads = new int[2];
      for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
         if (t.getKey().getClass().getEnclosingClass() == CStoreSCU.class && t.getKey().isAlive()) {
            threads[0]++;
            if (Arrays.toString(t.getValue()).contains(DcmQuery.class.getName() + ".sendFile"))
               threads[1]++;
         }
      return threads;
   }

   @Test
   public void stopEndsTheSendAfterItsFileAndAStartMeanwhileRunsNoSecondSend() throws Exception {
      File pixels = new File(DumpDatasetTest.DIR, "pixels.raw");
      // 4 << 20 is 4,194,304 zero bytes, which each of the eight files takes as its pixel data by
      // path.
      Files.write(pixels.toPath(), new byte[4 << 20]);
      File[] files = new File[8];
      // Each image gets a UID ending in its index, e.g. 1.2.826.0.2.50 for the first, and all
      // share one study and series.
      for (int i = 0; i < files.length; i++)
         files[i] = DumpDatasetTest.dicom("big/1.2.826.0.2.5" + i, "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.2]\n"
               + "(0008,0018) UI [1.2.826.0.2.5" + i + "]\n(0010,0020) LO [P5]\n(0020,000d) UI [1.2.826.0.2.5]\n"
               + "(0020,000e) UI [1.2.826.0.2.6]\n"
               + DumpDatasetTest.IMAGE.replace("US 2\n", "US 1024\n").replace("(0028,0011) US 1024", "(0028,0011) US 2048")
               + "(7fe0,0010) OW =" + pixels + "\n");
      CStoreSCU.FileListModel model = fill(frame, files);
      JButton stop = Gui.button(frame, JButton.class, "Stop");
      JButton start = Gui.button(frame, JButton.class, "Start CStore");
      Gui.edt(() -> start.doClick());
      // Stop comes only after one file is marked ok, so the send is mid-list; afterwards fewer
      // than eight may be ok.
      assertTrue(Gui.waitFor(() -> sent(model) > 0, 10000));
      Gui.edt(() -> stop.doClick());
      // the send and its progress end after the file in progress
      assertTrue(Gui.waitFor(() -> sending()[0] == 0, 10000));
      assertTrue(sent(model) < files.length);
      // a start right after a stop runs no second send beside the first
      Gui.edt(() -> {
         // doClick(0) skips the press delay, so start, stop and start run in one event task; the
         // loop then samples how many threads are in sendFile until none are alive or 20 seconds
         // pass, and two at once must never be seen.
         start.doClick(0);
         stop.doClick(0);
         start.doClick(0);
      });
      int most = 0;
      for (long end = System.currentTimeMillis() + 20000; sending()[0] > 0 && System.currentTimeMillis() < end;)
         most = Math.max(most, sending()[1]);
      assertEquals(0, sending()[0]);
      assertTrue(most + " sends at once", most < 2);
   }

   @Test
   public void commitMarksHeldInstancesSuccessAndOthersFailed() throws Exception {
      Gui.edt(() -> Gui.button(store, JButton.class, "Clear").doClick());
      send(ct("1.2.826.0.2.21", "ROE^ANN", "P2"), ct("1.2.826.0.2.22", "ROE^ANN", "P2"),
            ct("1.2.826.0.2.23", "ROE^ANN", "P2"));
      // Deleting the third instance in Orthanc before Commit makes it the one reported failed; the
      // states are polled since the results come in later.
      pacs.request("DELETE", "/instances/" + pacs.lookup("1.2.826.0.2.23"), null);
      Gui.click(Gui.button(store, JButton.class, "Commit"));
      assertTrue(states(), Gui.waitFor(() -> states().equals("ROE^ANN:Success ROE^ANN:Success ROE^ANN:Failed "), 20000));
      // the Delete key drops the selected rows, Clear all of them; Commit then has nothing to send
      Gui.edt(() -> commits.setRowSelectionInterval(0, 1));
      pressDelete(commits);
      assertEquals("ROE^ANN:Failed ", states());
      Gui.edt(() -> Gui.button(store, JButton.class, "Clear").doClick());
      assertEquals(0, commits.getRowCount());
      // With the table empty, Commit answers with an error dialog.
      Gui.click(Gui.button(store, JButton.class, "Commit"));
      String error = Gui.closeDialog(5000);
      assertTrue(error, error.contains("No Data for StorageCommitment"));
   }

   static String dataset(File f) throws Exception {
      String dump = Gui.run("dcmdump", f.getPath());
      // Keeps dcmdump's output from the data set header on and blanks the transfer syntax note, so
      // a sent file and its stored copy compare by tags alone.
      return dump.substring(dump.indexOf("# Dicom-Data-Set")).replaceAll("# Used TransferSyntax.*", "");
   }

   @Test
   public void serviceStoresWhatAPeerSendsUnderPatientStudyAndSeries() throws Exception {
      File a = ct("1.2.826.0.2.31", "DOE^JOHN", "P1"), b = ct("1.2.826.0.2.32", "DOE^JOHN", "P1");
      // storescu calls the service with the calling AE title set in the settings and DCMClient as
      // the called title.
      Gui.run("storescu", "-aet", Pacs.AET, "-aec", "DCMClient", "127.0.0.1", "" + servicePort, a.getPath(), b.getPath());
      // Folders for patient name with ID, modality with study UID, and series UID; the file keeps
      // the SOP instance UID as its name.
      File series = new File(container, "DOE^JOHNP1/CT1.2.826.0.2.1/1.2.826.0.2.2");
      for (File sent : new File[] { a, b }) {
         File stored = new File(series, sent.getName());
         assertTrue(stored.exists());
         assertEquals(dataset(sent), dataset(stored));
      }
   }

   @Test
   public void serviceRejectsAnUnknownAetAndRefusesAPathOutsideTheContainer() throws Exception {
      File a = ct("1.2.826.0.2.41", "DOE^JOHN", "P1");
      // STRANGER is not the configured calling AE title, so the association is rejected and
      // nothing is stored.
      String out = Gui.run("storescu", "-aet", "STRANGER", "-aec", "DCMClient", "127.0.0.1", "" + servicePort, a.getPath());
      assertTrue(out, out.contains("Association Rejected"));
      assertFalse(new File(container, "DOE^JOHNP1/CT1.2.826.0.2.1/1.2.826.0.2.2/1.2.826.0.2.41").exists());
      // Name and ID "." join into a patient folder ".." that would leave the container; the
      // service must answer status 0x0110, processing failure, and nothing may appear in the
      // container's parent.
      File escape = ct("1.2.826.0.2.42", ".", ".");
      out = Gui.run("storescu", "-v", "-aet", Pacs.AET, "-aec", "DCMClient", "127.0.0.1", "" + servicePort,
            escape.getPath());
      assertTrue(out, out.contains("Received Store Response (Unknown Status: 0x110)"));
      assertFalse(new File(container.getParentFile(), "CT1.2.826.0.2.1").exists());
   }

   @Test
   public void stopClosesThePortStartOpensItAndConfigSwitchesViews() throws Exception {
      // After Stop the service port must refuse connections.
      Gui.edt(() -> Gui.button(store, JButton.class, "Stop").doClick());
      try {
         new Socket("127.0.0.1", servicePort).close();
         throw new AssertionError("port still open after Stop");
      } catch (ConnectException expected) {
      }
      // a port in use fails the start with an error, and Start stays ready to try again
      try (ServerSocket taken = new ServerSocket(servicePort)) {
         Gui.click(Gui.button(store, JButton.class, "Start"));
         String error = Gui.closeDialog(5000);
         assertTrue(error, error.contains("Address already in use"));
         assertTrue(Gui.button(store, JButton.class, "Start").isEnabled());
         assertFalse(Gui.button(store, JButton.class, "Stop").isEnabled());
      }
      // Once the blocking socket closes, Start opens the port again and a connect succeeds.
      Gui.edt(() -> Gui.button(store, JButton.class, "Start").doClick());
      new Socket("127.0.0.1", servicePort).close();
      // Config swaps the panel to its settings view: the commitment table goes and the Container
      // field shows; a second Config brings the table back.
      Gui.edt(() -> Gui.button(store, JButton.class, "Config").doClick());
      assertFalse(SwingUtilities.isDescendingFrom(commits, store));
      assertTrue(SwingUtilities.isDescendingFrom(Gui.field(store, "Container"), store));
      // Choose then cancel keeps the container
      Gui.click(Gui.button(store, JButton.class, "Choose"));
      Gui.choose(container.getParentFile(), false);
      // Read on the event thread, where the field is updated.
      Gui.edt(() -> assertEquals(container.getPath(), Gui.field(store, "Container").getText()));
      Gui.edt(() -> Gui.button(store, JButton.class, "Config").doClick());
      assertTrue(SwingUtilities.isDescendingFrom(commits, store));
   }
}
