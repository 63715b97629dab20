/*
 * Runs the storage commitment side of a DICOM client panel: it builds the buttons, a table of sent
 * instances and a hidden settings panel inside the given parent, then starts an SCMService at
 * once. Sent instances are added as rows. createSCMDS turns those rows into a commitment request
 * with a new transaction UID. When the peer answers, doNEventReport marks each row failed or
 * successful by SOP instance UID. The text fields, the key and trust store paths and the container
 * directory are read from and saved to ViewProp, so each start uses the last stored settings.
 * Button clicks and the Delete key all come back through this one object as listener.
 */
package com.melvitro.dicomapplet.dicom.table.dcm.service;

import com.melvitro.dicomapplet.dicom.table.QRFileChooser;
import com.melvitro.dicomapplet.dicom.table.SCMData;
import com.melvitro.dicomapplet.dicom.table.dcm.SCMService;
import com.melvitro.dicomapplet.propertie.ViewProp;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;
import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.util.UIDGenerator;

public class StCommit extends DcmServiceBase implements ActionListener, KeyListener {

    private static Logger log = Logger.getLogger(StCommit.class);

    private static final DcmObjectFactory dcmOfact = DcmObjectFactory.getInstance();
    private JTable table;
    private JButton startB;
    private JButton stopB;
    private JButton cfgB;
    private JButton clearB;
    private JButton contB;
    /**
     * Static, so every StCommit shares one Commit button; a click runs the listeners each instance
     * adds in _createButtons and any added through setActionListenerToCommitButton.
     */
    private static JButton stcB = new JButton("Commit");
    private JTextField portT;
    private JTextField calledT;
    private JTextField callingT;
    private JTextField containerT;
    private JComponent parent = null;
    private JCheckBox secureBox = new JCheckBox("Use Secure Connection (<CTRL> for redefine)");

    /**
     * Container chooser; _createdcmCfgPanel makes it multi-select and directories-only.
     */
    private QRFileChooser fileChooser = new QRFileChooser(new String[0], "");
    private SCMService scmService;

    /**
     * Both paths are first loaded from ViewProp in the constructor, can be changed in
     * _setSecureProps and are passed to startService on every start.
     */
    private String TrustStoreURL = null;
    private String KeyStoreURL = null;

