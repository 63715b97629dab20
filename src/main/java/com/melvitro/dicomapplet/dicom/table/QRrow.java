package com.melvitro.dicomapplet.dicom.table;

import java.util.Enumeration;
import java.util.Vector;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.dict.TagDictionary;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;

/**
 *  This is the base class or the base datastructure for one row in
 *  the Query Table.
 */
public class QRrow {
  
  //keep name and vr of table as well.
  private TagDictionary.Entry e;
  private Object value = null;
  private Boolean inUse = new Boolean(false);

  private QRrow parent = null;

  /**
   *  the available qr level 
   */
  public static String[] QR_LEVELS = {
      "PATIENT",
      "STUDY",
      "SERIES",
      "IMAGE",
      ""
      };
  
    /**
     *  the available qr_ids for the Tags in tags
     */
    public static int[] QR_ID_TAGS = {
        Tags.PatientID,
        Tags.StudyInstanceUID,
        Tags.SeriesInstanceUID,
        Tags.SOPInstanceUID
    };
  

  /**
   * The constructor always overwrites this default.
   */
  private int qrLevel = QR_LEVELS.length;
  private Vector childs = new Vector();
  /**
   *  Constructor for the QRrow object
   *
   *@param  tagdict  is the actual dictionary
   *@param  tag    is the tag which is referenced for in the network
   *      
   */
  public QRrow(TagDictionary tagdict, int tag, Boolean inuse, Object v, int qrLevel ) {
    this.e = tagdict.lookup(tag);
    this.value = v;
    this.inUse = inuse;
    this.qrLevel = qrLevel;
  }
  
  /**
   * will return the QR_LEVELS index for the given specified string
   * 
   * if not found than return the last index of the static array
   * 
   * @param level
   * @return index in QR_LEVELS array
   */
  public static int getIndexForQRLevel( String level ){
      // The match ignores case and a null level matches nothing. Example: "study" gives 1, while
      // "FOO" or null give 4, the empty level.
      for (int i = 0; i < QR_LEVELS.length; i++) {
        if(QR_LEVELS[i].equalsIgnoreCase(level)){
            return i; 
        }
      }
      return QR_LEVELS.length - 1;
  }
  
  /**
   *  Adds a sequence element as child to the current row
   *
   *@param  child  the child to be added
   */
  public void addSQChild(QRrow child){
    // The child's parent link is not set here; callers must also call setParent on the child.
    childs.add(child);
  }
  /**
   *  Removes a sequence element child from the current row
   *
   *@param  child  the child to be removed
   */
  public void removeSQChild(QRrow child){
    childs.remove(child);
  }
  /**
   *  Sets the parent attribute of the QRrow object
   *
   *@param  row  the parent
   */
  public void setParent(QRrow row){
    parent = row;
  }

  /**
   *  Gets the parent attribute of the QRrow object
   */
  public QRrow getParent(){
    return parent;
  }

  /**
   *  Returns true if this row has sequence children
   */
  public boolean isParent(){
    // True only after addSQChild; setParent on another row does not change this.
    return (childs.size() > 0) ? true : false;
  }

  /**
   *  Returns true if this row has a parent row
   */
  public boolean isChild(){
    return (parent != null) ? true : false;
  }

  /**
   * 
   * @return true if the VR of this row is SQ
   */
  public boolean isSQ(){
    return VRs.valueOf(e.vr) == VRs.SQ ;
  }
  
  /**
   *  Returns the class of the given column
   *
   *@param  col  the column index
   */
  public static Class getColumnClass(int col){
    // Column 0 holds the "Use" checkbox as a Boolean; every other column is text.
    if(col == 0)
      return Boolean.class;
    else
      return String.class;
  }

  
  
  /**
   *  Returns the use flag as string
   */
  public String inUse(){
    return inUse.toString();
  }

  
  /**
   *  Gets the Tag integer for this row
   */
  public int getTag(){
    return e.tag;
  }
  /**
   *  Gets the Value of this table.
   */
  public String getValue(){
    // The stored value must be a String or null; any other type makes this cast throw.
    return (String)value;
  }
  
  /**
   *  Sets the Value for this table.
   *   | 0 | 1 | 2 | 3 | 4 | 5 |
   *  Use | Tag | Level | Name | VR | Value |
   *  
   *@param v the value which to store.
   * @param col the column in which the value will be stored
   */
  public void setValue(Object v, int col){
    
    // Only columns 0, 2 and 5 are written; calls for the read-only columns 1, 3 and 4 are ignored.
    if(col == 5 )
      value = v;
    
    
    // An unknown level string maps to the trailing empty level rather than failing.
    if(col == 2)
        qrLevel = getIndexForQRLevel((String)v);
    else if( col == 0)
    	inUse = (Boolean)v;
    
  }
  
