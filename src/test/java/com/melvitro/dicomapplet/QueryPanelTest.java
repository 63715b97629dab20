/*
 * Runs the DBViewer applet against a fresh Orthanc holding two images in one series for DOE^JOHN,
 * one image for ROE^ANN and one worklist item, and drives its query panel as a user would. start
 * builds the PACS, writes the applet's settings into a new user.home before opening the frame, and
 * keeps handles on the tree, tabs, log and query button that every test shares. The query helper
 * sets tab, information model and the all-tags box, clicks the button and waits on the progress
 * singleton; tests then read the Result tree and the log.
 */
package com.melvitro.dicomapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvitro.dicomapplet.dicom.table.DatasetTable;
import com.melvitro.dicomapplet.dicom.table.ProgressB;
import com.melvitro.dicomapplet.dicom.table.QRTree;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Echo, query/retrieve, drill down, show, C-MOVE, worklist and Clear Results against Orthanc. */
public class QueryPanelTest {
   static Pacs pacs;
   static File container;
   static JFrame frame;
   static QRTree tree;
   static JTabbedPane tabs;
   static JTextArea log;
   static JButton query;

   @BeforeClass
   public static void start() throws Exception {
      // Picked first because Orthanc's configuration needs it as the address of modality "applet".
      int servicePort = Pacs.freePort();
      pacs = new Pacs("query", servicePort);
      container = new File("target/pacs/query/container").getAbsoluteFile();
      // Written before Gui.open: the PACS's address, DICOM port and AE title as the query target,
      // then the service port, accepted calling AE title and container of the applet's own storage
      // service.
      Gui.home("query", "DCM_NODE", "127.0.0.1", "DCM_PORT", "" + pacs.dicomPort, "DCM_CALLED", Pacs.AET,
            "DCM_SRV_PORT", "" + servicePort, "DCM_SRV_CALLINGAET", Pacs.AET, "DCM_SRV_CONTAINER", container.getPath());
      // The trailing ", " lets each create below append its last tags; the two instances differ
      // only in instance number and SOP instance UID, so the drill-down ends at one series with
      // two images.
      String john = "\"PatientName\": \"DOE^JOHN\", \"PatientID\": \"P1\", \"PatientBirthDate\": \"19700101\", "
            + "\"PatientSex\": \"M\", \"StudyDescription\": \"Head\", \"StudyDate\": \"20240102\", \"Modality\": \"CT\", "
            + "\"SeriesDescription\": \"Axial\", \"SeriesNumber\": \"1\", \"StudyInstanceUID\": \"1.2.826.0.1.1\", "
            + "\"SeriesInstanceUID\": \"1.2.826.0.1.2\", \"SOPClassUID\": \"1.2.840.10008.5.1.4.1.1.2\", ";
      pacs.create("{" + john + "\"InstanceNumber\": \"1\", \"SOPInstanceUID\": \"1.2.826.0.1.3\"}");
      pacs.create("{" + john + "\"InstanceNumber\": \"2\", \"SOPInstanceUID\": \"1.2.826.0.1.4\"}");
      // A second patient with few tags, so each model finds two entries at the top level.
      pacs.create("{\"PatientName\": \"ROE^ANN\", \"PatientID\": \"P2\", \"SOPClassUID\": \"1.2.840.10008.5.1.4.1.1.7\"}");
      File wl = new File(pacs.worklists, "item.txt");
      try (FileWriter w = new FileWriter(wl)) {
         // Dump text of one worklist item whose Scheduled Procedure Step sequence holds one item
         // (modality CR, station AE DCMClient, step ID SPS1); the fffe lines open and close that
         // item and the sequence.
         w.write("(0008,0050) SH [ACC1]\n(0010,0010) PN [SMITH^ANNA]\n(0010,0020) LO [W1]\n"
               + "(0040,0100) SQ\n(fffe,e000) na\n(0008,0060) CS [CR]\n(0040,0001) AE [DCMClient]\n"
               + "(0040,0009) SH [SPS1]\n(fffe,e00d) na\n(fffe,e0dd) na\n(0040,1001) SH [RP1]\n");
      }
      // Converts the text into the binary item.wl that the worklist plugin reads from the
      // worklists folder; the tool's output is not checked.
      Gui.run("dump2dcm", wl.getPath(), new File(pacs.worklists, "item.wl").getPath());
      frame = Gui.open(DBViewer.class.getName());
      // Each lookup takes the first match in component order.
      tree = Gui.find(frame, QRTree.class).get(0);
      tabs = Gui.find(frame, JTabbedPane.class).get(0);
      log = Gui.find(frame, JTextArea.class).get(0);
      // String.valueOf keeps buttons without text from throwing; if several texts start with
      // "Start ", the last one found wins.
      for (JButton b : Gui.find(frame, JButton.class))
         if (String.valueOf(b.getText()).startsWith("Start "))
            query = b;
   }

