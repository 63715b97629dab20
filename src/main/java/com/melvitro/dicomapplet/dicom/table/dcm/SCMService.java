/*
 * Runs a DICOM listener that accepts storage commitment requests and incoming image and other
 * object stores, optionally over TLS. The server, its handler, the acceptor policy and the service
 * registry are built once, when the object is created. startService then sets the port, socket
 * factory, acceptor policy and bindings and starts the server, while stopService stops it and
 * removes the bindings. Key and trust stores are loaded lazily, only when a TLS socket factory is
 * needed, and are reloaded after every start because startService clears them.
 */
package com.melvitro.dicomapplet.dicom.table.dcm;

import com.melvitro.dicomapplet.dicom.table.dcm.service.StoreSCP;
import com.melvitro.dicomapplet.propertie.ViewProp;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ServerSocketFactory;

import org.dcm4che.net.AcceptorPolicy;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceRegistry;
import org.dcm4che.server.DcmHandler;
import org.dcm4che.server.Server;
import org.dcm4che.server.ServerFactory;
import org.dcm4che.util.DcmProtocol;
import org.dcm4che.util.SSLContextAdapter;
import org.dcm4cheri.util.StringUtils;

public class SCMService {
    
    /**
     * The handler dispatches to the classes bound in services, and dcmsrv listens through that
     * handler; the policy given here is replaced on each start.
     */
    private ServerFactory sf = ServerFactory.getInstance();
    private AssociationFactory af = AssociationFactory.getInstance();
    private AcceptorPolicy policy = af.newAcceptorPolicy();
    private DcmServiceRegistry services = af.newDcmServiceRegistry();
    private DcmHandler handler = sf.newDcmHandler(policy, services);
    private Server dcmsrv = sf.newServer(handler);
    
    private SSLContextAdapter ssl = SSLContextAdapter.getInstance();
    private DcmProtocol protocol = DcmProtocol.DICOM;
    
    /**
     * Default locations, overwritten by each startService call before any store is loaded.
     */
    private String keyStoreURL = "resource:identity.p12";
    // The store passwords are settings; without them the stores open with CHANGE_ME.
    private char[] keyStorePassword = ViewProp.getInstance().getValue("DCM_SRV_KEY_PASSWORD", "CHANGE_ME").toCharArray();
    private String trustStoreURL = "resource:cacerts.jks";
    private char[] trustStorePassword = ViewProp.getInstance().getValue("DCM_SRV_TRUST_PASSWORD", "CHANGE_ME").toCharArray();
    /**
     * Null means not loaded yet; initTLSConf loads only the stores that are still null.
     */
    private KeyStore keyStore;
    private KeyStore trustStore;
    
    private DcmServiceBase stCommitService;
    /**
     * One storage handler serves every image and other storage class; setContainer passes the
     * given File on to it.
     */
    private StoreSCP scp = new StoreSCP();
    
    public SCMService( DcmServiceBase stCommitService ){
        this.stCommitService = stCommitService;
    }
    
    
	public void setContainer(File cf){
		this.scp.setContainer(cf);
	}
    
    /**
     * Installs the key and trust material into the shared SSL adapter, which must happen before a
     * TLS server socket factory is created from it.
     */
    private void initTLSConf() throws GeneralSecurityException, IOException{
        if (keyStore == null)
        {
            keyStore = ssl.loadKeyStore(keyStoreURL, keyStorePassword);
            ssl.setKey(keyStore, keyStorePassword);
        }
        if (trustStore == null)
        {
            trustStore = ssl.loadKeyStore(trustStoreURL, trustStorePassword);
            ssl.setTrust(trustStore);
        }
    }
    
    
    private boolean isStarted = false;
    public boolean isRunning(){
        return this.isStarted;
    }
    
    /**
     * The steps run in this order so the socket factory, policy and bindings are all in place
     * before the server begins listening. If start throws, the services stay bound and isRunning
     * stays false.
     */
    public void startService(int port, String calling, String called, String keyStoreURL, String trustStoreURL, boolean useTLS  ) throws Exception{
        // Clearing both stores forces initTLSConf to load from the new URLs rather than keep the
        // stores from an earlier start.
        keyStore = null;
        trustStore = null;
        
        this.keyStoreURL = keyStoreURL;
        this.trustStoreURL = trustStoreURL;
        
        if(useTLS)
            protocol = DcmProtocol.DICOM_TLS;
        else
            protocol = DcmProtocol.DICOM;
        
        dcmsrv.setPort(port);
        dcmsrv.setServerSocketFactory(getServerSocketFactory(protocol.getCipherSuites()));
        
        // calling and called are comma-separated AE title lists; for example, "A,B" becomes the
        // two titles A and B.
        handler.setAcceptorPolicy( this.makeAcceptorPolicy(calling,called) );
        
        this.bindDcmServices();
        
        dcmsrv.start();
        isStarted = true;
    }
    
