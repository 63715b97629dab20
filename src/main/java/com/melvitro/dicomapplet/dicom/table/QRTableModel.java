package com.melvitro.dicomapplet.dicom.table;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.DictionaryFactory;
import org.dcm4che.dict.TagDictionary;
import org.dcm4cheri.util.StringUtils;

/**
 * Query keys for one level, persisted in <user.home>/<level>.properties. Keys are row indices "0",
 * "1", ...; each value is parentIndex,qrLevel,tag,inUse,value.
 */
public class QRTableModel implements TableModel
{
	public static String CFIND_LEVEL = "QueryRetrieve";
	public static String WORKLIST_LEVEL = "Worklist";
	private String level = "";
	private Vector data 	= new Vector();
	private Vector listener = new Vector();

	Properties properties;

	private final TagDictionary tagsdict = DictionaryFactory.getInstance().getDefaultTagDictionary();

	public QRTableModel(String level)
	{
		_setLevel( level );
		_init();
	}

	public String getLevel()
	{
		return level;
	}

	private void _init()
	{
		_initProp();

		// Rows load from key 0 upward and stop at the first missing key, so a gap drops every
		// later row. At most 1000 rows are read.
		for(int i = 0; i< 1000; i++ )
		{
			String key = "" + i;
			String elem = (String) properties.get( key );
			if( elem == null ) break;

			//parentkey,qrLevel,tag,bol_inUse,value
			String[] values = StringUtils.split( elem, ',');

			String parentKey = values[0];

			int qrLevel = 0;
			// save() writes the level as a number. Non-numeric entries are mapped through
			// QRrow.getIndexForQRLevel.
			try
			{
				qrLevel = Integer.parseInt( values[1] );
			}
			catch(Exception ex)
			{
				qrLevel = QRrow.getIndexForQRLevel(values[1]);
			}

			int tag = Integer.parseInt( values[2] );

			Boolean inuse = Boolean.valueOf( values[3] );
			// A missing or blank fifth field loads as null, matching save(), which writes "" for a
			// null value.
			QRrow row = new QRrow( tagsdict, tag, inuse,
							 (values.length == 5 && values[4].trim().length() > 0)
							 ? values[4] : null, qrLevel );

            // The parent is looked up among rows already loaded, so its index must be lower than
            // the child's. _appendSQ keeps this by placing children right after their parent.
            if( parentKey != null && parentKey.trim().length() > 0 )
            {
				int index = Integer.parseInt( parentKey );
				QRrow parent = (QRrow) data.elementAt( index );
				parent.addSQChild(row);
				row.setParent(parent);
				data.add( i , row );
			}
			else
				data.add( i, row );
		}
	}

	/**
	 * Returns the value of the last row carrying the tag, or null if no row has it.
	 */
	public String getValueForTag( int tag )
	{
		String value = null;
		for( Enumeration en = data.elements(); en.hasMoreElements();)
		{
			QRrow row = (QRrow) en.nextElement();
			if( row.getTag() != tag )
				continue;

			value = row.getValue();
		}
		return value;
	}

	/**
	 * Only QRLevel that is lower or equals with <code>qrLevel</code>
	 * (or QRLevel 4) is appended in the resulting Dataset
	 */
	private boolean _containsQRLevel( QRrow row, int qrlevel, boolean fillupQRLevelOnly )
	{
		// A level of -1 selects every row. With fillupQRLevelOnly only rows of exactly that level
		// pass.
		if(qrlevel == -1) return true;

		int rowqrlevel = row.getQRLevelI();

		if(fillupQRLevelOnly)
		{
			return rowqrlevel == qrlevel;
		}

		// Example for qrlevel 2: rows of level 0 to 2 pass, 3 is dropped, and 4 always passes.
		if( rowqrlevel > qrlevel )
		{
			if( rowqrlevel == 4 ) return true;
			return false;
		}
		return true;
	}

	public Dataset getDataset( Dataset ds, int qrlevel, boolean fillupQRLevelOnly )
	{
		for( Enumeration en = data.elements(); en.hasMoreElements();)
		{
			QRrow row = (QRrow) en.nextElement();
			if( !_containsQRLevel( row, qrlevel, fillupQRLevelOnly ) ) continue;
			// Child rows are never written on their own here; only rows without a parent go to
			// fillupDataset.
			if( row.isChild() ) continue;

			row.fillupDataset( ds );
		}
		return ds;
	}

	public void save() throws Exception
	{
		// Rebuilds all entries from the current rows. The parent is stored as its current row
		// index.
		properties = new Properties();
		for( int i = 0; i < data.size(); i++ )
		{
			QRrow row = (QRrow) data.elementAt(i);
			String parentKey = "";
            if( row.isChild() )
            {
				parentKey = "" + data.indexOf( row.getParent() );
			}

            String value = row.getValue();
			int qrLevel = row.getQRLevelI();
            // Example: a child of row 0 at level 2, tag 123, not in use, no value is stored as
            // "0,2,123,false,".
            String v = parentKey+","+qrLevel+","+row.getTag()+","+row.inUse()+","+( value == null ? "" : value );
            properties.put(""+i, v );
		}
		_saveProp();
	}

