/*
 * Builds a Swing panel that configures a DICOM peer, edits C-FIND and worklist query templates,
 * and runs echo, find, move, store and storage-commitment requests, showing results in a tree with
 * a dataset table beside it. A query starts in actionPerformed or a tree click, goes through
 * _query, which opens a DcmQuery and feeds each reply to a listener that grows the tree. The
 * listener's queryFinished re-enables the Query button and releases the association. The log4j
 * root logger and dataset dumps write into a buffered stream that appends to the log text area and
 * wakes a background thread. That thread scrolls the log to its end.
 */
package com.melvitro.dicomapplet.dicom;

import com.melvitro.dicomapplet.dicom.table.CStoreSCU;
import com.melvitro.dicomapplet.dicom.table.DCMResultListener;
import com.melvitro.dicomapplet.dicom.table.DatasetTable;
import com.melvitro.dicomapplet.dicom.table.EditDicom;
import com.melvitro.dicomapplet.dicom.table.ProgressB;
import com.melvitro.dicomapplet.dicom.table.QRFileChooser;
import com.melvitro.dicomapplet.dicom.table.QRTable;
import com.melvitro.dicomapplet.dicom.table.QRTableModel;
import com.melvitro.dicomapplet.dicom.table.QRTree;
import com.melvitro.dicomapplet.dicom.table.QRrow;
import com.melvitro.dicomapplet.dicom.table.dcm.DcmQuery;
import com.melvitro.dicomapplet.dicom.table.dcm.service.StCommit;
import com.melvitro.dicomapplet.propertie.ViewProp;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.DictionaryFactory;
import org.dcm4che.dict.TagDictionary;
import org.dcm4che.dict.Tags;