    /**
     * Services are unbound only after the server has been stopped.
     */
    public void stopService() throws Exception{
        dcmsrv.stop();
        this.unbindDcmServices();
        isStarted = false;
    }
    
    protected void bindDcmServices()
    {
        // Storage Commitment Push Model
        services.bind(DcmQuery.STORAGE_COMMITMENT, stCommitService);
        
        // bind image and other storage services 
        for (int i = 0; i < DcmQuery.IMAGE_CUIDS.length; ++i)
        { services.bind(DcmQuery.IMAGE_CUIDS[i], scp); }
        for (int i = 0; i < DcmQuery.OTHER_CUIDS.length; ++i)
        { services.bind(DcmQuery.OTHER_CUIDS[i], scp); }
    }
    
    protected void unbindDcmServices()
    {
        // Storage Commitment Push Model
        services.unbind( DcmQuery.STORAGE_COMMITMENT );
        
        // unbind image and other storage services 
        for (int i = 0; i < DcmQuery.IMAGE_CUIDS.length; ++i)
        { services.unbind(DcmQuery.IMAGE_CUIDS[i] ); }
        for (int i = 0; i < DcmQuery.OTHER_CUIDS.length; ++i)
        { services.unbind(DcmQuery.OTHER_CUIDS[i]); }
    }
    
    protected AcceptorPolicy makeAcceptorPolicy(String  callingAETs, String calledAETs )
    {
        AcceptorPolicy policy = af.newAcceptorPolicy();
        
        initPresContexts(policy); 
        System.out.println("callingAETs:"+callingAETs+" calledAETs:"+calledAETs);
        
        // A null list is passed on as null rather than split.
        policy.setCallingAETs(callingAETs != null
                ? StringUtils.split(callingAETs, ',')
                        : null);
        policy.setCalledAETs(calledAETs != null
                ? StringUtils.split(calledAETs, ',')
                        : null);
        
        return policy;
    }
    
    // Implicit VR Little Endian only
    protected static final String[] ONLY_DEFAULT_TS = {
        "1.2.840.10008.1.2",
    };
    
    protected void initPresContexts(AcceptorPolicy policy)
    {
        policy.putPresContext(DcmQuery.STORAGE_COMMITMENT,
                ONLY_DEFAULT_TS);
        // Storage commitment also gets role-selection flags false and true, set for its class
        // only.
        policy.putRoleSelection(
                DcmQuery.STORAGE_COMMITMENT, false, true);
        // Image classes accept the compressed and uncompressed syntaxes from getImageTS, while the
        // other classes accept only Implicit VR Little Endian.
        addPresContexts(policy, DcmQuery.IMAGE_CUIDS, this.getImageTS());
        addPresContexts(policy, DcmQuery.OTHER_CUIDS, ONLY_DEFAULT_TS);
    }
    
    /**
     * Builds the fixed list of eleven transfer syntax UIDs offered for image storage classes.
     */
    private String[] getImageTS(){
        ArrayList list = new ArrayList();
        
        list.add("1.2.840.10008.1.2");          // Implicit VR Little Endian
        list.add("1.2.840.10008.1.2.4.50");     // JPEG Baseline
        list.add("1.2.840.10008.1.2.4.51");     // JPEG Extended
        list.add("1.2.840.10008.1.2.4.81");     // JPEG-LS near-lossless
        list.add("1.2.840.10008.1.2.4.91");     // JPEG 2000
        list.add("1.2.840.10008.1.2.4.80");     // JPEG-LS lossless
        list.add("1.2.840.10008.1.2.4.90");     // JPEG 2000 lossless
        list.add("1.2.840.10008.1.2.4.57");     // JPEG lossless
        list.add("1.2.840.10008.1.2.4.70");     // JPEG lossless, first-order prediction
        list.add("1.2.840.10008.1.2.5");        // RLE lossless
        list.add("1.2.840.10008.1.2.1");        // Explicit VR Little Endian
        
        return (String[]) list.toArray(new String[list.size()]);
    }
    
    protected void addPresContexts(AcceptorPolicy policy,
            String[] asuids, String[] tsuids)
    {
        for (int i = 0; i < asuids.length; ++i)
        { policy.putPresContext(asuids[i], tsuids); }
    }
    
    /**
     * Without cipher suites, a plain default factory is returned and no store is touched.
     * Otherwise the stores are loaded first, because the TLS factory depends on them.
     */
    private ServerSocketFactory getServerSocketFactory(String[] cipherSuites) throws Exception {
        if (cipherSuites == null || cipherSuites.length == 0)
          return ServerSocketFactory.getDefault();
        initTLSConf();
        return ssl.getServerSocketFactory(cipherSuites);
      }
    
    
}