	private void _saveProp() throws Exception
	{
		try
		{
			if( properties == null )
				throw new Exception("Can't save NULL Propertie !");

			String path = System.getProperty("user.home");
			String fname = path+File.separator+level+".properties";

			File f = new File(fname);
			if(!f.exists()) f.createNewFile();

			FileOutputStream out = new FileOutputStream(fname);
			properties.store(out, level+"-Properties");
			out.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Copies the bundled <level>.properties resource byte by byte to fname as the default
	 * configuration.
	 */
	private void _handleDefaultProp(String fname)
	{
		try
		{
			String name = level+".properties";
			InputStream in = QRTableModel.class.getResourceAsStream( name );
			System.out.println("load ile:"+name+" in:"+in);

			FileOutputStream out = new FileOutputStream(fname);
			int i =0;
			while((i=in.read()) != -1 )
				out.write(i);

			out.close();
			in.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void _initProp()
	{
		try
		{
			// Loads only once per model.
			if( properties != null )
				return;
			properties = new Properties();
			String path = System.getProperty("user.home");
			String fname = path+File.separator+level+".properties";
			File f = new File(fname);
			System.out.println("Loading prop:"+fname+" size:"+f.length() +" exists:"+f.exists());
			// A file shorter than 10 bytes counts as missing and is overwritten with the defaults.
			if(!f.exists() || f.length() < 10 )
			{
				_handleDefaultProp( fname );
			}
			FileInputStream in = new FileInputStream(fname);
			properties.load(in);
			in.close();
		}
		catch(Exception ex)
		{
			// On failure the properties stay empty or partial, so _init loads only up to the first
			// missing key.
			System.out.println( ex.getMessage() );
		}
	}

	private void _setLevel(String level)
	{
		this.level = level;
	}

	/** Adds a TableModelListener to the model.
	 Implements
	 In:
	 tableListener TableModelListener--- to add as listener
	 Out:
	 */
	public void addTableModelListener( TableModelListener tableListener )
	{
		// A listener added twice is kept once.
		if( listener.contains( tableListener ) )
		{
			return;
		}
		listener.add( tableListener );
	}

	/** Returns the most specific superclass for all the cell values in the column.
	 Implements
	 In:
	 column int
	 Out:
	 Class
	 */
	public Class getColumnClass( int columnIndex )
	{
		return QRrow.getColumnClass(columnIndex);
	}

	/** Returns the number of columns in the model.
	 Implements
	 In:
	 void
	 Out:
	 int--- the number of columns in the model
	 */
	public int getColumnCount()
	{
		return QRrow.getColumnCount();
	}

	/** Returns the name of the column at columnIndex.
	 Implements
	 In:
	 column int
	 Out:
	 String-- the name of the column
	 */
	public String getColumnName(int columnIndex)
	{
		return QRrow.getName(columnIndex);
	}

	public int getColumnWidth(int col)
	{
		return QRrow.getColumnWidth( col );
	}

	/** Returns the number of rows in the model.
	 Implements
	 In:
	 void
	 Out:
	 int--the number of rows in the model
	 */
	public int getRowCount()
	{
		return data.size();
	}

	/** Returns the value for the cell at columnIndex and rowIndex.
	 Implements
	 In:
	 rowIndex int, columnIndex int
	 Out:
	 Object--the value Object at the specified cell
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		QRrow row = (QRrow) data.get(rowIndex);
		return row.getValue( columnIndex );
	}

	/** Returns true if the cell at rowIndex and columnIndex is editable.
	 Implements
	 In:
	 rowIndex int, columnIndex int
	 Out:
	 boolean-- true if cell editable
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		QRrow row = (QRrow) data.get(rowIndex);
		return row.isEditable(columnIndex);
	}
	/** Removes a TableModelListener to the model.
	 Implements
	 In:
	 TableModelListener--- to remove
	 Out:
	 */
	public void removeTableModelListener(TableModelListener tableListener)
	{
		listener.remove( tableListener );
	}

	/** Sets the value in the cell at columnIndex and rowIndex to the given value.
	 Implements
	 In:
	 Object value, rowIndex int, columnIndex int
	 Out:
	 */
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		QRrow row = (QRrow) data.get(rowIndex);
		// Fires no change event.
		row.setValue( value, columnIndex );
	}

	/**
	 * Remove row. A sequence item's row leaves its sequence; a sequence row takes its item rows along.
	 */
	public void removeRow( int row )
	{
		QRrow removed = (QRrow) data.remove(row);
		_changed( row, TableModelEvent.DELETE );
		if( removed.isChild() )
			removed.getParent().removeSQChild( removed );
		for( int i = data.size() - 1; i >= 0; i-- )
			if( ((QRrow) data.get(i)).getParent() == removed )
				removeRow( i );
	}

	public void addRow( int tag, int selectedRow, int qrLevel )
	{
		// New rows start not in use and without a value.
		QRrow row = new QRrow( tagsdict, tag, new Boolean(false), null, qrLevel );
        if( !_appendSQ(row, selectedRow) )
		{
			if( selectedRow != -1 )
				data.add( selectedRow+1, row );
			else
				data.add( row );
		}
		_changed( data.indexOf(row), TableModelEvent.INSERT );
	}

	/**
	 * Applies only when the selected row is a sequence. Each new child goes directly after its
	 * parent, so the newest child comes first. Returns false to let addRow insert normally.
	 */
	private boolean _appendSQ( QRrow child, int selectedRow )
	{
		if( selectedRow < 0 )
			return false;

		QRrow row = (QRrow) data.get( selectedRow );
		if( !row.isSQ() )
			return false;

        row.addSQChild(child);
        child.setParent(row);

		int index = data.indexOf(row);
		data.add(index+1,child);

		return true;
	}

	private void _changed( int row, int type )
	{
		for( Enumeration en = listener.elements(); en.hasMoreElements();)
		{
			TableModelListener list = (TableModelListener) en.nextElement();

			// Single-row event for all columns.
			TableModelEvent ev = new TableModelEvent( this,
													  row,
													  row,
													  TableModelEvent.ALL_COLUMNS,
													  type );
			list.tableChanged( ev );
		}
	}
}
