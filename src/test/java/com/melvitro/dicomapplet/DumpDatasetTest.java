/*
 * Tests the Dump Dataset tab by writing DICOM files with dcmtk's dump2dcm and approving them in
 * the tab's file chooser. One frame is opened for the whole class. Its EditDicom panel, file
 * chooser, DatasetTable and "show Image" check box are looked up once in start() and shared by
 * every test, so each helper first puts the check box into the state it needs. Tables are compared
 * as text built from the model's first four columns, and images are checked by painting the
 * ImageBox into a 2 x 2 buffer and reading its pixels.
 */
package com.melvitro.dicomapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melvitro.dicomapplet.dicom.table.DatasetTable;
import com.melvitro.dicomapplet.dicom.table.EditDicom;
import com.melvitro.dicomapplet.dicom.table.ImageBox;
import com.melvitro.dicomapplet.dicom.table.dcm.DataSetReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.table.TableModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Dump Dataset tab, its table and its image view, with files made by dcmtk. */
public class DumpDatasetTest {
   static final File DIR = new File("target/dump").getAbsoluteFile();
   /**
    * SOP class, instance and patient elements that every test file starts with, in dump2dcm's text
    * format.
    */
   static final String PATIENT = "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.7]\n(0008,0018) UI [1.2.3.9.1]\n"
         + "(0010,0010) PN [DOE^JANE]\n(0010,0020) LO [ID7]\n";
   static JFrame frame;
   static EditDicom edit;
   static JFileChooser chooser;
   static DatasetTable table;
   static JCheckBox show;

   /** A file that dcmtk's dump2dcm makes from the dump text, with its options. */
   static File dicom(String name, String dump, String... options) throws Exception {
      // The dump text is written into DIR itself, with slashes in the name replaced by dashes,
      // while the output file may sit in a subdirectory.
      File text = new File(DIR, name.replace('/', '-') + ".dump"), file = new File(DIR, name);
      file.getParentFile().mkdirs();
      try (FileWriter w = new FileWriter(text)) {
         w.write(dump);
      }
      // The command is dump2dcm, then the options, then input and output; e.g. dicom("x.dcm", d,
      // "+ti") runs dump2dcm +ti DIR/x.dcm.dump DIR/x.dcm.
      String[] cmd = new String[options.length + 3];
      cmd[0] = "dump2dcm";
      System.arraycopy(options, 0, cmd, 1, options.length);
      cmd[options.length + 1] = text.getPath();
      cmd[options.length + 2] = file.getPath();
      Gui.run(cmd);
      return file;
   }

   @BeforeClass
   public static void start() throws Exception {
      Gui.home("dump", "DCM_SRV_PORT", "" + Pacs.freePort());
      frame = Gui.open(DBViewer.class.getName());
      // The chooser, table and check box are the first components of their types inside EditDicom.
      edit = Gui.find(frame, EditDicom.class).get(0);
      chooser = Gui.find(edit, JFileChooser.class).get(0);
      table = Gui.find(edit, DatasetTable.class).get(0);
      show = Gui.find(edit, JCheckBox.class).get(0);
   }

   @AfterClass
   public static void stop() throws Exception {
      Gui.close(frame);
   }

   /** Approves the file with "show Image" unticked; the table's model afterwards. */
   static TableModel dump(File f) throws Exception {
      // Unticks the box first, so approving a file shows the table in the view rather than an
      // image.
      Gui.edt(() -> {
         if (show.isSelected())
            show.doClick();
      });
      Gui.approve(chooser, f);
      // A file that can't be read leaves the same model object, which the not-DICOM test checks
      // with assertSame.
      return table.getModel();
   }

   static String rows(TableModel m) {
      StringBuilder sb = new StringBuilder();
      // Each row becomes tag|name|VR|value; item rows have an empty tag and VR, e.g. "|Item-0||".
      for (int r = 0; r < m.getRowCount(); r++)
         sb.append(m.getValueAt(r, 0)).append('|').append(m.getValueAt(r, 1)).append('|')
               .append(m.getValueAt(r, 2)).append('|').append(m.getValueAt(r, 3)).append('\n');
      return sb.toString();
   }

   /**
    * Two items in one sequence, the first holding a nested sequence, then a top-level element
    * after the sequence, so both the nesting depth and the sequence's end are checked.
    */
   static final String SEQUENCE = PATIENT + "(0040,0100) SQ\n (fffe,e000) na\n  (0008,0060) CS [MR]\n"
         + "  (0040,0008) SQ\n   (fffe,e000) na\n    (0008,0100) SH [X1]\n   (fffe,e00d) na\n  (fffe,e0dd) na\n"
         + " (fffe,e00d) na\n (fffe,e000) na\n  (0008,0060) CS [CT]\n (fffe,e00d) na\n(fffe,e0dd) na\n"
         + "(0040,1001) SH [RP1]\n";

