package com.melvitro.dicomapplet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Drives the applet's windows the way a user does: through its components, on the event thread. */
public class Gui {

   /** A fresh user.home below target/home holding archiveview.properties with the given settings. */
   public static File home(String name, String... settings) throws Exception {
      File home = new File("target/home/" + name).getAbsoluteFile();
      delete(home);
      home.mkdirs();
      System.setProperty("user.home", home.getPath());
      Properties p = new Properties();
      for (int i = 0; i < settings.length; i += 2)
         p.setProperty(settings[i], settings[i + 1]);
      try (FileOutputStream out = new FileOutputStream(new File(home, "archiveview.properties"))) {
         p.store(out, null);
      }
      return home;
   }

   public static void delete(File f) {
      File[] files = f.listFiles();
      for (int i = 0; files != null && i < files.length; i++)
         delete(files[i]);
      f.delete();
   }

   public static JFrame open(final String appletClass) throws Exception {
      final JFrame[] frame = new JFrame[1];
      SwingUtilities.invokeAndWait(() -> {
         try {
            frame[0] = AppletFrame.open(appletClass);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
      return frame[0];
   }

   /** Closes the window as its close box does: the host stops and destroys the applet. */
   public static void close(final JFrame frame) throws Exception {
      edt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
   }

   public static void edt(Runnable r) throws Exception {
      SwingUtilities.invokeAndWait(r);
   }

   public static <T extends Component> List<T> find(Container c, Class<T> type) {
      List<T> found = new ArrayList<T>();
      for (Component child : c.getComponents()) {
         if (type.isInstance(child))
            found.add(type.cast(child));
         if (child instanceof Container)
            found.addAll(find((Container) child, type));
      }
      return found;
   }

   public static <T extends AbstractButton> T button(Container c, Class<T> type, String text) {
      for (T b : find(c, type))
         if (text.equals(b.getText()))
            return b;
      throw new AssertionError("no button " + text);
   }

   /** The text field right after the label that starts with the given text. */
   public static JTextField field(Container c, String label) {
      List<Component> all = find(c, Component.class);
      for (int i = 0; i < all.size() - 1; i++)
         if (all.get(i) instanceof JLabel && ((JLabel) all.get(i)).getText().startsWith(label)
               && all.get(i + 1) instanceof JTextField)
            return (JTextField) all.get(i + 1);
      throw new AssertionError("no field " + label);
   }

   /** Clicks without waiting: the click may open a modal dialog. */
   public static void click(final AbstractButton b) {
      SwingUtilities.invokeLater(() -> b.doClick());
   }

   public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
      for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
         if (condition.getAsBoolean())
            return true;
      return condition.getAsBoolean();
   }

   private static JDialog showing() {
      for (Window w : Window.getWindows())
         if (w instanceof JDialog && w.isShowing())
            return (JDialog) w;
      return null;
   }

   /** Waits for a dialog, closes it and returns its message, or null when none came. */
   public static String closeDialog(long ms) throws Exception {
      if (!waitFor(() -> showing() != null, ms))
         return null;
      final JDialog d = showing();
      List<JOptionPane> panes = find(d.getContentPane(), JOptionPane.class);
      String message = panes.isEmpty() ? d.getTitle() : String.valueOf(panes.get(0).getMessage());
      edt(() -> d.setVisible(false));
      return message;
   }

   /** Answers the file chooser dialog that shows next with the file. */
   public static void choose(File f) throws Exception {
      choose(f, true);
   }

   /** Selects the file in the file chooser dialog that shows next, then approves or cancels. */
   public static void choose(File f, boolean approve) throws Exception {
      waitFor(() -> showing() != null, 5000);
      final JFileChooser fc = find(showing().getContentPane(), JFileChooser.class).get(0);
      edt(() -> {
         fc.setSelectedFile(f);
         if (approve)
            fc.approveSelection();
         else
            fc.cancelSelection();
      });
   }

   /**
    * Approves files in a chooser of the panel, as its Open button does. The chooser's list loads its
    * folder on a thread of its own and may drop a selection meanwhile; then it is set again.
    */
   public static void approve(final JFileChooser fc, final File... files) throws Exception {
      final boolean[] done = new boolean[1];
      for (int i = 0; i < 50 && !done[0]; i++) {
         edt(() -> {
            fc.setSelectedFiles(files);
            done[0] = new HashSet<File>(Arrays.asList(fc.getSelectedFiles())).equals(new HashSet<File>(Arrays.asList(files)))
                  && Arrays.asList(files).contains(fc.getSelectedFile());
            if (done[0])
               fc.approveSelection();
         });
         Thread.sleep(done[0] ? 0 : 100);
      }
   }

   /** Runs a command line tool (of dcmtk) and returns what it printed. */
   public static String run(String... command) throws Exception {
      Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
      String output = new String(p.getInputStream().readAllBytes());
      p.waitFor();
      return output;
   }
}
