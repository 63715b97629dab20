/*
 * Swing panel for sending DICOM files to a peer. The user picks files or folders in a file
 * chooser, and these are flattened into a list. send then walks the list on a background thread,
 * calls DcmQuery.sendFile for each file and passes each result to a StCommit panel. A second
 * thread polls the shared actPic counter to drive the progress bar. stopSend ends the send loop
 * between files. Each list row carries a sent or failed mark, which the renderer shows as an icon.
 * The chooser's folder is written to the view properties on save and restored at construction.
 */
package com.melvitro.dicomapplet.dicom.table;

import com.melvitro.dicomapplet.dicom.table.dcm.DcmQuery;
import com.melvitro.dicomapplet.dicom.table.dcm.service.StCommit;
import com.melvitro.dicomapplet.propertie.ViewProp;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Logger;
import org.dcm4che.data.Dataset;

public class CStoreSCU extends JPanel implements ActionListener,
      KeyListener {

   private static Logger log = Logger.getLogger(CStoreSCU.class);

   /**
    * Shared by all instances. Every construction reloads them and scales them to 10x10 pixels. If
    * loading throws, they keep their previous values.
    */
   static ImageIcon errI, okI;

   /**
    * Only the Delete key acts. The key handlers below do nothing.
    */
   public void keyPressed(KeyEvent kv) {
      if (kv.getKeyCode() == KeyEvent.VK_DELETE)
         if (filelist.getSelectedIndices() == null) return;
         else {
            FileListModel model = (FileListModel) filelist.getModel();
            // The selected indices come back in ascending order, and each removal shifts later
            // rows up by one. So index minus loop count hits the intended row: selecting rows 2
            // and 5 removes row 2, then row 5-1=4, which is the old row 5.
            for (int i = 0; i < filelist.getSelectedIndices().length; i++)
               model.removeElementAt(filelist.getSelectedIndices()[i]-i);
            // the list keeps its selection on removals, so it would point at other rows
            filelist.clearSelection();
         }
   }

   public void keyReleased(KeyEvent kv) {
   }

   public void keyTyped(KeyEvent kv) {
   }

   public CStoreSCU() {
      // Reads the chooser only when the properties are saved, so the last folder browsed is stored
      // under STORE_DCM_CONTAINER.
      ViewProp.getInstance().addListener(new ViewProp.SaveListener() {
         public void doSave() {
            String tmp = fileChooser.getCurrentDirectory().getPath();
            System.out.println("STORE_DCM_CONTAINER:" + tmp);
            ViewProp.getInstance().setValue("STORE_DCM_CONTAINER",tmp);
         }
      });

      // Acquire Icon for success/fehler marker
      try {
         ImageIcon rawIcon = new ImageIcon(CStoreSCU.class.getResource("cross.gif"));
         errI = new ImageIcon(rawIcon.getImage().getScaledInstance(10,10,Image.SCALE_FAST));
         ImageIcon rawOkIcon = new ImageIcon(CStoreSCU.class.getResource("ok.gif"));
         okI = new ImageIcon(rawOkIcon.getImage().getScaledInstance(10,10,Image.SCALE_FAST));
      } catch (Exception ex) { ex.printStackTrace(); }


      fileChooser.setMultiSelectionEnabled(true);
      fileChooser.addActionListener(this);

      fileChooser
            .setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

      // Activate prop dir
      String tmp = ViewProp.getInstance().getValue("STORE_DCM_CONTAINER","c:\\container");
 
      try {
         // The stored folder, or the default when none is stored, becomes the chooser's starting
         // folder. Failures are only printed.
         fileChooser.setCurrentDirectory(new File(tmp));
      } catch (Exception ex) { ex.printStackTrace(); }
         
      // Layout: file list | (fileChooser / storeCommit)
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

      JPanel stpanel = new JPanel();
      // StCommit builds its own UI into this panel, which sits under the chooser on the right.
      stcommit = new StCommit(stpanel);

      // -----------------DATA -------------
      JSplitPane splitHor = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
            fileChooser, stpanel);
      splitHor.setDividerLocation(300);

      JSplitPane splitVer = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
            _createVerComponent(), splitHor);
      splitVer.setDividerLocation(300);
      add(splitVer);

      // The list must hold a FileListModel, because the key handler, the chooser action and the
      // send thread all cast its model to that type.
      filelist.setModel(new FileListModel());
      filelist.addKeyListener(this);
      filelist.setCellRenderer( new MyCellRenderer() );
   }

   public void stopStCommService() {
      stcommit.stopService();
   }
   
   // send Panel
   private QRFileChooser fileChooser = new QRFileChooser(new String[]{"dcm"},"DicomFiles");

   // Store Commit
   private StCommit stcommit;

   // Send List
   private JList filelist = new JList();

   // Progress for sending
   private JProgressBar progress = new JProgressBar();

   /**
    * Checked by the send thread between files, so a stop takes effect after the file in progress.
    * Set again when the send thread ends, which also ends the progress thread.
    */
   volatile boolean stopSend = false;

   /**
    * Does nothing when no send is running.
    */
   public void stop() {
      if( sendt == null )
         return;
      System.out.println("stopSend >" + stopSend);
      stopSend = true;
   }

   // Send Data to assoc
   private volatile Thread sendt = null;
   /**
    * Index of the next file to send. Only the send thread writes it, and the progress thread reads
    * it, hence volatile.
    */
   private volatile int actPic = 0;
   /**
    * Association for the current run. It is released in the send thread's finally block.
    */
   private DcmQuery dcm = null;

   /**
    * Only one send runs at a time: while a send thread exists this releases the given association
    * and returns at once. The progress bar runs from 0 to the list size at call time.
    */
   public void send(DcmQuery dcmi) {
      if( sendt != null ) {
         try  { dcmi.releaseAssociation();
         } catch (Exception ex) { ex.printStackTrace(); }
         return;
      }
      actPic = 0;
      stopSend = false;
      // Rows added during a send are still sent, because the send loop rereads the size, but the
      // bar keeps this maximum.
      int size = filelist.getModel().getSize();
      progress.setMinimum(0);
      progress.setMaximum(size);
      progress.setValue(actPic);
      progress.setString("0" + " / " + size);
      progress.setIndeterminate(false);
      progress.setStringPainted(true);
      dcm = dcmi;
      // Polls actPic every 20 ms and shows it as "n / size" until the send ends. With 0 files it
      // skips the loop and just paints "0 / 0".
      Thread progressT = new Thread() {
         public void run() {
            ListModel model = filelist.getModel();
            int size = model.getSize();
            // With 3 files this paints 0 / 3, 1 / 3 and 2 / 3. It leaves the loop once actPic
            // reaches 3 or stopSend is set.
            while( size > actPic && !stopSend ) {
               progress.setValue(actPic);
               progress	.setString(actPic + " / " + size);
               try { sleep(20);
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            }
            // the last count, also of a stopped send
            progress.setValue(actPic);
            progress	.setString(actPic + " / " + size);
         }
      };
      progressT.start();
      sendt = new Thread() {

         public void run() {
            long start = System.currentTimeMillis();
            try {
               FileListModel model = (FileListModel) filelist.getModel();
               stopSend = false;
               actPic = 0;
               
               // Files go in list order. A failed file is marked, reported in a dialog, and the
               // loop moves on to the next.
               // The size is read on each pass, since rows may be deleted meanwhile.
               while (actPic < model.getSize() && !stopSend) {
                  // Select File
                  FileListModel.myData data = (FileListModel.myData) model.getElementAt(actPic);
                  // An interrupt ends the loop before the picked file is sent.
                  if (isInterrupted())
                     break;
   
                  try {
                     // get status data from sent file
                     SCMData scmdata = dcm.sendFile((File) data.get());
   
                     // set commit data
                     stcommit.addRow(scmdata);
                     // The row is marked sent only after its result has been added to the commit
                     // panel.
                     data.setOK();
   
                  } catch (InterruptedException e) { break;
                  } catch (Exception ex) {
                     // The dialog is modal and is shown from the send thread, so the loop waits
                     // until it is dismissed before the next file.
                     JOptionPane.showMessageDialog(CStoreSCU.this,ex.getMessage(), "Store Error",JOptionPane.ERROR_MESSAGE);
                     ex.printStackTrace();
                     log.error(ex.getMessage(),ex);
                     data.setFailed();
                  }
                  // Fires a change event so the renderer redraws this row's icon.
                  model.changed(actPic);
                  // Advancing after the mark keeps the progress count equal to the number of files
                  // finished.
                  actPic++;
               }
            } finally {
               System.out.println("\n\n RELEASE !!!! stopSend >+" + stopSend + "\n\n ");
               // Runs on every way out of the loop, including stop, interrupt and unchecked
               // errors. So the association is always released and send accepts a new run. Setting
               // stopSend also ends the progress thread.
               try  { dcm.releaseAssociation();
               } catch (Exception ex) { ex.printStackTrace(); }
               stopSend = true;
               sendt = null;
            }
            System.out.println("Time:" + (System.currentTimeMillis() - start));
            double timused = (System.currentTimeMillis() - start)/1000.;
            // Example: 3145728 bytes sent in 2 s gives 3072 KB / 2 = 1536 KB/sec and 3.0 MB.
            double avg  = (dcm.getSentBytes()/1024 )/timused;
            double mbsend = (double)dcm.getSentBytes()/(1024.*1024.);
            System.out.println("Send MB: "+mbsend+" in "+timused+" sec.-> "+avg+" KB/sec");
         }
      };
      sendt.start();

   }

   // ----------------- data list stuff ---------------
   public Dataset startSCM() throws Exception {
      // send storecommit
      return stcommit.createSCMDS();
   }

   // Filechooser
   private void _setSelection(File[] files, FileListModel model) {
      // unreadable directories yield no listing
      if (files == null) return;
      // Folders are walked recursively and only files are added, in listing order. Folder contents
      // are not filtered, so every file in a chosen folder is added. For example, a folder holding
      // a.dcm and sub/b.dcm adds both.
      for (int i = 0; i < files.length; i++) {
         if (files[i].isDirectory()) _setSelection(files[i].listFiles(), model);
         else model.addElement(files[i]);
      }
   }

   /**
    * Only the approve action adds files; cancel is ignored. Each selection is appended to the
    * list, including files already in it.
    */
   public void actionPerformed(ActionEvent e) {
      if (e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {

         File[] files = fileChooser.getSelectedFiles();
         FileListModel model = (FileListModel) filelist.getModel();

         _setSelection(files, model);
      }
   }

   private JComponent _createVerComponent() {

      // The progress bar sits as the scroll pane's column header, directly above the file list.
      progress.setPreferredSize(new Dimension(200, 20));
      JScrollPane scroll = new JScrollPane(filelist);
      scroll.setColumnHeaderView(progress);

      return scroll;
   }

   /**
    * Vector of myData wrappers that also serves as the list model. Every event, whatever its type,
    * reaches listeners through contentsChanged, so the list repaints but does not shift its
    * selection.
    */
   public class FileListModel extends Vector implements ListModel {

      public class myData {
         private Object o = null;
         /**
          * 0 means not sent yet, 1 means failed and 2 means sent. A later send overwrites the
          * mark.
          */
         int failed = 0;

         public myData(Object o) {
            this.o = o;
         }

         public void setFailed() {
            failed = 1;
         }

         public void setOK() {
            failed = 2;
         }

         public boolean isFailed() {
            return failed == 1;
         }

         public boolean isOk() {
            return failed == 2;
         }

         public Object get() {
            return o;
         }

         public String toString() {
            return o.toString();
         }
      }

      private Vector listenerV = new Vector();

      public void addListDataListener(ListDataListener listener) {
         // Adding the same listener twice is ignored.
         if (listenerV.contains(listener)) return;

         listenerV.addElement(listener);
      }

      public void addElement(Object o) {
         // The index is taken before the add, so the event names the new last row. Adding to a
         // 3-row list reports rows 3 to 3.
         int pos = size();
         super.addElement(new myData(o));

         ListDataEvent ev = new ListDataEvent(this,
               ListDataEvent.INTERVAL_ADDED, pos, pos);
         _listChanged(ev);
      }

      public void changed(int pos) {
         ListDataEvent ev = new ListDataEvent(this,
               ListDataEvent.CONTENTS_CHANGED, pos, pos);
         _listChanged(ev);
      }

      public void removeElementAt(int i) {
         super.removeElementAt(i);
         ListDataEvent ev = new ListDataEvent(this,
               ListDataEvent.INTERVAL_REMOVED, i, i);
         _listChanged(ev);
      }

      private void _listChanged(ListDataEvent ev) {
         for (int i = 0; i < listenerV.size(); i++) {
            ListDataListener l = (ListDataListener) listenerV
                  .elementAt(i);
            l.contentsChanged(ev);
         }
      }

      /**
       * Returns the myData wrapper, not the File. Callers use get() for the file itself.
       */
      public Object getElementAt(int index) {
         return elementAt(index);
      }

      public int getSize() { return size();}

      public void removeListDataListener(ListDataListener listener) {
         listenerV.remove(listener);
      }
   }

   private class MyCellRenderer extends JLabel implements ListCellRenderer {

      /**
       * Values must be myData, otherwise the cast fails. A failed row gets the cross icon, a sent
       * row the ok icon, and others no icon.
       */
      public Component getListCellRendererComponent(JList list,
            Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
         setText(value.toString());

         FileListModel.myData data = ( FileListModel.myData )value;
         
         if( data.isFailed() )
            setIcon(errI);
         else
            if( data.isOk()) setIcon(okI);
         else
            setIcon(null);

         if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
         } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
         }
         setEnabled(list.isEnabled());
         setFont(list.getFont());
         // Opaque, so that the selection background set above is actually painted.
         setOpaque(true);
         return this;
      }

   }

}