   @Test
   public void approvedFileFillsTheTableWithNestedItems() throws Exception {
      // +ti writes implicit VR; the expected rows show nesting with two ">" per level.
      String rows = rows(dump(dicom("seq-implicit.dcm", SEQUENCE, "+ti")));
      assertTrue(rows, rows.startsWith("(0008,0016)|SOP Class UID|UI|1.2.840.10008.5.1.4.1.1.7\n"));
      assertTrue(rows, rows.contains("(0010,0010)|Patient's Name|PN|DOE^JANE\n"));
      assertTrue(rows, rows.contains("(0040,0100)|Scheduled Procedure Step Sequence|SQ|\n|Item-0||\n"
            + "(0008,0060)|>>Modality|CS|MR\n(0040,0008)|>>Scheduled Protocol Code Sequence|SQ|\n|Item-0||\n"
            + "(0008,0100)|>>>>Code Value|SH|X1\n|Item-1||\n(0008,0060)|>>Modality|CS|CT\n"
            + "(0040,1001)|Requested Procedure ID|SH|RP1\n"));
      // the same content as a bare explicit VR dataset with sequences of undefined length
      assertEquals(rows, rows(dump(dicom("seq-bare.dcm", SEQUENCE, "-F", "+te", "-e"))));
   }

   @Test
   public void fileThatIsNotDicomLeavesThePreviousTable() throws Exception {
      // A readable file first, so there is a previous table to keep.
      TableModel before = dump(dicom("plain.dcm", PATIENT));
      File text = new File(DIR, "notes.txt");
      try (FileWriter w = new FileWriter(text)) {
         w.write("Hello, this is no DICOM file\n");
      }
      assertSame(before, dump(text));
      try {
         new DataSetReader().readDataSet(text, true);
         throw new AssertionError("read a text file");
      } catch (Exception expected) {
         assertTrue(expected.getMessage().contains("WRONG FileFormat"));
      }
   }

   /**
    * A 2 x 2 monochrome image of 16-bit unsigned samples without pixel data; the tests append
    * window and pixel elements or change the header.
    */
   static final String IMAGE = "(0028,0002) US 1\n(0028,0004) CS [MONOCHROME2]\n(0028,0010) US 2\n(0028,0011) US 2\n"
         + "(0028,0100) US 16\n(0028,0101) US 16\n(0028,0102) US 15\n(0028,0103) US 0\n";

   /** The image box the "show Image" box puts in the viewport, painted at the image's size. */
   static BufferedImage shown(File f) throws Exception {
      // dump unticks the box, so this click ticks it and the viewport shows an ImageBox.
      dump(f);
      Gui.edt(() -> show.doClick());
      ImageBox box = (ImageBox) Gui.find(edit, JScrollPane.class).get(0).getViewport().getView();
      // A 2 x 2 box painted into a 2 x 2 buffer gives scale 1, so each image pixel lands on one
      // buffer pixel.
      BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
      Gui.edt(() -> {
         box.setSize(2, 2);
         box.paint(img.getGraphics());
      });
      return img;
   }

   @Test
   public void showImageDrawsMonochromeThroughTheWindowAndRgb() throws Exception {
      // window centre 100, width 101: 50 is just above the bottom, 200 above the top
      BufferedImage gray = shown(dicom("mono16.dcm", PATIENT + IMAGE
            + "(0028,1050) DS [100]\n(0028,1051) DS [101]\n(7fe0,0010) OW 0000\\0032\\0064\\00c8\n"));
      // Grays follow low = 100 - 0.5 - 50 = 49.5 and 2.55 per value: the 50 of the comment gives
      // 1, the 200 clamps to 255, and the other two land at 0 and 128.
      assertEquals(0x000000, gray.getRGB(0, 0) & 0xFFFFFF);
      assertEquals(0x010101, gray.getRGB(1, 0) & 0xFFFFFF);
      assertEquals(0x808080, gray.getRGB(0, 1) & 0xFFFFFF);
      assertEquals(0xFFFFFF, gray.getRGB(1, 1) & 0xFFFFFF);
      // The header becomes three 8-bit samples, RGB, planar configuration 0, so the bytes are read
      // three per pixel in order.
      BufferedImage rgb = shown(dicom("rgb.dcm", PATIENT + IMAGE.replace("US 1\n", "US 3\n(0028,0006) US 0\n")
            .replace("MONOCHROME2", "RGB").replace("US 16", "US 8").replace("US 15", "US 7")
            + "(7fe0,0010) OB ff\\00\\00\\00\\ff\\00\\00\\00\\ff\\ff\\ff\\ff\n"));
      assertEquals(0xFF0000, rgb.getRGB(0, 0) & 0xFFFFFF);
      assertEquals(0x00FF00, rgb.getRGB(1, 0) & 0xFFFFFF);
      assertEquals(0x0000FF, rgb.getRGB(0, 1) & 0xFFFFFF);
   }

   @Test
   public void showImageSaysWhatItCannotShow() throws Exception {
      shown(dicom("nopixels.dcm", PATIENT + IMAGE));
      ImageBox box = (ImageBox) Gui.find(edit, JScrollPane.class).get(0).getViewport().getView();
      // Without pixel data the box holds only the error label.
      assertTrue(Gui.find(box, JLabel.class).get(0).getText().endsWith("no pixel data"));
      // Unticking puts the same table back into the viewport.
      Gui.edt(() -> show.doClick());
      assertSame(table, Gui.find(edit, JScrollPane.class).get(0).getViewport().getView());
   }
}
