/*
 * Holds one storage commitment entry taken from a DICOM dataset: eight identifying strings plus a
 * state that starts unset and can be marked failed or succeeded. Columns are addressed by their
 * index in labels, where index 0 is the state and index n reads data[n-1], so getIndexFor,
 * getValue and setValue share one numbering. Two entries are equal when their SOP instance UIDs
 * match.
 */
package com.melvitro.dicomapplet.dicom.table;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

/**
 * the Storage Commitment Data to store.
 */
public class SCMData {

  //the format of all entries is as follow :
  public static String[] labels = {
      "State",
      "SopUID",
      "SopClass",
      "Date",
      "Time",
      "Mod",
      "Name",
      "StUID",
      "SerUID"
      };
  
  /**
   * Slot n-1 holds the column whose label index is n; the constructor fills slots 0 to 7.
   */
  private String[] data = new String[labels.length];
  /**
   * Returns the column index for an exact, case-sensitive label match, or -1 when none matches; a
   * null name throws.
   */
  public static int getIndexFor(String name){
      for (int i = 0; i < labels.length; i++) {
        if(name.equals(labels[i])) return i;
      }
      return -1;
  }
  
  /**
   * 0 means no result yet, 1 failed and 2 success; the last setter called wins.
   */
  private int stat = 0;
  public void setFailed(){ stat = 1; }
  public void setSuccess(){ stat = 2; }
  public boolean isFailed(){ return stat == 1; }
  public boolean isSuccess(){ return stat == 2; }
  
  
  /**
   * parse the dataset and fill up the data array
   * @param ds
   */
  public SCMData(Dataset ds){
      String sopuid = ds.getString(Tags.SOPInstanceUID);
      String sopclass = ds.getString(Tags.SOPClassUID);
      
      String stdate = ds.getString(Tags.StudyDate);
      String sttime = ds.getString(Tags.StudyTime);
      String mod = ds.getString(Tags.Modality);
      String name = ds.getString(Tags.PatientName);
      String stuid = ds.getString(Tags.StudyInstanceUID);
      String seruid = ds.getString(Tags.SeriesInstanceUID);
      
      // Null values are stored as empty strings, so the eight columns read back here never return
      // null.
      this._setValues( sopuid,
     		 sopclass,
     		 stdate,
     		 sttime,
     		 mod,
     		 name,
     		 stuid,
     		 seruid );
  }
  
  private void _setValues( 
          String sopuid,
          String sopclass,
          String stdate,
          String sttime,
          String mod,
          String name,
          String stuid,
          String seruid ) {
	  
      data[0] = (sopuid == null)?"":sopuid;
      data[1] = (sopclass == null)?"":sopclass;
      
      data[2] = (stdate==null)?"":stdate;
      data[3] = (sttime==null)?"":sttime;
      data[4] = (mod==null)?"":mod;
      data[5] = (name==null)?"":name;
      data[6] = (stuid==null)?"":stuid;
      data[7] = (seruid==null)?"":seruid;
  }
  
  /**
   * overwrites a specific entry
   * @param NameIndex
   * @param value
   */
  public void setValue(int NameIndex, String value){
      // NameIndex uses the label numbering, so it must be at least 1: the state column has no
      // slot, and index 0 would reach data[-1].
      this.data[NameIndex-1] = ((value == null)?"":value);
  }
  
  private String _getStat(){
      String txt = "";
      if(isFailed())
          txt = "Failed";
      else if(isSuccess())
          txt = "Success";
      return txt;
  }
  
  public String getValue(int NameIndex){
      // Index 0 yields "Failed", "Success" or an empty string, depending on stat.
      if(NameIndex == 0)//that is the stat variable which is special
          return _getStat();
      else
          return this.data[NameIndex-1];
  }
  
  
  /**
   * simply compares the sopinstanceuid
   */
  public boolean equals(Object obj) {
    // Column 1 is the SOP instance UID; a String argument is taken as a UID, so an entry can be
    // compared with a bare UID.
    if(obj instanceof SCMData){
         SCMData dat = (SCMData)obj;
         String sopi = dat.getValue(1);
         return sopi.equals(this.getValue(1));
           
     } else if(obj instanceof String) {
         String sopi = (String)obj;
         return sopi.equals(this.getValue(1));
     }
     return false;
  }
}