public class DCMQueryPanel extends JPanel implements  ActionListener,
		TreeSelectionListener, MouseListener, ChangeListener {

	/**
	 * Owns the CStore tab; its stop and storage-commitment services are stopped through this
	 * panel's stop button and stopStCommService.
	 */
	private CStoreSCU storeScuPanel = new CStoreSCU();
	private JScrollPane logScroll;

	/**
	 * Template table used to build C-FIND and worklist requests; only _setSelectedTable changes
	 * it, and only for tab 0 or 1, so from other tabs it keeps the last of those two.
	 */
	private QRTable lastSelectedTable = null;

	private JTabbedPane tabpane;
	private QRTree tree;
	/**
	 * Tag numbers parallel to the items of tagsbox: tagrows[i] is the tag shown at combo index i.
	 */
	private int[] tagrows;

	private JPanel cfindP = new JPanel();

	private JButton buttonSave, buttonRemove, buttonQuery, deletetree, clearLog,
			buttonAdd, stopB, echoB, stcB;

	private JTextField hostT, portT, calledT, callingT, timeoutT, searcherT;
	private DatasetTable tab;
	private JTextArea txt = new JTextArea();
	private JCheckBox levelBox = new JCheckBox(
			"include all DicomTags for search");
	private JCheckBox secureBox = new JCheckBox(
			"Use Secure Connection (<CTRL> for redefine)");

	private JComboBox logbox, prContextbox, tagsbox;

	private JComboBox levelCombo = new JComboBox();

	private EditDicom editDicomPanel = new EditDicom();

	private JPanel mainP = new JPanel();
	private JPanel cfgPanel;
	private JPanel connectCfgP;
	private JPanel connectP;

	/**
	 * Collects characters in tc and appends them to txt only when 200 are buffered or flush is
	 * called.
	 */
	private OutputStream txtout = new OutputStream() {

		private char[] tc = new char[200];
		int last = 0;

		// log4j's threads and the event thread write here: one writer at a time
		public synchronized void write(int c) {
			tc[last++] = (char) c;
			if (last == tc.length)
				flush();
		}

		public synchronized void write(byte[] b, int off, int len) throws IOException {
			// The inherited method writes each byte through write(int), so every byte becomes one
			// char with no charset decoding.
			super.write(b, off, len);
		}

		public synchronized void flush() {
			String s = String.copyValueOf(tc, 0, last);
			txt.append(s);
			last = 0;
			scrollThread.hashCode(); // overridden hashCode() wakes the auto-scroll thread
			// For example, a 30500-character log exceeds 30000, so the first 20000 characters go
			// and 10500 remain.
			_checkTxtSize(30000, 20000);
		}

		// if txt is longer than 30000 symbols then remove the first 20000 symbols
		private void _checkTxtSize(int max, int remove) {
			int cnt = txt.getDocument().getLength();
			try {
				if (cnt > max)
					txt.getDocument().remove(0, remove);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	};

	/**
	 * Call when the panel is discarded; once interrupted, the scroll thread's run loop returns.
	 */
	public void stopStCommService() {
		storeScuPanel.stopStCommService();
		scrollThread.interrupt(); // ends the auto-scroll thread
	}

	/**
	 * Selecting a result node shows its dataset in the side table and dumps it into the log.
	 */
	public void valueChanged(TreeSelectionEvent arg0) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree
				.getLastSelectedPathComponent();
		if (node == null)
			return;
		if (!(node.getUserObject() instanceof QRTree.UserObject))
			return;
		QRTree.UserObject value = (QRTree.UserObject) node.getUserObject();
		Dataset ds = value.getDataset();
		tab.setDataset(ds);
		_dumpDataset(ds);

	}

	/**
	 * A right or middle click on a result node starts a C-MOVE for the path to that node. A left
	 * click on a leaf queries the next level down, and the results are attached beneath the
	 * clicked node. Nodes that already have children are not queried again.
	 */
	public void mouseClicked(MouseEvent e) {
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path == null) {
			return;
		}

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
				.getLastPathComponent();
		if (node == null) {
			return;
		}
		if (!(node.getUserObject() instanceof QRTree.UserObject)) {
			return;
		}

		// Forces the C-FIND tab's table to be the template, whichever tab is showing, before
		// _createQueryDs reads lastSelectedTable.
		_setSelectedTable(0);
		QRTree.UserObject value = (QRTree.UserObject) node.getUserObject();
		Dataset parentDs = value.getDataset();

		try {
			if (e.getButton() == MouseEvent.BUTTON3|| e.getButton() == MouseEvent.BUTTON2) {
				System.out.println("Do CMOVE !!");
				// No tree is passed, so move replies are counted but not added as nodes.
				DCMResultListener qrlistener = _createQueryListener(null,null);
				Dataset ds = _createCMoveDs(path);
				_query(null,ds,-2,qrlistener);
				return;
			}
			if (node.getChildCount() != 0) {
				return;
			}
			int qrlevel = _createQrLevel(parentDs);
			// Only levels with index below 4 are queried from a click; -1 marks a node already at
			// the last level.
			if (qrlevel < 4 && qrlevel != -1) {
				Dataset ds = _createQueryDs(parentDs, qrlevel);
				DCMResultListener qrlistener = _createQueryListener(tree,path);
				_query(lastSelectedTable,ds, qrlevel,qrlistener);
			
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * @return index of the next level in QR_LEVELS (-1 if last Level)
	 */
	private int _createQrLevel(Dataset parentDs) {
		String v = parentDs.getString(Tags.QueryRetrieveLevel);
		int qrlevel = QRrow.getIndexForQRLevel(v);
		if (qrlevel == QRrow.QR_LEVELS.length)  // last level
			return -1;
		return qrlevel + 1;
	}

	private final static DcmObjectFactory dcmOfact = DcmObjectFactory.getInstance();
	/**
	 * Walks the path from the root to the clicked node; a deeper node's identifier overrides any
	 * earlier one. The retrieve level ends at the deepest identifier found. For example, a path
	 * patient, study, series gives PatientID, StudyInstanceUID, SeriesInstanceUID and level
	 * SERIES. A path with no identifiers yields an empty dataset.
	 */
	private Dataset _createCMoveDs(TreePath path) {
		String patID = null;
		String stUID = null;
		String serUID = null;
		String instUID =null; 
		
		int cnt = path.getPathCount();
		for (int i=0;i<cnt;i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getPathComponent(i);
			if (node.getUserObject() instanceof QRTree.UserObject) {
				QRTree.UserObject value = (QRTree.UserObject) node.getUserObject();
				Dataset ds = value.getDataset();
				String tmp = ds.getString(Tags.PatientID);
				if (tmp != null)
					patID = tmp;
				tmp = ds.getString(Tags.StudyInstanceUID);
				if (tmp != null)
					stUID = tmp;
				tmp = ds.getString(Tags.SeriesInstanceUID);
				if (tmp != null)
					serUID = tmp;
				tmp = ds.getString(Tags.SOPInstanceUID);
				if (tmp != null)
					instUID = tmp;
			}				
		}		
		Dataset ds = dcmOfact.newDataset();
		if (patID != null) {
			ds.putXX(Tags.PatientID,patID);
			ds.putXX(Tags.QueryRetrieveLevel, "PATIENT");
		}   
		if (stUID != null) {
			ds.putXX(Tags.StudyInstanceUID,stUID);
			ds.putXX(Tags.QueryRetrieveLevel, "STUDY");
		}
		if (serUID != null) {
			ds.putXX(Tags.SeriesInstanceUID,serUID);
			ds.putXX(Tags.QueryRetrieveLevel, "SERIES");
		}
		if (instUID != null) {
			ds.putXX(Tags.SOPInstanceUID,instUID);
			ds.putXX(Tags.QueryRetrieveLevel, "IMAGE");
		}
		_dumpDataset(ds);
		return ds;		
	}
	
	/**
	 * Takes the template's keys for qrlevel and copies the first qrlevel identifier tags from the
	 * parent. For example, qrlevel 2 copies QR_ID_TAGS[0] and QR_ID_TAGS[1], so the child query is
	 * restricted to the clicked node's ancestors.
	 */
	private Dataset _createQueryDs(Dataset parentDs, int qrlevel) {
		Dataset ds= lastSelectedTable.getDataset(null, qrlevel, true);
		for (int i = 0; i < qrlevel; i++) {
			int tag = QRrow.QR_ID_TAGS[i];
			String v = parentDs.getString(tag);
			ds.putXX(tag, v);
		}
		ds.putXX(Tags.QueryRetrieveLevel, QRrow.QR_LEVELS[qrlevel]);
		return ds;
	}

	public void _setSelectedTable(int index) {
		// Tabs 0 and 1 are built by _createTableForLevel as a panel whose first child is a scroll
		// pane around a QRTable; other tabs don't have that layout.
		if (index < 2) {
			JPanel p = (JPanel) tabpane.getComponentAt(index);
			JScrollPane scroll = (JScrollPane) p.getComponent(0);
			lastSelectedTable = (QRTable) scroll.getViewport().getView();
		}
		String label = tabpane.getTitleAt(index);
		// stateChanged can fire while the constructor is still adding tabs, before buttonQuery
		// exists.
		if (buttonQuery != null)
			buttonQuery.setLabel("Start " + label);

	}

	private void _setSelectedTable() {
		_setSelectedTable(tabpane.getSelectedIndex());
	}

	/**
	 * Used only when secureBox is ticked; otherwise _createDcm passes a null cipher.
	 */
	private String cipherSuites = "TLS_RSA_WITH_AES_128_CBC_SHA";
	private String TrustStoreURL = null;
	private String KeyStoreURL = null;

	private void _showInProgress() {
		ProgressB.getInstance().start(
				new Dimension(getLocationOnScreen().x + getWidth() / 2,
						getLocationOnScreen().y + getHeight() / 2));
	}

	/**
	 * Replies received in the current request, shared by every listener; queryFinished prints it
	 * and resets it to 0.
	 */
	int allrows = 0;

	/**
	 * A null source means results are only counted, not added to a tree. When source is given, a
	 * null path means results go under the root.
	 */
	public  DCMResultListener _createQueryListener( final QRTree source, final TreePath path) {
		return new DCMResultListener(source,path) {
			
			private boolean firstDs = false;
			public void dimseReceived(Dataset ds) {
				allrows++;
				if (source != null) {
					source.addDs(parent,ds);
					// Only the first reply expands the parent, so the user's later collapsing is
					// not undone for every row.
					if (!firstDs)
						_expand();
				}
			}

			public void queryFinished() {
				System.out.println("queryFinished !");
				ProgressB.getInstance().stop();
				_setQueryStopB(true);
				System.out.println("\n\n********************* \n \t rows:" + allrows+" TIME:"+(System.currentTimeMillis()-time)+
						"\n**********************\n ");
				try {
				// dcm is attached by _query before connecting, so a query that failed early still
				// reaches this release attempt.
				if (dcm != null)
					dcm.releaseAssociation();
				}catch (Exception ex) {ex.printStackTrace();}
				allrows = 0;
			}

			private void _expand() {
				firstDs = true;
				if (parent == null)
					tree.expandRow(0);
				else
					tree.expandPath(path);
			}
		};
	}

	/**
	 * Reconfigures the socket factory's key and trust stores on every call, so certificates chosen
	 * later take effect on the next request. Port or timeout text that isn't a number throws
	 * NumberFormatException to the caller.
	 */
	private DcmQuery _createDcm() throws Exception {
		SocketFac.getInstance().setKeyStoreURL(KeyStoreURL);
		SocketFac.getInstance().setTrustStoreURL(TrustStoreURL);
		String cipher = null;
		if (secureBox.isSelected())
			cipher = cipherSuites;
		return new DcmQuery(hostT.getText(), Integer.parseInt(portT.getText()),
				calledT.getText(), callingT.getText(), Integer
						.parseInt(timeoutT.getText()), cipher);
	}

	/**
	 * Chooses the presentation context from the arguments. A null table with qrlevel -1 means
	 * storage commitment, and with -2 it means C-MOVE. Otherwise the table's level picks C-FIND or
	 * worklist. Any failure shows a dialog and calls queryFinished, so the progress bar stops and
	 * Query is re-enabled.
	 */
	private synchronized void _query( QRTable table, Dataset ds, int qrlevel,
			DCMResultListener listener) throws Exception {
		try {
			time = System.currentTimeMillis();
			_showInProgress();
			DcmQuery dcm = _createDcm();
			// Attached before connecting so that queryFinished can release the association in
			// every outcome.
			listener.setDcmConnection(dcm);
			if (table == null && qrlevel == -1) {
				dcm.addStorageCommitPresContext();
			}
			else if (table == null &&  qrlevel == -2) {
				dcm.addCMovePresContext();
			}
			else if (table.getLevel().equals(QRTableModel.CFIND_LEVEL)) {
				// Combo index i selects prContexts[i]; the two arrays must keep the same order.
				String prContext = prContexts[prContextbox.getSelectedIndex()];
				dcm.addCFindPresContext(prContext);
				// -1 stands for "all tags": the level becomes the first QR level for the context
				// at prContexts[1], and the second level for the other contexts.
				if (qrlevel == -1) {
					if (prContext
							.equalsIgnoreCase("1.2.840.10008.5.1.4.1.2.1.1"))
						ds.putXX(Tags.QueryRetrieveLevel, QRrow.QR_LEVELS[0]);
					else
						ds.putXX(Tags.QueryRetrieveLevel, QRrow.QR_LEVELS[1]);
				} else
					ds.putXX(Tags.QueryRetrieveLevel, QRrow.QR_LEVELS[qrlevel]);
			} else
				dcm.addWrkListCFindPresContext();
			_dumpDataset(ds);
			dcm.connect();
			dcm.Query(ds, callingT.getText(), listener);
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Query Error",
					JOptionPane.ERROR_MESSAGE);
			listener.queryFinished(); // stop session
		}

	}

	/**
	 * Asks for a p12 client certificate and a jks trust store, each the first time or again when
	 * CTRL is held. Cancelling a chooser keeps the previous choice, which may still be null.
	 */
	private void _setSecureProps(long modifier) {
		final long mask = 18L; // <CTRL> held while clicking with mouse button 1
		if (KeyStoreURL == null || modifier == mask) {
			String name = QRFileChooser.chooseFile(new String[] { "p12" },
					"Your Certificate", this);
			if (name != null) 
				KeyStoreURL = name;				
		}
		if (TrustStoreURL == null || modifier == mask) {
			String name = QRFileChooser.chooseFile(new String[] { "jks" },
					"Trusted Certificate", this);
			if (name != null)
				TrustStoreURL = name;
		}		
	}

	/**
	 * Start of the current request in milliseconds, set by _query and read by queryFinished for
	 * the elapsed time.
	 */
	private long time = 0;
	
	public void actionPerformed(ActionEvent e) {
		try {
			_handleActionEvent(e);
		} catch (Exception ex) {
			// Re-enables Query, because a failed branch may already have disabled it.
			_setQueryStopB(true);
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private void _handleActionEvent(ActionEvent e) throws Exception {
		if (e.getSource() == secureBox) // to select certificate
			_setSecureProps(e.getModifiers());

		else if (e.getSource() == clearLog) // clear log textarea
			txt.setText("");

		else if (e.getSource() == logbox) // set loglvl for log4j logger
			Logger.getRootLogger().setLevel((Level) logbox.getSelectedItem());

		else if (e.getSource() == stopB) {
			storeScuPanel.stop();
			_setQueryStopB(true);
		}

		else if (e.getSource() == echoB) {
			DcmQuery dcm = _createDcm();
			dcm.echo();
		}

		else if (e.getSource() == stcB) {
			_setQueryStopB(false);
			
			DCMResultListener qrlistener = _createQueryListener(tree,null);
			_query(null, storeScuPanel.startSCM(), -1,qrlistener);
		}

		else if (e.getSource() == buttonQuery) {
			_setQueryStopB(false);
			
			int tabindex = tabpane.getSelectedIndex();
			
			// Tab indices here follow the order in which the constructor adds tabs; changing that
			// order breaks these checks and those in _setTab.
			if (tabindex == 2) { // CStore tab

				DcmQuery dcm = _createDcm();
				dcm.addCStorePresContext();
				dcm.connect();
				storeScuPanel.send(dcm);
				return;
			} else if (tabindex == 0 || tabindex == 1 || tabindex == 4) {
				// doClick runs the deletetree branch right away, clearing the tree and the dataset
				// table before new results arrive.
				deletetree.doClick(); // clear Result table
				if (tabindex < 4) {
					tabpane.setSelectedIndex(4); // set Result tab
					_setTab();
					_setQueryStopB(false); // the tab switch enabled Query again
				}
				String prContext = prContexts[prContextbox.getSelectedIndex()];
				// 1 is the default level, -1 asks for all tags, and 0 is used for the context at
				// prContexts[1]; _query turns -1 into a concrete level.
				int qrlevel = 1;
				if (levelBox.isSelected())
					qrlevel = -1;
				else if (prContext
						.equalsIgnoreCase("1.2.840.10008.5.1.4.1.2.1.1"))
					qrlevel = 0;
				// From the Result tab, lastSelectedTable is still the C-FIND or worklist table
				// chosen before, so the last query type is repeated.
				Dataset ds = lastSelectedTable.getDataset(null, qrlevel, false);
				DCMResultListener qrlistener = _createQueryListener(tree,null);
				_query(lastSelectedTable,ds, qrlevel,qrlistener);
			}
		} else if (e.getSource() == buttonSave) {
			lastSelectedTable.save();
		} else if (e.getSource() == buttonAdd) {
			// Adds the combo's chosen tag at the level picked in levelCombo; selecting an item in
			// tagsbox does the same.
			int tag = tagrows[tagsbox.getSelectedIndex()];
			lastSelectedTable.addRow(tag, levelCombo.getSelectedIndex());
		} else if (e.getSource() == buttonRemove) {
			int row = lastSelectedTable.getSelectedRow();
			// Nothing is selected.
			if (row == -1)
				return;
			lastSelectedTable.removeRow(row);
		} else if (e.getSource() == deletetree) {
			tree.removeNodes();
			tab.removeAllRow();

		} else if (e.getSource() == tagsbox) {
			int tag = tagrows[tagsbox.getSelectedIndex()];
			lastSelectedTable.addRow(tag, levelCombo.getSelectedIndex());
		}

	}

	/**
	 * Each field starts from the saved ViewProp value or a default; the constructor's save
	 * listener writes the fields back.
	 */
	private JPanel _createdcmCfgPanel() {
		JPanel p = new JPanel();
		p.setLayout(new GridLayout(2, 6));
		JLabel l1 = new JLabel("Host      :", JLabel.CENTER);
		hostT = new JTextField(ViewProp.getInstance().getValue("DCM_NODE",
				"localhost"));
		p.add(l1);
		p.add(hostT);

		JLabel l2 = new JLabel("Port      :", JLabel.CENTER);
		portT = new JTextField(ViewProp.getInstance().getValue("DCM_PORT",
				"2354"));
		p.add(l2);
		p.add(portT);

		JLabel l3 = new JLabel("CalledAET :", JLabel.CENTER);
		calledT = new JTextField(ViewProp.getInstance().getValue("DCM_CALLED",
				"SPIRIT_DCM"));
		p.add(l3);
		p.add(calledT);

		JLabel l4 = new JLabel("CallingAET:", JLabel.CENTER);
		callingT = new JTextField(ViewProp.getInstance().getValue(
				"DCM_CALLING", "DCMClient"));
		p.add(l4);
		p.add(callingT);

		JLabel l5 = new JLabel("Timeout:", JLabel.CENTER);
		timeoutT = new JTextField(ViewProp.getInstance().getValue(
				"DCM_TIMEOUT", "20000"));
		p.add(l5);
		p.add(timeoutT);

		// Two empty labels fill the last cells of the 2 by 6 grid.
		p.add(new JLabel());
		p.add(new JLabel());

		return p;
	}

	private JPanel _createTableForLevel(String level) {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		QRTable table = new QRTable(level);
		JScrollPane scroll = new JScrollPane(table);
		p.add(scroll);
		return p;
	}

	/**
	 * Frames the dump with marker lines so that successive datasets can be told apart in the log.
	 */
	private void _dumpDataset(Dataset ds) {
		

			try {
				txtout.write("\n\n ************** Dump Dataset ******************\n ".getBytes());
				ds.dumpDataset(txtout,null);
				txtout.write("************** End Dump Dataset ************** \n\n ".getBytes());
			} catch(Exception ex) {ex.printStackTrace();}
		
				
	}

	/**
	 * Routes root-logger output into the log area. Adding items to the listening combo fires
	 * action events that change the root level, so the final setLevel fixes the starting level at
	 * ERROR.
	 */
	private JComboBox _setLogStream() {
		try {
			WriterAppender appender = new WriterAppender(new PatternLayout(),
					txtout);
			Logger.getRootLogger().addAppender(appender);
		} catch (Exception e) {
		}
		JComboBox logbox = new JComboBox();
		logbox.addActionListener(this);
		logbox.addItem(Level.ALL);
		logbox.addItem(Level.DEBUG);
		logbox.addItem(Level.INFO);
		logbox.addItem(Level.ERROR);
		logbox.addItem(Level.FATAL);
		logbox.addItem(Level.WARN);
		logbox.addItem(Level.OFF);
		logbox.setSelectedItem(Level.ERROR);
		Logger.getRootLogger().setLevel(Level.ERROR);
		return logbox;
	}

	private String[] prContexts = new String[] { "1.2.840.10008.5.1.4.1.2.2.1",
			"1.2.840.10008.5.1.4.1.2.1.1", "1.2.840.10008.5.1.4.1.2.3.1" };

	private Thread scrollThread;

	/**
	 * Item order must match prContexts; index 1 is preselected.
	 */
	private JComboBox _createPrContextBox() {
		JComboBox prContextbox = new JComboBox();
		prContextbox.addItem("StudyRootQueryRetrieveInformationModelFIND");
		prContextbox.addItem("PatientRootQueryRetrieveInformationModelFIND");
		prContextbox
				.addItem("PatientStudyOnlyQueryRetrieveInformationModelFIND");
		prContextbox.setSelectedIndex(1);
		return prContextbox;
	}

	private JPanel _createMainPanel() {
		JPanel mainP = new JPanel();

		secureBox.addActionListener(this);
		mainP.add(secureBox);

		buttonQuery = new JButton("Query");
		buttonQuery.addActionListener(this);
		mainP.add(buttonQuery);

		stopB = new JButton("Stop");
		stopB.addActionListener(this);
		mainP.add(stopB);

		echoB = new JButton("C-Echo");
		echoB.addActionListener(this);
		mainP.add(echoB);

		deletetree = new JButton("Clear Results");
		deletetree.addActionListener(this);
		mainP.add(deletetree);

		logbox = _setLogStream();
		JPanel logP = new JPanel();
		logP.setLayout(new BoxLayout(logP, BoxLayout.X_AXIS));
		logP.add(new JLabel("Log Level: "));
		logP.add(logbox);
		clearLog = new JButton("Clear Log");
		clearLog.addActionListener(this);
		mainP.add(clearLog);

		mainP.add(logP);

		return mainP;
	}

	private JPanel _createCFindPanel() {
		for (int i = 0; i < QRrow.QR_LEVELS.length; i++)
			levelCombo.addItem(QRrow.QR_LEVELS[i]);
		// Preselects the fifth QR level as the level for newly added tags.
		levelCombo.setSelectedIndex(4);
		JPanel qrlevelP = new JPanel();
		qrlevelP.setLayout(new BoxLayout(qrlevelP, BoxLayout.X_AXIS));
		qrlevelP.add(new JLabel("Tag Level: "));
		qrlevelP.add(levelCombo);
		cfindP.add(qrlevelP);
		prContextbox = _createPrContextBox();
		cfindP.add(prContextbox);
		cfindP.add(levelBox);
		return cfindP;
	}

	private JPanel _createTableCfgPanel() {
		JPanel tablecgP = new JPanel();
		tablecgP.setLayout(new BoxLayout(tablecgP, BoxLayout.Y_AXIS));
		JLabel l0 = new JLabel("Search Tag:");
		searcherT = new JTextField("", 20);
		searcherT.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
			}

			// Searches after every released key, so the selection follows the text as it is typed.
			public void keyReleased(KeyEvent e) {
				_searchForTag(searcherT.getText());

			}

			public void keyTyped(KeyEvent e) {
			}

		});

		JPanel tagsP = new JPanel();
		tagsbox = _createTagsCombo();
		tagsP.add(tagsbox);
		JPanel searchP = new JPanel();
		searchP.add(l0);
		searchP.add(searcherT);
		tagsP.add(searchP);
		tablecgP.add(tagsP);

		JPanel cfgTabP = new JPanel();
		buttonSave = new JButton("Save Tags");
		buttonSave.addActionListener(this);
		cfgTabP.add(buttonSave);
		buttonAdd = new JButton("Add Tag to Selected Row");
		buttonAdd.addActionListener(this);
		cfgTabP.add(buttonAdd);
		buttonRemove = new JButton("Delete Selected Row");
		buttonRemove.addActionListener(this);
		cfgTabP.add(buttonRemove);
		tablecgP.add(cfgTabP);
		return tablecgP;
	}

	private void _createAutoScroll() {
		scrollThread = new Thread() {
			volatile boolean inter = false;

			// Any call to hashCode raises the flag that run polls, so the flush in txtout can wake
			// this thread without holding a reference to a flag field.
			public int hashCode() {
				inter = true;
				return super.hashCode();
			}

			public void run() {
				while (true) {
					try {
						// Polls every 100 ms for a flush. After one arrives it waits 500 ms more,
						// so a burst of log output causes a single scroll.
						do {
							sleep(100);
						} while (!inter);
						inter = false;
						sleep(500);
					} catch (InterruptedException ex) {
						return; // the applet is destroyed
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Swing components are touched only on the event thread, so the scroll is
					// queued there.
					SwingUtilities.invokeLater(() -> _autoScroll());
				}

			}

			public void _autoScroll() {
				Dimension dimension = logScroll.getViewport().getViewSize();
				Rectangle rectangle = logScroll.getViewport().getViewRect();
				// i is the largest scroll offset. For example, a 5000-pixel view with 400 visible
				// gives 4600, and a viewport at y 1000 is moved to the end. At or past the end
				// nothing changes.
				int i = dimension.height - rectangle.height;
				if (i > rectangle.y)
					logScroll.getViewport().scrollRectToVisible(
							new Rectangle(0, i + 100, rectangle.width,
									rectangle.height));
			}
		};
		scrollThread.start();
	}

	/**
	 * Builds the tabs in the fixed order 0 C-FIND, 1 worklist, 2 CStore, 3 Dump Dataset, 4 Result
	 * / CMove, 5 Log; _handleActionEvent and _setTab depend on these indices. The controls are
	 * built after the tabs. _setSelectedTable then needs buttonQuery, and the scroll thread needs
	 * logScroll.
	 */
	public DCMQueryPanel() {
		ViewProp.getInstance().addListener(
				new ViewProp.SaveListener() {
					public void doSave() {
						ViewProp.getInstance().setValue("DCM_NODE",
								hostT.getText());
						ViewProp.getInstance().setValue("DCM_PORT",
								portT.getText());
						ViewProp.getInstance().setValue("DCM_CALLED",
								calledT.getText());
						ViewProp.getInstance().setValue("DCM_CALLING",
								callingT.getText());
						ViewProp.getInstance().setValue("DCM_TIMEOUT",
								timeoutT.getText());
					}
				});

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Tabs
		tabpane = new JTabbedPane();
		tabpane.setPreferredSize(new Dimension(800, 800));
		tabpane.addChangeListener(this);

		String[] levels = { QRTableModel.CFIND_LEVEL,
				QRTableModel.WORKLIST_LEVEL };
		for (int i = 0; i < levels.length; i++) {
			JPanel p = _createTableForLevel(levels[i]);
			tabpane.add(p, levels[i]);
		}
		tabpane.add(storeScuPanel, "CStore");
		tabpane.add(editDicomPanel, "Dump Dataset");

		tab = new DatasetTable();
		tree = new QRTree();

		tree.addMouseListener(this);
		tree.addTreeSelectionListener(this);
		JScrollPane scrolli = new JScrollPane(tab);
		JScrollPane scrolli2 = new JScrollPane(tree);

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrolli2,
				scrolli);
		split.setDividerLocation(350);
		tabpane.add(split, "Result / CMove");

		logScroll = new JScrollPane(txt);
		tabpane.add(logScroll, "Log");

		connectCfgP = _createdcmCfgPanel();
		mainP.add(connectCfgP);

		connectP = _createMainPanel();
		mainP.add(connectP);
		mainP.setLayout(new BoxLayout(mainP, BoxLayout.Y_AXIS));
		mainP.add(tabpane);

		// cfgPanel
		mainP.add(_createCFindPanel());
		cfgPanel = _createTableCfgPanel();
		mainP.add(cfgPanel);
		add(mainP);
		
		_setSelectedTable();
		_createAutoScroll();
		
		// Receives the storage-commitment button from StCommit with this panel as its listener;
		// clicks reach the stcB branch of _handleActionEvent.
		stcB = StCommit.setActionListenerToCommitButton(this);
	}

	/**
	 * Reads every public field of Tags by reflection as an int tag and shows it as the tag's
	 * string and its dictionary name. An exception ends the loop, and the items added before it
	 * stay. Those items keep the same index in tagrows.
	 */
	private JComboBox _createTagsCombo() {
		JComboBox box = new JComboBox();
		try {
			TagDictionary tagsdict = DictionaryFactory.getInstance()
					.getDefaultTagDictionary();

			Field[] fl = Tags.class.getFields();
			tagrows = new int[fl.length];
			for (int i = 0; i < fl.length; i++) {
				int tag = fl[i].getInt(null);
				TagDictionary.Entry e = tagsdict.lookup(tag);
				tagrows[i] = tag;
				String value = Tags.toString(e.tag) + " - " + e.name;
				box.addItem(value);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return box;
	}

	/**
	 * Compares, without regard to case, from character 14 of each item, past the leading tag text.
	 * The first match is selected and no match leaves the selection alone. Empty text matches the
	 * first item of at least 14 characters.
	 */
	private void _searchForTag(String name) {
		int cnt = tagsbox.getItemCount();
		name = name.toUpperCase();
		for (int i = 0; i < cnt; i++) {
			String tag = (String) tagsbox.getItemAt(i);
			tag = tag.toUpperCase();
			if (tag.startsWith(name, 14)) {
				tagsbox.setSelectedIndex(i);
				break;
			}
		}
	}




	public void stateChanged(ChangeEvent arg0) {
		
		_setTab();

	}

	/**
	 * Query and Stop are always in opposite states: true allows a new request and false means one
	 * is running.
	 */
	private void _setQueryStopB(boolean mode) {
		buttonQuery.setEnabled(mode);
		stopB.setEnabled(!mode);
	}

	/**
	 * Enables or disables a container and all its descendants, skipping clearLog, deletetree and
	 * logbox so they stay usable on every tab. Null is ignored, which covers panels not yet built
	 * when tab events arrive during construction.
	 */
	private void _enablePanel(Container comp, boolean mode) {
		
		if (comp == null) return;
		if (comp.equals(clearLog) || comp.equals(deletetree)
				|| comp.equals(logbox)) 
			return;
		
		comp.setEnabled(mode);
		int cnt = comp.getComponentCount();
		
		for (int i = 0; i < cnt; i++) {
			Object o = comp.getComponent(i);
			if (o instanceof Container)
				_enablePanel((Container) o, mode);
		}

	}

	// select current Tab
	private void _setTab() {
		int index = tabpane.getSelectedIndex();
		// Tabs 0 to 2 update the Query button label; only tabs 0 and 1 also change the template
		// table.
		if (index < 3)
			_setSelectedTable();

		// Each tab enables only the controls that apply to it. The Result tab keeps Query, Stop
		// and echo usable, but locks the connection fields and the template editors.
		if (index == 0) { // Qr Studies
			_enablePanel(cfindP, true);
			_enablePanel(cfgPanel, true);
			_enablePanel(connectP, true);
			_enablePanel(connectCfgP, true);

		} else if (index == 1) { // Worklist
			_enablePanel(cfindP, false);
			_enablePanel(cfgPanel, true);
			_enablePanel(connectP, true);
			_enablePanel(connectCfgP, true);
		} else if (index == 2) { // CStore
			_enablePanel(cfindP, false);
			_enablePanel(cfgPanel, false);
			_enablePanel(connectP, true);
			_enablePanel(connectCfgP, true);

		} else if (index == 3) { // Dicom Dataset Editor
			_enablePanel(cfindP, false);
			_enablePanel(cfgPanel, false);
			_enablePanel(connectP, false);
			_enablePanel(connectCfgP, false);

		} else if (index == 4) { // Result Table
			_enablePanel(cfindP, false);
			_enablePanel(cfgPanel, false);
			_enablePanel(connectP, true);
			_enablePanel(connectCfgP, false);

		} else if (index == 5) { // Log
			_enablePanel(cfindP, false);
			_enablePanel(cfgPanel, false);
			_enablePanel(connectP, false);
			_enablePanel(connectCfgP, false);
		}

	}

	public void mouseEntered(MouseEvent arg0) {
	}

	public void mouseExited(MouseEvent arg0) {
	}

	public void mousePressed(MouseEvent arg0) {
	}

	public void mouseReleased(MouseEvent arg0) {
	}

}
