package com.melvitro.dicomapplet.dicom.table.dcm;

import java.util.StringTokenizer;

/**
 *  This is a representation of an DICOM AE to connect
 */
public class AEData {

  private final String hostname;
  private final int port;
  private final String cipherSuitesStr;
  private final String[] cipherSuites;
  private final String aet;
  
  
  /**
   * All fields are assigned before cipherSuitesToArray runs, because it reads cipherSuitesStr.
   */
  public AEData(String aet, String hostname, int port, String cipherSuitesStr){
    this.hostname = hostname;
    this.port = port;
    this.cipherSuitesStr = cipherSuitesStr;
    this.aet = aet;
    
    //parse the given string into an array
    this.cipherSuites = this.cipherSuitesToArray();
    System.out.println("new AEData with --aet-hostname-port-cipherSuitesStr ------------");
    System.out.println("\t\tCallingAet   = "+aet);
    System.out.println("\t\tHostname     = "+hostname);
    System.out.println("\t\tPort\t     = >"+port);
    System.out.println("\t\tcipherSuitesStr = "+cipherSuitesStr);
  }
  
  
  public String toString(){
      StringBuffer sb = new StringBuffer();
      
      sb.append("\n\t\t\t\t\t[callingAet = "+this.aet+"]");
      sb.append("\n\t\t\t\t\t[hostname = "+hostname+"]");
      sb.append("\n\t\t\t\t\t[port = "+port+"]");
      sb.append("\n\t\t\t\t\t[cipherSuites = "+this.cipherSuites+"]");
      
      return sb.toString();
  }
  
  
  
  /**
   *  Gets the hostname attribute of the AEData object
   *
   *@return    The hostname value
   */
  public String getHostName() {
    return hostname;
  }


  /**
   *  Gets the port attribute of the AEData object
   *
   *@return    The port value
   */
  public int getPort() {
    return port;
  }

  
  
  /**
   * if available than convert to
   * string array
   */
  private String[] cipherSuitesToArray(){
      // Null or empty input means no TLS.
      if(this.cipherSuitesStr == null || this.cipherSuitesStr.length() == 0)
          return null;
      
      // Suites may be separated by spaces and/or commas, e.g. "A, B" gives {"A", "B"}. A string of
      // separators only gives an empty array.
      StringTokenizer stk = new StringTokenizer(this.cipherSuitesStr," ,");
      String[] retval = new String[stk.countTokens()];
      
      for(int i=0;i<retval.length;i++)
          retval[i] = stk.nextToken();
      
      
      return retval;
  }
  
  
  /**
   * returns the cipher suites as string
   * @return
   */
  public String getCipherSuitesAsString(){
      // Returns the string exactly as given, possibly null.
      return this.cipherSuitesStr;
  }
  
  /**
   *  Returns true if should be accesed via Secure Transport Layer
   */
  public boolean isTLS() {
    // TLS is used only when at least one cipher suite was parsed.
    return (cipherSuites == null || cipherSuites.length == 0) ? false : true;
  }
  

  /**
   * returns the callingAet
   * @return
   */
  public String getAet(){
      return this.aet;
  }
  
  
  private String stringAtoString(String[] args){
      if(args == null)
          return "null";
      
      String s = "";
      for(int i=0;i< args.length;i++){
          s+=args[i]+",";
      }
      
      return s;
  }
  
  public String[] getCipherSuites(){
      return this.cipherSuites;
  }
}