   @AfterClass
   public static void stop() throws Exception {
      Gui.close(frame);
      pacs.stop();
   }

   static TreeNode root() {
      return (TreeNode) tree.getModel().getRoot();
   }

   /** Clicks the node with a mouse button, as the user does in the Result tree. */
   static void click(final DefaultMutableTreeNode node, final int button) throws Exception {
      // makeVisible comes first since getPathBounds returns null for a path that is not viewable;
      // the click lands 2 pixels inside the row and is dispatched straight to the tree with a
      // click count of 1.
      Gui.edt(() -> {
         TreePath path = new TreePath(node.getPath());
         tree.makeVisible(path);
         Rectangle r = tree.getPathBounds(path);
         tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + 2,
               r.y + 2, 1, false, button));
      });
   }

   /**
    * Each top-level label followed by a bar, e.g. "A|B|" for two nodes.
    */
   static String labels() {
      String labels = "";
      for (int i = 0; i < root().getChildCount(); i++)
         labels += root().getChildAt(i) + "|";
      return labels;
   }

   static DefaultMutableTreeNode child(TreeNode parent, int i) {
      return (DefaultMutableTreeNode) parent.getChildAt(i);
   }

   static Dataset dataset(DefaultMutableTreeNode node) {
      // Throws ClassCastException if the node holds any other kind of user object.
      return ((QRTree.UserObject) node.getUserObject()).getDataset();
   }

   /** Starts the query of the tab with the information model and waits for its end. */
   static void query(int tab, int model, boolean allTags) throws Exception {
      // One event-thread task sets tab, model and checkbox and then clicks, so the click sees all
      // three. The model combo is the first with three items; going by the tests, 0 is study root,
      // 1 patient root and 2 Patient/Study Only.
      Gui.edt(() -> {
         tabs.setSelectedIndex(tab);
         Gui.find(frame, JComboBox.class).stream().filter(b -> b.getItemCount() == 3).findFirst().get()
               .setSelectedIndex(model);
         Gui.find(frame, JCheckBox.class).stream().filter(b -> b.getText().startsWith("include all")).findFirst()
               .get().setSelected(allTags);
         // Cleared so each test reads only this query's log output.
         log.setText("");
         query.doClick();
      });
      // The query runs off the event thread; its end shows as ProgressB's running flag turning
      // false within 20 seconds.
      assertTrue(Gui.waitFor(() -> !ProgressB.getInstance().ProcessIsRunning, 20000));
   }

   @Test
   public void echoSucceedsAndAWrongPortShowsTheError() throws Exception {
      JTextField port = Gui.field(frame, "Port");
      Gui.click(Gui.button(frame, JButton.class, "C-Echo"));
      // The echo to the configured port must succeed without any dialog for 2 seconds; a fresh
      // free port has no listener, so the second echo must end in an error dialog.
      assertNull(Gui.closeDialog(2000));
      Gui.edt(() -> port.setText("" + Pacs.freePort()));
      Gui.click(Gui.button(frame, JButton.class, "C-Echo"));
      String error = Gui.closeDialog(5000);
      // The port goes back before the assertion, so a failure here still leaves later tests a
      // working port.
      Gui.edt(() -> port.setText("" + pacs.dicomPort));
      assertTrue(error, error.contains("Connection refused"));
   }

   @Test
   public void patientRootQueryDrillsDownToImagesAndShowsDatasets() throws Exception {
      query(0, 1, false);
      assertEquals(2, root().getChildCount());
      DefaultMutableTreeNode patient = child(root(), 0);
      // The patient label joins name, ID, birth date and sex with spaces.
      assertEquals("DOE^JOHN P1 19700101 M", patient.toString());
      assertTrue(log.getText().contains("Dump Dataset") && log.getText().contains("[PATIENT]"));
      // Each left click loads the node's next level, which arrives later, so the waits poll the
      // child counts.
      click(patient, MouseEvent.BUTTON1);
      assertTrue(Gui.waitFor(() -> patient.getChildCount() == 1, 10000));
      assertEquals("Head 20240102 CT", patient.getChildAt(0).toString());
      click(child(patient, 0), MouseEvent.BUTTON1);
      assertTrue(Gui.waitFor(() -> patient.getChildAt(0).getChildCount() == 1, 10000));
      DefaultMutableTreeNode series = child(patient.getChildAt(0), 0);
      assertEquals("1 CT Axial", series.toString());
      click(series, MouseEvent.BUTTON1);
      assertTrue(Gui.waitFor(() -> series.getChildCount() == 2, 10000));
      // Index 1 is expected to be the instance with InstanceNumber 2.
      DefaultMutableTreeNode image = child(series, 1);
      assertTrue(image.isLeaf());
      assertEquals("1.2.826.0.1.4", dataset(image).getString(Tags.SOPInstanceUID));
      // selecting a node shows its dataset beside the tree and dumps it to the Log
      DatasetTable table = Gui.find((Container) tabs.getComponentAt(4), DatasetTable.class).get(0);
      Gui.edt(() -> tree.setSelectionPath(new TreePath(image.getPath())));
      assertTrue(log.getText().contains("(0008,0018) UI [1.2.826.0.1.4]"));
      assertTrue(DumpDatasetTest.rows(table.getModel()).contains("(0008,0018)|SOP Instance UID|UI|1.2.826.0.1.4\n"));
      // Clear Results empties tree and table, and the table forgets its selection
      Gui.edt(() -> table.setRowSelectionInterval(1, 1));
      Gui.edt(() -> Gui.button(frame, JButton.class, "Clear Results").doClick());
      assertEquals(0, root().getChildCount());
      assertEquals(0, table.getRowCount());
      assertEquals(-1, table.getSelectedRow());
   }

   @Test
   public void studyRootQueryAtOneOrEveryLevelAndRefusedModel() throws Exception {
      // Without all tags the log holds no Series Instance UID (0020,000E); with them it also has
      // series and SOP instance UIDs.
      query(0, 0, false);
      assertEquals(2, root().getChildCount());
      assertTrue(labels(), labels().contains("DOE^JOHN P1 19700101 M Head 20240102 CT|"));
      assertTrue(log.getText().contains("[STUDY]") && !log.getText().contains("(0020,000E)"));
      query(0, 0, true);
      assertEquals(2, root().getChildCount());
      assertTrue(log.getText().contains("(0020,000E)") && log.getText().contains("(0008,0018)"));
      // Orthanc refuses the Patient/Study Only model: the query ends without answers, logged
      query(0, 2, false);
      assertEquals(0, root().getChildCount());
      assertTrue(log.getText(), log.getText().contains("accepted no presentation context"));
   }

   @Test
   public void rightClickMovesTheStudyIntoTheContainer() throws Exception {
      // study stays null if no label contains Head, and click then fails.
      query(0, 0, false);
      DefaultMutableTreeNode study = null;
      for (int i = 0; i < root().getChildCount(); i++)
         if (root().getChildAt(i).toString().contains("Head"))
            study = child(root(), i);
      // A right click on the study makes the applet move it into its own service; the files land
      // under folders for patient name with ID, modality with study UID, and series UID, each
      // named by SOP instance UID.
      click(study, MouseEvent.BUTTON3);
      File series = new File(container, "DOE^JOHNP1/CT1.2.826.0.1.1/1.2.826.0.1.2");
      assertTrue(Gui.waitFor(() -> new File(series, "1.2.826.0.1.3").exists() && new File(series, "1.2.826.0.1.4").exists(),
            20000));
   }

   @Test
   public void worklistQueryListsItemsWithTheirSequence() throws Exception {
      // Tab 1 runs the worklist query; the item's dataset must keep the step sequence with CR and
      // SPS1 from the dump written in start.
      query(1, 1, false);
      assertEquals(1, root().getChildCount());
      DefaultMutableTreeNode item = child(root(), 0);
      assertTrue(item.toString().startsWith("SMITH^ANNA W1"));
      Dataset sps = dataset(item).get(Tags.SPSSeq).getItem(0);
      assertEquals("CR", sps.getString(Tags.Modality));
      assertEquals("SPS1", sps.getString(Tags.SPSID));
   }
}
