/*
 * Loads a DICOM file picked in an embedded file chooser and shows it in the left pane of a
 * horizontal split. The left pane is either a DatasetTable dump or an ImageBox picture, depending
 * on a checkbox. Both the checkbox and the chooser report to this panel's actionPerformed, which
 * tells them apart by event source and then by action command. The chooser's start directory is
 * read from ViewProp key EDIT_DCM_CONTAINER when the panel is built, and is written back whenever
 * ViewProp fires its save listeners.
 */
package com.melvitro.dicomapplet.dicom.table;

import com.melvitro.dicomapplet.dicom.table.dcm.DataSetReader;
import com.melvitro.dicomapplet.propertie.ViewProp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.dcm4che.data.Dataset;

public class EditDicom extends JPanel implements ActionListener
{
	private DatasetTable		table;
	private JCheckBox			imageBox = new JCheckBox("show Image / Dump Dicom Object");
	private QRFileChooser		fileChooser = new QRFileChooser( new String[] { "dcm" }, "DicomFiles" );
	JScrollPane					scrolli;
	
	public EditDicom()
	{
		// The directory is read only when ViewProp saves, so what gets stored is wherever the user
		// last browsed, not the start directory.
		ViewProp.getInstance().addListener(	new ViewProp.SaveListener()
		{
			public void doSave() {
				String tmp = fileChooser.getCurrentDirectory().getPath();
				System.out.println("EDIT_DCM_CONTAINER:"+tmp);
				ViewProp.getInstance().setValue("EDIT_DCM_CONTAINER", tmp );
			}
		});		
		
		setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
		table = new DatasetTable();
		// Both views share this one scroll pane; actionPerformed swaps its viewport view instead
		// of replacing the split's left component.
		scrolli = new JScrollPane(table);
		
		JPanel p = _createPanel();
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
										  scrolli,
										  p);
		add(split);
	}
	
	private JPanel _createPanel()
	{
		JPanel mainP = new JPanel();
		mainP.setLayout( new BoxLayout( mainP, BoxLayout.Y_AXIS ) );
		
		imageBox.addActionListener(this);
		mainP.add(imageBox);
		
		fileChooser.setMultiSelectionEnabled( true );
		fileChooser.addActionListener(this);
		fileChooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
		
		// The second argument is the fallback used when ViewProp has no stored value for the key.
		String tmp = ViewProp.getInstance().getValue("EDIT_DCM_CONTAINER","c:\\container");
		try
		{
			fileChooser.setCurrentDirectory(new File(tmp));	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		mainP.add(fileChooser);
		return mainP;
	}
	
	private JPanel _createImageBox(File f )
	{
		return new ImageBox( f );
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// The source test comes first because chooser events are recognised only by their command
		// string.
		if(e.getSource() == imageBox)
		{
			if( imageBox.isSelected() )
			{
				// Uses the chooser's current selection, so toggling shows whichever file was last
				// approved or highlighted.
				File f = fileChooser.getSelectedFile();
				JPanel p = _createImageBox(f);			
				scrolli.setViewportView( p );
			}
			else
			{
				scrolli.setViewportView( table );
			}
			return;
		}
		else if( e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION))
		{
			File f = fileChooser.getSelectedFile();
			if( imageBox.isSelected() )
			{
				JPanel p = _createImageBox(f);			
				scrolli.setViewportView( p );
			}
			else
			{
				// Try-with-resources closes the stream even when reading fails; a failure is only
				// printed and the table keeps its previous dataset.
				try( BufferedInputStream in = new BufferedInputStream( new FileInputStream(f) ) )
				{
					DataSetReader dSReader = new DataSetReader();				
					Dataset ds = dSReader.readDataSet(in,-1);
					
					table.setDataset(ds);		
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
}