    /**
     * Asks for a .p12 key store and a .jks trust store when a path is still unset, or for both
     * whenever the box was clicked with the modifiers in mask; a cancelled dialog keeps the old
     * path and saves nothing.
     */
    private void _setSecureProps(long modifier) {
        // action modifiers of a mouse click with <CTRL> held
        long mask = 18L;

        if (KeyStoreURL == null || KeyStoreURL.length() == 0 || modifier == mask) {
            String name = QRFileChooser.chooseFile(new String[]{"p12"}, "Your Certificate", parent);
            if (name != null) {
                KeyStoreURL = name;
                ViewProp.getInstance().setValue("DCM_SRV_KEY_URL", KeyStoreURL);
            }
        }
        if (TrustStoreURL == null || TrustStoreURL.length() == 0 || modifier == mask) {
            String name = QRFileChooser.chooseFile(new String[]{"jks"}, "Trusted Certificate", parent);
            if (name != null) {
                TrustStoreURL = name;
                ViewProp.getInstance().setValue("DCM_SRV_TRUST_URL", TrustStoreURL);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Each branch matches the event source by identity; any exception, including a
            // non-numeric port, ends in the error dialog at the bottom.
            if (e.getSource() == contB) {
                String name = fileChooser.getSelectedFile(parent);
                if (name == null) // cancelled: the container stays
                    return;
                containerT.setText(name);
                ViewProp.getInstance().setValue("DCM_SRV_CONTAINER", name);
                // Reads back the text field just set, so the service and the field hold the same
                // path.
                scmService.setContainer(new File(containerT.getText()));

            } else if (e.getSource() == clearB) {
                ((SCMTableModel) table.getModel()).removeAllRows();
            } else if (e.getSource() == stcB) {
                // This handler only makes sure the service runs; a running service is left
                // untouched.
                if (!scmService.isRunning()) {
                    scmService.setContainer(new File(containerT.getText()));
                    // Integer.parseInt throws NumberFormatException on a non-numeric port, which
                    // reaches the outer catch before any button state changes.
                    scmService.startService(Integer.parseInt(portT.getText()), callingT.getText(), calledT.getText(),
                            KeyStoreURL, TrustStoreURL, secureBox.isSelected());
                    startB.setEnabled(false);
                    stopB.setEnabled(true);
                }
            } else if (e.getSource() == secureBox) {
                _setSecureProps(e.getModifiers());
            } else if (e.getSource() == cfgB) {
                // A config panel with no parent is not shown, so this passes true and swaps it in;
                // the next click swaps the table back.
                _switchPanel(cfgP.getParent() == null);
            } else if (e.getSource() == startB) {
                scmService.setContainer(new File(containerT.getText()));
                try {
                    scmService.startService(Integer.parseInt(portT.getText()), callingT.getText(), 
                            calledT.getText(), KeyStoreURL, TrustStoreURL, secureBox.isSelected());
                } catch (Exception exc) {
                    exc.printStackTrace();
                    throw exc; // shown below; the buttons keep their state
                }
                startB.setEnabled(false);
                stopB.setEnabled(true);
            } else if (e.getSource() == stopB) {
                // The buttons are toggled before stopping, so they show Start again even if
                // stopService throws.
                startB.setEnabled(true);
                stopB.setEnabled(false);
                scmService.stopService();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(parent, ex.getMessage(), "SCM Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void keyPressed(KeyEvent kv) {
        // Selected rows come in ascending order and each removal shifts later rows up by one, so
        // subtracting i keeps the index right: rows 2 and 5 remove index 2, then 5 - 1 = 4.
        if (kv.getKeyCode() == (KeyEvent.VK_DELETE)) {
            if (table.getSelectedRows() != null) {
                int[] rows = table.getSelectedRows();
                for (int i = 0; i < rows.length; i++) {
                    ((SCMTableModel) table.getModel()).removeRow(rows[i] - i);
                }
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent kv) {
    }

    @Override
    public void keyTyped(KeyEvent kv) {
    }

    public StCommit(JComponent parent) {
        // The save hook reads the text fields whenever ViewProp saves, so it relies on
        // _createdcmCfgPanel having created them below.
        ViewProp.getInstance().addListener(new ViewProp.SaveListener() {

            @Override
            public void doSave() {
                ViewProp.getInstance().setValue("DCM_SRV_PORT", portT.getText());
                ViewProp.getInstance().setValue("DCM_SRV_CALLEDAET", calledT.getText());
                ViewProp.getInstance().setValue("DCM_SRV_CALLINGAET", callingT.getText());
                ViewProp.getInstance().setValue("DCM_SRV_CONTAINER", containerT.getText());
            }
        });

        this.parent = parent;
        parent.setLayout(new BoxLayout(parent, BoxLayout.Y_AXIS));

        parent.add(_createButtons());
        tableP = _createTable();
        parent.add(tableP);
        // The configuration panel is built here (it creates portT, calledT, callingT and
        // containerT) but is not added until Config is pressed.
        cfgP = _createdcmCfgPanel();
        // Loaded before the start click below, so the first start already uses the stored key and
        // trust stores.
        TrustStoreURL = ViewProp.getInstance().getValue("DCM_SRV_TRUST_URL");
        KeyStoreURL = ViewProp.getInstance().getValue("DCM_SRV_KEY_URL");
        scmService = new SCMService(this);
        // Starts the service through the normal Start handler; a failure shows the error dialog
        // and leaves Start enabled.
        startB.doClick();
    }
    
    public void stopService() {
        // Goes through the Stop handler so the buttons change together with the service.
        stopB.doClick();
    }

    /**
     * Builds the commitment request: one Referenced SOP Sequence item per table row holding its
     * SOP class and instance UIDs, plus a newly generated Transaction UID, so three rows give
     * three items. An empty table throws before any dataset is made.
     */
    public Dataset createSCMDS() throws Exception {
        Vector dataV = ((SCMTableModel) table.getModel()).getData();
        if (dataV.size() == 0) {
            throw new Exception("No Data for StorageCommitment found (1. send some files)!");
        }

        Dataset ds = dcmOfact.newDataset();

        DcmElement dcmel = ds.putXX(Tags.RefSOPSeq);
        for (int i = 0; i < dataV.size(); i++) {
            SCMData data = (SCMData) dataV.elementAt(i);

            String sopClass = data.getValue(SCMData.getIndexFor("SopClass"));
            String sopUID = data.getValue(SCMData.getIndexFor("SopUID"));

            Dataset item = dcmel.addNewItem();
            item.putXX(Tags.RefSOPClassUID, sopClass);
            item.putXX(Tags.RefSOPInstanceUID, sopUID);
        }

        ds.putXX(Tags.TransactionUID, UIDGenerator.getInstance().createUID());

        return ds;
    }
    
    /**
     * Adds a listener to the shared static button and returns it so the caller can place it.
     */
    public static JButton setActionListenerToCommitButton(ActionListener list) {
        stcB.addActionListener(list);
        return stcB;
    }
    private JPanel cfgP;
    private JPanel tableP;

    /**
     * true shows the settings in place of the table, false the reverse; revalidate and repaint
     * make the swap visible.
     */
    private void _switchPanel(boolean mode) {
        if (mode) {
            parent.remove(tableP);
            parent.add(cfgP);
        } else {
            parent.remove(cfgP);
            parent.add(tableP);
        }
        parent.revalidate();
        parent.repaint();
    }

    /**
     * Rows are SCMData objects, columns come from SCMData.labels, and every cell reports itself
     * editable.
     */
    public class SCMTableModel extends AbstractTableModel {

        @Override
        public boolean isCellEditable(int arg0, int arg1) {
            return true;
        }

        private Vector dataV = new Vector();

        @Override
        public String getColumnName(int column) {
            return SCMData.labels[column];
        }

        /**
         * A row equal to one already present is ignored, so a repeated instance gives one row; the
         * insert event uses the old size, which is the new row's index.
         */
        public void addRow(SCMData data) {
            int pos = dataV.size();

            for (int i = 0; i < pos; i++) {
                if (dataV.elementAt(i).equals(data)) {
                    return;
                }
            }

            dataV.addElement(data);

            TableModelEvent ev = new TableModelEvent(this, pos, pos, TableModelEvent.ALL_COLUMNS,
                    TableModelEvent.INSERT);
            fireTableChanged(ev);
        }

        /**
         * Throws when no row matches the UID, which doNEventReport catches and prints. The update
         * event spans all rows because the matched row's index is not kept.
         */
        public void setFailed(String sopid, int err_no) throws Exception {
            SCMData data = _getData(sopid);
            if (data == null) {
                throw new Exception("SopUID not found (" + sopid + ")");
            }
            data.setFailed();
            TableModelEvent ev = new TableModelEvent(this, 0, dataV.size() - 1, TableModelEvent.ALL_COLUMNS,
                    TableModelEvent.UPDATE);
            fireTableChanged(ev);
        }

        public void setSuccess(String sopid) throws Exception {
            SCMData data = _getData(sopid);
            if (data == null) {
                throw new Exception("SopUID not found (" + sopid + ")");
            }
            data.setSuccess();
            TableModelEvent ev = new TableModelEvent(this, 0, dataV.size() - 1, TableModelEvent.ALL_COLUMNS,
                    TableModelEvent.UPDATE);
            fireTableChanged(ev);
        }

        /**
         * Compares each stored SCMData with the UID string through equals and returns the first
         * match, or null.
         */
        private SCMData _getData(String sopUID) {
            int pos = dataV.size();

            for (int i = 0; i < pos; i++) {
                if (dataV.elementAt(i).equals(sopUID)) {
                    return (SCMData) dataV.elementAt(i);
                }
            }

            return null;

        }

        @Override
        public int getColumnCount() {
            return SCMData.labels.length;
        }

        @Override
        public int getRowCount() {
            return dataV.size();
        }

        @Override
        public Object getValueAt(int row, int col) {
            SCMData data = (SCMData) dataV.elementAt(row);
            return data.getValue(col);
        }

        /**
         * Returns the model's own vector, so createSCMDS reads the current rows.
         */
        public Vector getData() {
            return dataV;
        }

        public void removeRow(int pos) {
            dataV.removeElementAt(pos);
            TableModelEvent ev = new TableModelEvent(this, pos, pos, TableModelEvent.ALL_COLUMNS,
                    TableModelEvent.DELETE);
            fireTableChanged(ev);

        }

        /**
         * Replaces the vector rather than clearing it, so a vector taken earlier from getData
         * keeps the old rows.
         */
        public void removeAllRows() {
            int pos = dataV.size();
            dataV = new Vector();
            TableModelEvent ev = new TableModelEvent(this, 0, pos, TableModelEvent.ALL_COLUMNS,
                    TableModelEvent.DELETE);
            fireTableChanged(ev);

        }
    }

    private JPanel _createTable() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        table = new JTable();
        // This key listener is how Delete reaches keyPressed.
        table.addKeyListener(this);
        table.setModel(new SCMTableModel());

        JScrollPane scroll = new JScrollPane(table);
        p.add(scroll);

        return p;
    }

    public void addRow(SCMData data) {
        ((SCMTableModel) table.getModel()).addRow(data);
    }

    private JPanel _createButtons() {
        JPanel p = new JPanel();
        p.add(stcB);
        stcB.addActionListener(this);
        startB = new JButton("Start");
        startB.addActionListener(this);
        p.add(startB);
        stopB = new JButton("Stop");
        stopB.addActionListener(this);
        p.add(stopB);
        cfgB = new JButton("Config");
        cfgB.addActionListener(this);
        p.add(cfgB);
        clearB = new JButton("Clear");
        clearB.addActionListener(this);
        p.add(clearB);

        // Stop stays disabled until a start succeeds.
        stopB.setEnabled(false);
        return p;
    }

    private JPanel _createdcmCfgPanel() {
        JPanel p = new JPanel();
        // Eight rows of three cells: container, port, called AET, calling AET and the checkbox
        // fill five rows, 15 cells, and the loop below adds 9 blank labels for the remaining 24 -
        // 15.
        p.setLayout(new GridLayout(8, 3));

        JLabel l0 = new JLabel("Container ", JLabel.CENTER);
        // Each field starts from its ViewProp value or the given default.
        containerT = new JTextField(ViewProp.getInstance().getValue("DCM_SRV_CONTAINER", "c:\\container"));
        // A failure to set the chooser's start directory is only printed, so the panel is still
        // built.
        try {
            fileChooser.setCurrentDirectory(new File(containerT.getText()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        contB = new JButton("Choose");
        contB.addActionListener(this);

        JPanel pb = new JPanel();
        pb.add(contB);
        p.add(l0);
        p.add(containerT);
        p.add(pb); 

        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.addActionListener(this);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        JLabel l2 = new JLabel("Port       ", JLabel.CENTER);
        portT = new JTextField(ViewProp.getInstance().getValue("DCM_SRV_PORT", "104"));
        p.add(l2);
        p.add(portT);
        p.add(new JLabel());

        JLabel l3 = new JLabel("CalledAET ", JLabel.CENTER);
        calledT = new JTextField(ViewProp.getInstance().getValue("DCM_SRV_CALLEDAET", "DCMClient"));
        p.add(l3);
        p.add(calledT);
        p.add(new JLabel());

        JLabel l4 = new JLabel("CallingAET", JLabel.CENTER);
        callingT = new JTextField(ViewProp.getInstance().getValue("DCM_SRV_CALLINGAET", "SPIRIT_DCM"));
        p.add(l4);
        p.add(callingT);
        p.add(new JLabel());

        secureBox.addActionListener(this);
        p.add(new JLabel());
        p.add(secureBox);
        p.add(new JLabel());

        for (int i = 0; i < 9; i++) {
            p.add(new JLabel());
        }
        return p;
    }

    /**
     * Handles the commitment result sent by the peer. Failed items are marked failed and
     * referenced items are marked success. Either sequence may be absent. An unknown SOP UID is
     * printed and skipped. The response carries no dataset: storage commitment defines no event
     * reply, and a peer such as Orthanc refuses a response that has one.
     */
    @Override
    protected Dataset doNEventReport(ActiveAssociation assoc, Dimse rq, Command rspCmd)
            throws IOException, DcmServiceException {
        System.out.println("doNEventReport");
        SCMTableModel model = (SCMTableModel) table.getModel();
        Dataset ds = rq.getDataset();

        log.debug("Dataset:\n" + ds);

        DcmElement el = ds.get(Tags.FailedSOPSeq);
        for (int i = 0; el != null && i < el.vm(); i++) {
            Dataset item = el.getItem(i);
            String sopid = item.getString(Tags.RefSOPInstanceUID);
            String sopclass = item.getString(Tags.RefSOPClassUID);
            // A missing Failure Reason reads as 0.
            int err_no = item.getInt(Tags.FailureReason, 0);
            try {
                model.setFailed(sopid, err_no);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            System.out.println("Failed:" + err_no + " ID:" + sopid + " class:" + sopclass);
        }

        el = ds.get(Tags.RefSOPSeq);
        for (int i = 0; el != null && i < el.vm(); i++) {
            Dataset item = el.getItem(i);
            String sopid = item.getString(Tags.RefSOPInstanceUID);
            String sopclass = item.getString(Tags.RefSOPClassUID);
            try {
                model.setSuccess(sopid);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            System.out.println("Success  ID:" + sopid + " class:" + sopclass);
        }

        return null;
    }
}
