/*
 * Shows a QRTableModel for one level name in a JTable whose column widths come from the model. Row
 * edits, saving and dataset building are passed to the model. addRow places the new row relative
 * to the current selection.
 */
package com.melvitro.dicomapplet.dicom.table;

import javax.swing.JTable;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;

public class QRTable extends JTable
{
	private static final DcmObjectFactory dcmOfact = DcmObjectFactory.getInstance();
	private QRTableModel model;

	public QRTable( String level )
	{
		super();
		setModel( model = new QRTableModel( level ) );
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

	    // Columns are looked up by header name, which works because the auto-created columns use
	    // the model's names as identifiers.
	    for(int i = 0; i< model.getColumnCount(); i++ )
	    {
			String name = model.getColumnName(i);
			int w = model.getColumnWidth(i);
			getColumn(name).setPreferredWidth(w);
			getColumn(name).setMinWidth(w);
		}
	}

	public void save() throws Exception
	{
		model.save();
	}

	public void removeRow( int row )
	{
		model.removeRow(row);
	}

	public void addRow( int tag, int qrLevel )
	{
		// With no selection getSelectedRow is -1 and the model appends at the end; otherwise it
		// inserts after the selected row, or as an item if that row is a sequence.
		model.addRow(tag,getSelectedRow(), qrLevel);
	}

	public String getLevel()
	{
		return model.getLevel();
	}

	public Dataset getDataset( Dataset ds, int qrlevel, boolean fillupQRLevelOnly)
	{
		// Passing null builds a new dataset; passing one merges the table's rows into it.
		if( ds == null )
			ds = dcmOfact.newDataset();

		model.getDataset( ds, qrlevel, fillupQRLevelOnly );
		return ds;
	}

}
