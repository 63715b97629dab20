/*
 * Builds plain or TLS client and server sockets to DICOM peers on top of dcm4che's
 * SSLContextAdapter, through one shared instance. A null or empty cipher-suite list selects the
 * platform's default plain factory. A non-empty list first makes initTLSConf load the key store
 * and trust store into the adapter, then asks the adapter for a factory limited to those suites.
 * Store locations and passwords are static, and each store is loaded only once per instance. So
 * they must be set before the first TLS socket or server factory is requested; later changes are
 * not reloaded.
 */
package com.melvitro.dicomapplet.dicom;

import com.melvitro.dicomapplet.dicom.table.dcm.AEData;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

import org.dcm4che.util.SSLContextAdapter;

public class SocketFac {
   private static int maxConcurrentCodec = 1;
   private static String keyStoreURL =   "resource:identity.p12";
   private static String keyStorePassword = "<KEYSTORE_PASSWORD>";
   private static String trustStoreURL   = "resource:cacerts.jks";
   private static String trustStorePassword = "<TRUSTSTORE_PASSWORD>";
   
   /**
    * Null until initTLSConf loads it or setKeyStore supplies one. Once non-null it is never
    * reloaded, so a later setKeyStoreURL has no effect on this instance.
    */
   private KeyStore keyStore;
   
   private KeyStore trustStore;

   private SSLContextAdapter ssl = SSLContextAdapter.getInstance();
   private int AcTimeout = 5000;
   private int bufferSize = 512;
   private static SocketFac instance = null;
   
   /**
    * Creates the shared instance on first use and returns the same object on every later call.
    */
   public static SocketFac getInstance() {
      if( instance == null )
         instance = new SocketFac();
      return instance;
   }
   
   public SSLContextAdapter getSSLContextAdapter( ) {
      return ssl;
   }
   
   public static void setKeyStoreURL( String url ) {
      keyStoreURL = url;
   }
   
   public static void setTrustStoreURL( String url ) {
      trustStoreURL = url;
   }

   
   public int getAcTimeout() {
      return AcTimeout;
   }

   public int getBufferSize() {
      return bufferSize;
   }

   public void setAcTimeout(int timeout) {
      AcTimeout = timeout;
   }

   public void setBufferSize(int i) {
      bufferSize = i;
   }
   
   
   /**
    * The AE gives its cipher suites as one comma-separated string. Null or empty means a plain TCP
    * socket. Otherwise getSocketFactory splits the string and the TLS factory connects to the same
    * host and port.
    */
   public Socket createSocket( AEData aeData ) throws Exception {
      String cipherSuites = aeData.getCipherSuitesAsString();
      if( cipherSuites == null || cipherSuites.length() == 0 ) {
         System.out.println("SocketFac.createSocket >"+aeData.getHostName()+":"+aeData.getPort() + " cipherSuites >"+cipherSuites);
         return new Socket( aeData.getHostName(), aeData.getPort() );
      }

      System.out.println("SocketFac.createSocket >"+aeData.getHostName()+":"+aeData.getPort() + " cipherSuites >"+cipherSuites);
      return getSocketFactory(cipherSuites).createSocket( aeData.getHostName(), aeData.getPort());
      
   }
   
   /**
    * Takes suites that are already split. Security and I/O errors from loading the stores are
    * wrapped in a plain Exception for the caller.
    */
   public ServerSocketFactory getServerSocketFactory( String []cipherSuites ) throws Exception {
      if( cipherSuites == null || cipherSuites.length == 0 ) {
         return ServerSocketFactory.getDefault();
      }
      try {
         initTLSConf();
         return ssl.getServerSocketFactory(cipherSuites);
      } catch (GeneralSecurityException e) { throw new Exception(e);
      } catch (IOException e) { e.printStackTrace(); throw new Exception(e); }
   }
   
   public SocketFactory getSocketFactory( String cipherSuites ) throws Exception {
      if( cipherSuites == null || cipherSuites.length() == 0 ) {
         return SocketFactory.getDefault();
      }
      // For example, "A,B" gives {"A","B"}. StringTokenizer skips empty tokens, so ",A," gives
      // only {"A"}.
      StringTokenizer stk = new StringTokenizer( cipherSuites, ",");
      String[] retval = new String[stk.countTokens()];
      for( int i=0;i<retval.length;i++) 
         retval[i] = stk.nextToken();
      System.out.println("getSocketFactory with cipherSuites");
      
      try {
         initTLSConf();
         return ssl.getSocketFactory(retval);
      } catch (GeneralSecurityException e) { throw new Exception(e);
      } catch( IOException e ) { throw new Exception(e); }
   }
   
   
   /**
    * Each store is loaded only while its field is null, so repeated socket requests reuse the same
    * key and trust material. The key store is passed to the adapter with the same password used to
    * open it. The trust store becomes the adapter's trust material.
    */
   private void initTLSConf() throws GeneralSecurityException, IOException {
      if( keyStore == null ) {
         keyStore = ssl.loadKeyStore( keyStoreURL, keyStorePassword.toCharArray());
         System.out.println("init keyStore:" + keyStoreURL +" -> "+ keyStore);
         ssl.setKey(keyStore, keyStorePassword.toCharArray());
         // Aliases are printed only as a diagnostic of which entries were loaded.
         Enumeration en = keyStore.aliases();
         while( en.hasMoreElements() ) {
            System.out.println("keyStore alias >" + en.nextElement() );
         }
      }
         
      if( trustStore == null ) {
         trustStore = ssl.loadKeyStore( trustStoreURL, trustStorePassword.toCharArray());
         System.out.println("init trustStore:" + trustStoreURL +" -> "+ trustStore);
         Enumeration en = trustStore.aliases();
         while( en.hasMoreElements() ) {
            System.out.println("trustStore alias >" + en.nextElement() );
         }

         ssl.setTrust(trustStore);
      }
   }
   
   /**
    * Static text summary of the current store settings, one setting per line.
    */
   public static String toStrings() {
      StringBuffer sb = new StringBuffer();
      sb.append("SocketFac------------------------------------\n");
      sb.append("\t\tkeyStoreURL:"+ keyStoreURL +"\n");
      sb.append("\t\tkeyStorePassword:"+ keyStorePassword +"\n");
      sb.append("\t\ttrustStoreURL:"+ trustStoreURL +"\n");
      sb.append("\t\ttrustStorePassword:"+ trustStorePassword +"\n");
      return sb.toString();
      
   }
   
   public static String getKeyStorePassword() {
      return keyStorePassword;
   }

   public static void setKeyStorePassword(String string) {
      keyStorePassword = string;
   }

   public static String getTrustStorePassword() {
      return trustStorePassword;
   }

   public static void setTrustStorePassword(String string) {
      trustStorePassword = string;
   }
   public KeyStore getKeyStore() {
      return keyStore;
   }

   /**
    * A store set here before the first TLS request takes the place of loading one. initTLSConf
    * then skips both the load and the adapter's setKey for that store.
    */
   public void setKeyStore(KeyStore keystore) {
      this.keyStore = keystore;
   }

   public static String getKeyStoreURL() {
      return keyStoreURL;
   }

   public static String getTrustStoreURL() {
      
      return trustStoreURL;
   }

}
