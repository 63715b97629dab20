/*
 * Acts as a DICOM storage receiver: each incoming C-STORE is parsed up to the pixel data, written
 * as a DICOM file with file meta information under the container directory, and answered with
 * Success. The target path is built from patient, study, series and instance values in the dataset
 * and must resolve inside the container, or the store fails. Pixel data is copied straight from
 * the network stream to the file in chunks, as encapsulated fragments or as one value, and the
 * rest of the dataset is then parsed and appended. All output passes through an MD5 digest stream.
 */
package com.melvitro.dicomapplet.dicom.table.dcm.service;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

import org.apache.log4j.Logger;
import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmDecodeParam;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.DcmParser;
import org.dcm4che.data.DcmParserFactory;
import org.dcm4che.data.FileMetaInfo;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.PDU;

public class StoreSCP extends DcmServiceBase {

    private static final DcmObjectFactory dof = DcmObjectFactory.getInstance();
    private static final DcmParserFactory pf = DcmParserFactory.getInstance();
    private static Logger log = Logger.getLogger(StoreSCP.class);

    private int bufferSize = 512;

    public StoreSCP() {
    }

    /**
     * Changes the root for later stores; with null, doCStore writes nothing.
     */
    public void setContainer(File cf) {
        dir = cf;
    }
    private File dir = new File("c:\\container");


    @Override
    protected void doCStore(ActiveAssociation assoc, Dimse rq, Command rspCmd)
            throws IOException {
        InputStream in = rq.getDataAsStream();
        try {
            // With no container the data is not read and the stream is only closed, yet the status
            // below is still set to Success.
            if (dir != null) {
                Command rqCmd = rq.getCommand();
                // The meta information takes the SOP class and instance UIDs from the command and
                // the request's transfer syntax, so the file keeps the syntax it arrived in.
                FileMetaInfo fmi = dof.newFileMetaInfo(
                        rqCmd.getAffectedSOPClassUID(),
                        rqCmd.getAffectedSOPInstanceUID(),
                        rq.getTransferSyntaxUID());

                DcmDecodeParam decParam = DcmDecodeParam.valueOf(rq.getTransferSyntaxUID());
                Dataset ds = objFact.newDataset();
                ds.setFileMetaInfo(fmi);
                DcmParser parser = pf.newDcmParser(in);
                parser.setDcmHandler(ds.getDcmHandler());
                // Parsing stops at Pixel Data and leaves its value in the stream, so storeToFile
                // can copy it without holding it in memory.
                parser.parseDataset(decParam, Tags.PixelData);
                storeToDir(ds, parser);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, including a path outside the container, becomes an IOException, so the
            // Success status is never set.
            throw new IOException(ex.getMessage());
        } finally {
            in.close();
        }
        rspCmd.putUS(Tags.Status, Status.Success);
    }

    private File _createContainer(Dataset ds) throws IOException {
        String patID = ds.getString(Tags.PatientID);
        String patName = ds.getString(Tags.PatientName);
        String stUID = ds.getString(Tags.StudyInstanceUID);
        String mod = ds.getString(Tags.Modality);
        String serUID = ds.getString(Tags.SeriesInstanceUID);
        String sopUID = ds.getString(Tags.SOPInstanceUID);
        File file = new File(dir + File.separator + patName + patID + File.separator + mod + stUID + File.separator + serUID + File.separator + sopUID);
        String basePath = dir.getCanonicalPath();
        // The trailing separator stops a sibling such as <dir>2 from passing the prefix test.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // Canonical paths resolve .. and links, so a value holding ../ that climbs out of the
        // container is rejected.
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Storage path outside of container: " + file);
        }
        File parent = file.getParentFile();
        // mkdirs creates every missing level and returns false on failure, which becomes an
        // exception.
        if (!parent.exists()) {
            if (!parent.mkdirs()) {
                throw new IOException("Could not create " + parent);
            }
            log.info("M-WRITE " + parent);
        }
        log.info("M-WRITE " + file);
        return file;
    }

