/*
 * JTable that shows a dcm4che Dataset with one row per element, in Tag, Name, VR and Value
 * columns. The model flattens the dataset once, at construction. Sequence items are walked
 * recursively, so nested elements follow their sequence; each item gets a label row, and nested
 * names carry one ">>" per level. setDataset installs a new model, while removeAllRow empties the
 * current one and notifies its listeners.
 */
package com.melvitro.dicomapplet.dicom.table;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.dict.DictionaryFactory;
import org.dcm4che.dict.TagDictionary;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;
import org.dcm4cheri.dict.DictionaryFactoryImpl;

public class DatasetTable extends JTable {
   
   DictionaryFactoryImpl dictfac = new DictionaryFactoryImpl();
   /**
    * This dictionary supplies the names in the Name column.
    */
   TagDictionary tagdict = dictfac.getDefaultTagDictionary();

   private DatasetTableModel model;
 
   public void setDataset( Dataset ds ) {
      setModel(model = new DatasetTableModel( ds ));
   }
   
   public void removeAllRow() {
      if( model != null )
         model.removeDataset();
      repaint();
   }

    class DatasetTableModel implements TableModel {

   private TagDictionary tagsdict = DictionaryFactory.getInstance().getDefaultTagDictionary();
   private Vector listener = new Vector();

   private Vector dataV = new Vector();
   private Dataset ds = null;
   
   private class myData {
      public DcmElement key;
      public String childLabel = "";
      /**
       * A level below zero marks an item label row, shown as "Item-" plus pos. Otherwise the label
       * is ">>" repeated level times, so level 2 gives ">>>>".
       */
      public myData( DcmElement key, int level, int pos ) {
         this.key = key;
         if( level < 0 )
            childLabel = "Item-"+pos;
         else
            for( int i=0;i<level;i++)
               childLabel = childLabel.concat(">>");
      }
      public String getLabel() {
         return childLabel;
      }
   }
   
	public DatasetTableModel( Dataset ds ) {
    	this.ds = ds;
      _initDS(ds,0);
    }

    /**
     * Rows come out depth first. For a sequence with two items, the rows are: the sequence,
     * Item-0, that item's elements at level+1, Item-1, then its elements.
     */
    private void _initDS( Dataset ds, int level ) {
      for( Iterator it = ds.iterator(); it.hasNext(); ) {
         DcmElement key = (DcmElement)it.next();
         
         this.dataV.addElement( new myData( key, level,0 ));

         if( key.vr() != VRs.SQ ) continue;
         for( int i=0;i<key.vm();i++ ){

            Dataset keyItem = key.getItem(i);
            this.dataV.addElement(new myData(null,-1,i));
            
            // A null item still gets its label row but no child rows.
            if( keyItem != null )
               _initDS( keyItem, level+1 );
         }
      }
    }
    
    public Dataset getDataset() {
       return ds;
    }
   public void addTableModelListener(TableModelListener listener) {
        if(this.listener.contains(listener)) return;
        this.listener.add(listener);
    }
    public Class getColumnClass(int col) { return String.class; }
    public int getColumnCount() { return 4;}
    public String getColumnName(int col) {
       if( col == 0 ) return "Tag";
       if( col == 1 ) return "Name";
       if( col == 2 ) return "VR";
       if( col == 3 ) return "Value";
       
       return "NONE";
    }
   
   /**
    * Clears the rows, then sends one whole-table change event to each registered listener.
    */
   public void removeDataset() {
      ds = null;
      dataV.removeAllElements();
      for( int i = 0; i < listener.size(); i++ )
         ((TableModelListener)listener.elementAt(i)).tableChanged( new TableModelEvent(this) );
   }
   
   public int getColumnWidth(int col) {      
      // Widths come from QRrow with the column index offset by one.
      return QRrow.getColumnWidth(col+1);
   }
   
    public int getRowCount() {
       return this.dataV.size();
    }
    public Object getValueAt(int row, int col) {
      try {
         myData d = (myData)this.dataV.elementAt(row);
         DcmElement key = d.key;
         // A null key marks an item label row. Only the Name column shows text for it.
         if( key == null ) {
            if( col == 1 ) return d.getLabel();
            return "";
         }
         
         if( col == 0 ) return Tags.toString(key.tag());
         // The Name column prefixes the nesting marks to the dictionary name of the tag, if it has one.
         if( col == 1 ) {
            TagDictionary.Entry entry = tagdict.lookup(key.tag());
            return d.getLabel() +( entry == null ? "" : entry.name );
         }
         if( col == 2 ) return VRs.toString(key.vr());
         // Sequences show no value of their own; their items appear in the rows that follow.
         if( col == 3) return (key.vr() == VRs.SQ ) ? "" : key.getString(null);
         
         return "";
      } catch (Exception ex) {
         System.out.println("Warning: Can't get Value ("+row+"/"+col+") "+ex.getMessage());
         return "";
      }
    }
    public boolean isCellEditable(int row, int col) { return (col == 3); }
    public void removeTableModelListener(TableModelListener listener) {
        this.listener.remove(listener);
    }
    public void setValueAt(Object value, int row, int col) {}
   }

}
