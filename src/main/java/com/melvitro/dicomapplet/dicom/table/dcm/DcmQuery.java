package com.melvitro.dicomapplet.dicom.table.dcm;

import com.melvitro.dicomapplet.dicom.SocketFac;
import com.melvitro.dicomapplet.dicom.table.DCMResultListener;
import com.melvitro.dicomapplet.dicom.table.SCMData;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.FileMetaInfo;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.Association;
import org.dcm4che.net.Dimse;

/**
 * DICOM SCU for one association with the node of the connection fields: the add...PresContext
 * calls say what it proposes, connect opens it, and Query, echo or sendFile use it.
 */
public class DcmQuery {

   private static Logger log = Logger.getLogger(DcmQuery.class);

   /** Image storage SOP classes. */
   public static final String[] IMAGE_CUIDS = {
      "1.2.840.10008.5.1.4.1.1.1",        // CR
      "1.2.840.10008.5.1.4.1.1.1.1",      // DX for presentation
      "1.2.840.10008.5.1.4.1.1.1.1.1",    // DX for processing
      "1.2.840.10008.5.1.4.1.1.1.2",      // MG for presentation
      "1.2.840.10008.5.1.4.1.1.1.2.1",    // MG for processing
      "1.2.840.10008.5.1.4.1.1.1.3",      // intra-oral for presentation
      "1.2.840.10008.5.1.4.1.1.2",        // CT
      "1.2.840.10008.5.1.4.1.1.2.1",      // enhanced CT
      "1.2.840.10008.5.1.4.1.1.3.1",      // US multi-frame
      "1.2.840.10008.5.1.4.1.1.4",        // MR
      "1.2.840.10008.5.1.4.1.1.4.1",      // enhanced MR
      "1.2.840.10008.5.1.4.1.1.6.1",      // US
      "1.2.840.10008.5.1.4.1.1.7",        // secondary capture
      "1.2.840.10008.5.1.4.1.1.7.1",      // multi-frame single bit SC
      "1.2.840.10008.5.1.4.1.1.7.2",      // multi-frame grayscale byte SC
      "1.2.840.10008.5.1.4.1.1.7.3",      // multi-frame grayscale word SC
      "1.2.840.10008.5.1.4.1.1.7.4",      // multi-frame true color SC
      "1.2.840.10008.5.1.4.1.1.12.1",     // X-ray angiographic
      "1.2.840.10008.5.1.4.1.1.12.2",     // X-ray radiofluoroscopic
      "1.2.840.10008.5.1.4.1.1.20",       // NM
      "1.2.840.10008.5.1.4.1.1.77.1.1",   // VL endoscopic
      "1.2.840.10008.5.1.4.1.1.77.1.2",   // VL microscopic
      "1.2.840.10008.5.1.4.1.1.77.1.4",   // VL photographic
      "1.2.840.10008.5.1.4.1.1.128",      // PET
      "1.2.840.10008.5.1.4.1.1.481.1"     // RT image
   };

   /** Other storage SOP classes. */
   public static final String[] OTHER_CUIDS = {
      "1.2.840.10008.5.1.4.1.1.9.1.1",    // 12-lead ECG
      "1.2.840.10008.5.1.4.1.1.9.1.2",    // general ECG
      "1.2.840.10008.5.1.4.1.1.11.1",     // grayscale softcopy presentation state
      "1.2.840.10008.5.1.4.1.1.66",       // raw data
      "1.2.840.10008.5.1.4.1.1.88.11",    // basic text SR
      "1.2.840.10008.5.1.4.1.1.88.22",    // enhanced SR
      "1.2.840.10008.5.1.4.1.1.88.33",    // comprehensive SR
      "1.2.840.10008.5.1.4.1.1.88.59",    // key object selection
      "1.2.840.10008.5.1.4.1.1.104.1",    // encapsulated PDF
      "1.2.840.10008.5.1.4.1.1.481.2",    // RT dose
      "1.2.840.10008.5.1.4.1.1.481.3",    // RT structure set
      "1.2.840.10008.5.1.4.1.1.481.5"     // RT plan
   };

   private static final String[] NATIVE_TS = { "1.2.840.10008.1.2.1", "1.2.840.10008.1.2" };
   private static final String VERIFICATION = "1.2.840.10008.1.1";
   public static final String STORAGE_COMMITMENT = "1.2.840.10008.1.20.1";
   private static final String STORAGE_COMMITMENT_INSTANCE = "1.2.840.10008.1.20.1.1";
   private static final String WORKLIST_FIND = "1.2.840.10008.5.1.4.31";
   private static final String PATIENT_ROOT_MOVE = "1.2.840.10008.5.1.4.1.2.1.2";
   private static final String STUDY_ROOT_MOVE = "1.2.840.10008.5.1.4.1.2.2.2";

   private final String host, calledAET, callingAET, cipherSuites;
   private final int port, timeout;
   private final List<String> asuids = new ArrayList<String>();
   private Association assoc = null;
   private int msgID = 0;
   private long sentBytes = 0;

   public DcmQuery(String host, int port, String calledAET, String callingAET, int timeout, String cipherSuites) {
      this.host = host;
      this.port = port;
      this.calledAET = calledAET;
      this.callingAET = callingAET;
      this.timeout = timeout;
      this.cipherSuites = cipherSuites;
   }

   public void addCFindPresContext(String asuid) {
      asuids.add(asuid);
   }