    private void storeToDir(Dataset ds, DcmParser parser)
            throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");        
        storeToFile(parser, ds, _createContainer(ds), md);
    }
       
    private DcmEncodeParam storeToFile(DcmParser parser, Dataset ds, File file, MessageDigest md)
            throws Exception {
        log.info("M-WRITE file:" + file);
        long start = System.currentTimeMillis();

        // The digest stream sits between the DICOM writer and the buffered file, so every byte
        // written is also hashed.
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
        DigestOutputStream dos = new DigestOutputStream(os, md);
        try {
            DcmDecodeParam decParam = parser.getDcmDecodeParam();
            DcmEncodeParam encParam = DcmEncodeParam.valueOf(
                    ds.getFileMetaInfo().getTransferSyntaxUID());
            // Writes the file meta information and the elements parsed so far, all of which come
            // before Pixel Data.
            ds.writeFile(dos, encParam);
            // The parser rests on Pixel Data only when the dataset has it; otherwise the file is
            // already complete.
            if (parser.getReadTag() == Tags.PixelData) {
                int len = parser.getReadLength();
                InputStream in = parser.getInputStream();
                byte[] buffer = new byte[bufferSize];
                if (encParam.encapsulated) {
                    // Encapsulated pixel data is written with undefined length (-1), so it has to
                    // end with the sequence delimitation item below.
                    ds.writeHeader(dos, encParam, Tags.PixelData,
                            VRs.OB, -1);
                    if (decParam.encapsulated) {
                        parser.parseHeader();
                        // Copies each fragment with its own length; parseHeader then reads the
                        // next header, and the loop ends on the first header that is not an Item.
                        while (parser.getReadTag() == Tags.Item) {
                            len = parser.getReadLength();
                            ds.writeHeader(dos, encParam, Tags.Item,VRs.NONE, len);
                            copy(in, dos, len, buffer);
                            parser.parseHeader();
                        }
                    }
                    ds.writeHeader(dos, encParam, Tags.SeqDelimitationItem, VRs.NONE, 0);
                } else {
                    // Native pixel data keeps the VR and length read from the input and is copied
                    // as one value.
                    ds.writeHeader(dos, encParam, Tags.PixelData,
                            parser.getReadVR(), len);
                    copy(in, dos, len, buffer);
                }
            // Reads the elements after the pixel data into ds; the subset from Pixel Data onward
            // then writes only those.
            parser.parseDataset(encParam, -1);
            ds.subSet(Tags.PixelData, -1).writeDataset(dos, encParam);
            System.out.println("StoreScpOld.storeToFile in >"+ (System.currentTimeMillis()-start));
            dos.flush();
            return encParam;                
            } else {
                dos.flush();
                return encParam;
            }
            
        } finally {
            // Each return flushes first, so a failed last write fails the store. A close error is
            // ignored, so an exception from the write still propagates.
            try {
                dos.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Copies exactly totLen bytes in chunks no larger than the buffer: 1300 bytes with a 512
     * buffer are read as 512, 512, then 276. A stream that ends early raises EOFException.
     */
    private void copy(InputStream in, OutputStream out, int totLen,
                      byte[] buffer) throws IOException {
        int toRead = totLen;
        while (toRead > 0) {
            int len = in.read(buffer, 0, Math.min(toRead, buffer.length));
            if (len == -1) {
                throw new EOFException();
            }
            out.write(buffer, 0, len);
            toRead -= len;
        }
    }

    public void write(Association src, PDU pdu) {
    }

    public void received(Association src, PDU pdu) {
    }

    public void write(Association src, Dimse dimse) {
    }

    public void received(Association src, Dimse dimse) {
    }

    public void error(Association src, IOException ioe) {
    }

    /**
     * Only prints a notice; the other association callbacks above do nothing.
     */
    public void close(Association assoc) {
        System.out.println(" CLOSE CONNECTION ******* ");
    }
}