  /**
   * simple recursive counter for creating the child signs
   * 
   * @param row
   * @param cnt
   */
  private int _countParents(QRrow row,int cnt){
	    // Counts the ancestors of row, so a row nested two sequences deep returns 2.
	    if (row.getParent() != null) {
	        cnt++;
	        cnt = _countParents(row.getParent(),cnt);
	    } else
	      return cnt;
	    return cnt;
  }
  
  /**
   * creates a special signature for the child sequence elements
   * 
   * @param cnt
   * @return
   */
  private String _createChildSign(int cnt){ 
      StringBuffer sb = new StringBuffer();
      // Two markers per level, so a depth of 2 gives ">>>>".
      for(int i=0;i<cnt;i++) 
      	sb.append(">>");
      return sb.toString();
  }
  
  /**
   * 
   * @return the QRLEVEL string representation
   */
  public String getQRLevelS(){
      return QR_LEVELS[this.qrLevel]; 
  }
    
  
  /** 
   * 
   * @return the QRLEVEL int representation
   */
  public int getQRLevelI(){
      return qrLevel; 
  }
  
  
  /**
   * mainmethod for delivering column informations
   * 
   * @param col
   * @return the value shown in the given column
   */
  public Object getValue(int col){
    if(col == 0)
      return inUse;
    else if(col == 1){
       
      
       // Child rows get their nesting depth as a marker before the tag, e.g. ">> " for a direct
       // sequence child.
       if(parent != null){
           int cnt = _countParents(this,0);
         return _createChildSign(cnt)+" "+Tags.toString(e.tag);
       }else{
         return Tags.toString(e.tag);
       }
     }else if(col == 2)
        return QR_LEVELS[qrLevel];
     else if(col == 3)
     	return e.name;
     else if(col == 4)
     	return e.vr;
     else if(col == 5)
     	return value; 
     // Column indices outside 0..5 get "NONE" instead of an exception.
     return "NONE";
    
  }

  /**
   * 
   * @return the number of columns
   */
  public static int getColumnCount(){
    return 6;
  }

  /**
   * 
   * @param col
   * @return the width of the given column
   */
  public static int getColumnWidth(int col){
    if(col == 0)
      return 50;
    else if(col == 1)
      return 150;
    else if(col == 2)
    	return 80;
    else if(col == 3)
       return 250;
    else if(col == 4)
        return 50;
    else if(col == 5)
        return 250;
    // Fallback width for column indices outside 0..5.
    return 10;
  }

  /**
   * 
   * @param col
   * @return the name of the given column
   */
  public static String getName(int col){
    if(col == 0)
      return "Use";
    else if(col == 1)
    	return "Tag";
    else if(col == 2)
    	return "Level";
    else if(col == 3)
        return "Name";
    else if(col == 4)
        return "VR";
    else if(col == 5)
        return "Value";
    return "NONE";
  }

  /**
   * 
   * @param col
   * @return true if the given column of this row can be edited
   */
  public boolean isEditable(int col){
    // The Use flag and the Level can always be edited. The Value of a sequence row cannot, because
    // its content comes from its child rows.
    if(col == 0)
      return true;
    else if(col == 2)
        return true;
    else if(col == 5 && !isSQ())
      return true;
    return false;
  }
  
  /**
   * Using recursion to fill up all datasets.
   *  
   * @param ds
   */
  private void _fillupChilds( Dataset ds ){
    // Recursion ends at rows without sequence children.
    if(childs.size() == 0){
      return;
    }
    
    Enumeration en = childs.elements();
    // Children are written in the order they were added.
    while(en.hasMoreElements()){
      QRrow row = (QRrow)en.nextElement();
      row.fillupDataset(ds);
    }
    
  }
  
  
  /**
   *  Using the value to fillup a dataset
   *
   * @param ds where the values be put in 
   * @return ds
   */
  public Dataset fillupDataset( Dataset ds ){
    // A null use flag would fail when unboxed here. Unselected rows are skipped along with their
    // whole subtree.
    if(!inUse)//ignore non selected
    	return ds;
    
    DcmElement dcmel = null;
    String value = getValue();
    if( value == null ){
        // With no value, an empty element is written using the dictionary VR.
        dcmel = ds.putXX(e.tag,VRs.valueOf(e.vr));
    } else {
        dcmel = ds.putXX(e.tag,value);
    }
    
    if(!isSQ()) //only if it is a sequence element
    	return ds;
    
    // All children are written into one new item of the sequence; each child again applies its own
    // use flag.
    Dataset seqds = dcmel.addNewItem();
    _fillupChilds( seqds );
    
    return ds;
  }
  
}