   public void addWrkListCFindPresContext() {
      asuids.add(WORKLIST_FIND);
   }

   public void addCMovePresContext() {
      asuids.add(PATIENT_ROOT_MOVE);
      asuids.add(STUDY_ROOT_MOVE);
   }

   public void addStorageCommitPresContext() {
      asuids.add(STORAGE_COMMITMENT);
   }

   public void addCStorePresContext() {
      asuids.addAll(Arrays.asList(IMAGE_CUIDS));
      asuids.addAll(Arrays.asList(OTHER_CUIDS));
   }

   /** Opens the association, through SocketFac's plain or TLS socket. */
   public void connect() throws Exception {
      Socket s = SocketFac.getInstance().createSocket(new AEData(callingAET, host, port, cipherSuites));
      s.setSoTimeout(timeout);
      assoc = Association.request(s, calledAET, callingAET, asuids, NATIVE_TS);
   }

   public void releaseAssociation() throws IOException {
      if (assoc != null)
         assoc.release();
      assoc = null;
   }

   public long getSentBytes() {
      return sentBytes;
   }

   private int _pcid(String asuid) throws IOException {
      int pcid = assoc.getAcceptedPresContext(asuid);
      if (pcid == -1)
         throw new IOException(calledAET + " accepted no presentation context for " + asuid);
      return pcid;
   }

   /** Sends the request and returns its final response; pending responses go to the listener. */
   private Command _invoke(String asuid, Command rq, Dataset ds, DCMResultListener listener) throws IOException {
      int pcid = _pcid(asuid);
      assoc.write(pcid, rq, ds);
      while (true) {
         Dimse rsp = assoc.read();
         if (rsp == null)
            throw new IOException("Association released by " + calledAET);
         Command cmd = rsp.getCommand();
         int status = cmd.getInt(Tags.Status, -1);
         if (status != Status.Pending && status != Status.PendingWarning)
            return cmd;
         Dataset id = rsp.getDataset();
         if (id != null && listener != null)
            listener.dimseReceived(id);
      }
   }

   private static boolean _failed(int status) {
      return status != Status.Success && (status & 0xF000) != 0xB000;
   }

   /** C-ECHO on an association of its own. */
   public void echo() throws Exception {
      asuids.add(VERIFICATION);
      connect();
      try {
         Command rq = DcmObjectFactory.getInstance().newCommand().initRQ(Command.C_ECHO_RQ, ++msgID, VERIFICATION, null);
         int status = _invoke(VERIFICATION, rq, null, null).getInt(Tags.Status, -1);
         if (status != Status.Success)
            throw new Exception("C-ECHO failed, status " + Integer.toHexString(status));
      } finally {
         releaseAssociation();
      }
   }

   /**
    * Sends, on a thread of its own, what the added context asks for: N-ACTION storage commitment,
    * C-MOVE to aet, else C-FIND. Each pending identifier goes to dimseReceived; queryFinished is
    * called once at the end, after a failure too.
    */
   public void Query(final Dataset ds, final String aet, final DCMResultListener listener) {
      new Thread("DcmQuery " + calledAET) {
         public void run() {
            try {
               String asuid = asuids.get(0);
               Command rq = DcmObjectFactory.getInstance().newCommand();
               if (asuid.equals(STORAGE_COMMITMENT)) {
                  rq.initRQ(Command.N_ACTION_RQ, ++msgID, asuid, STORAGE_COMMITMENT_INSTANCE);
                  rq.putUS(Command.ActionTypeID, 1);
               } else if (asuid.equals(PATIENT_ROOT_MOVE)) {
                  if (ds.getString(Tags.PatientID) == null)
                     asuid = STUDY_ROOT_MOVE;
                  rq.initRQ(Command.C_MOVE_RQ, ++msgID, asuid, null);
                  rq.putXX(Command.MoveDestination, aet);
               } else
                  rq.initRQ(Command.C_FIND_RQ, ++msgID, asuid, null);
               int status = _invoke(asuid, rq, ds, listener).getInt(Tags.Status, -1);
               if (_failed(status))
                  log.error("Query to " + calledAET + " failed, status " + Integer.toHexString(status));
            } catch (Exception ex) {
               log.error("Query to " + calledAET + " failed: " + ex.getMessage(), ex);
            } finally {
               listener.queryFinished();
            }
         }
      }.start();
   }

   /**
    * C-STORE of one file in a native transfer syntax that the node accepted; throws on a failure
    * status. Returns the file's storage commitment row.
    */
   public SCMData sendFile(File file) throws Exception {
      Dataset ds = new DataSetReader().readDataSet(file, true);
      String cuid = ds.getString(Tags.SOPClassUID);
      String iuid = ds.getString(Tags.SOPInstanceUID);
      FileMetaInfo fmi = ds.getFileMetaInfo();
      if (fmi != null && DcmEncodeParam.valueOf(fmi.getTransferSyntaxUID()).encapsulated)
         throw new Exception(file + ": compressed transfer syntax " + fmi.getTransferSyntaxUID() + " can't be sent");
      Command rq = DcmObjectFactory.getInstance().newCommand().initRQ(Command.C_STORE_RQ, ++msgID, cuid, iuid);
      int status = _invoke(cuid, rq, ds, null).getInt(Tags.Status, -1);
      if (_failed(status))
         throw new Exception("C-STORE of " + file + " failed, status " + Integer.toHexString(status));
      sentBytes += file.length();
      return new SCMData(ds);
   }
}
