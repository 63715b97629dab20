// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.data;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;

import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;

/**
 * Reads data elements from a stream into its handler. A parse with a stop tag ends with the
 * header of the first element at or above it read, and its value still in the stream.
 */
public class DcmParser {
    private final PushbackInputStream in;
    private Dataset handler;
    private DcmDecodeParam param = DcmDecodeParam.valueOf(DcmDecodeParam.IVR_LE);
    private int rTag = -1, rVR, rLen;
    private long pos;

    DcmParser(InputStream in) {
        this.in = new PushbackInputStream(in, 132);
    }

    public void setDcmHandler(Dataset handler) {
        this.handler = handler;
    }

    public InputStream getInputStream() {
        return in;
    }

    public int getReadTag() {
        return rTag;
    }

    public int getReadVR() {
        return rVR;
    }

    public int getReadLength() {
        return rLen;
    }

    public DcmDecodeParam getDcmDecodeParam() {
        return param;
    }

    /** Part 10 with or without preamble, or a bare dataset (group 0008 first); null for anything else. */
    public FileFormat detectFileFormat() throws IOException {
        // Recognizes only little endian data whose first group is 0002 or 0008 and returns null
        // otherwise, whereas dcm4che 1.4 also detects big endian and ACR-NEMA streams.
        byte[] b = in.readNBytes(132);
        in.unread(b);
        if (b.length == 132 && new String(b, 128, 4, "US-ASCII").equals("DICM"))
            return FileFormat.DICOM_FILE;
        if (b.length < 8)
            return null;
        int group = b[0] & 0xFF | (b[1] & 0xFF) << 8;
        boolean explicitVR = Character.isUpperCase(b[4]) && Character.isUpperCase(b[5]);
        if (group == 2 && explicitVR)
            return FileFormat.DICOM_FILE_WO_PREAMBLE;
        if (group != 8)
            return null;
        return explicitVR ? FileFormat.EVR_LE_STREAM : FileFormat.IVR_LE_STREAM;
    }

    public void parseDcmFile(FileFormat format, int stopTag) throws IOException {
        String tsuid = format.tsuid;
        if (format.hasPreamble)
            in.skipNBytes(132);
        if (format.hasFileMetaInfo) {
            FileMetaInfo fmi = new FileMetaInfo();
            param = DcmDecodeParam.valueOf(DcmDecodeParam.EVR_LE);
            while (peekGroup() == 2) {
                parseHeader();
                readValue(fmi);
            }
            handler.setFileMetaInfo(fmi);
            tsuid = fmi.getTransferSyntaxUID();
        }
        // A big endian transfer syntax makes DcmDecodeParam.valueOf throw in this stub, unlike
        // dcm4che 1.4, which parses explicit VR big endian.
        parseDataset(DcmDecodeParam.valueOf(tsuid), stopTag);
    }

    public void parseDataset(DcmDecodeParam param, int stopTag) throws IOException {
        this.param = param;
        while (readHeader()) {
            if (stopTag != -1 && Integer.compareUnsigned(rTag, stopTag) >= 0)
                return;
            readValue(handler);
        }
    }

    public void parseHeader() throws IOException {
        if (!readHeader())
            throw new EOFException();
    }

    private int peekGroup() throws IOException {
        byte[] b = in.readNBytes(2);
        in.unread(b);
        return b.length < 2 ? -1 : b[0] & 0xFF | (b[1] & 0xFF) << 8;
    }

    /** False at the end of the stream, before an element. */
    private boolean readHeader() throws IOException {
        int b = in.read();
        if (b == -1) {
            rTag = -1;
            return false;
        }
        pos++;
        int group = b | read8() << 8;
        rTag = group << 16 | read16();
        if (group == 0xFFFE) {
            rVR = VRs.NONE;
            rLen = read32();
        } else if (param.explicitVR) {
            rVR = read8() << 8 | read8();
            if (VRs.isLengthField32Bit(rVR)) {
                read16();
                rLen = read32();
            } else
                rLen = read16();
        } else {
            rLen = read32();
            rVR = Dataset.dictVR(rTag);
            if (rLen == -1 && rVR == VRs.UN)
                rVR = VRs.SQ;
        }
        return true;
    }

    private void readValue(Dataset ds) throws IOException {
        int tag = rTag, len = rLen;
        if (rVR == VRs.SQ) {
            DcmElement sq = ds.putXX(tag, VRs.SQ);
            for (long end = pos + (len & 0xFFFFFFFFL); len == -1 || pos < end;) {
                parseHeader();
                if (rTag == Tags.SeqDelimitationItem)
                    break;
                if (rTag != Tags.Item)
                    throw new IOException("No item in sequence " + Tags.toString(tag));
                Dataset item = sq.addNewItem();
                int itemLen = rLen;
                for (long itemEnd = pos + (itemLen & 0xFFFFFFFFL); itemLen == -1 || pos < itemEnd;) {
                    parseHeader();
                    if (rTag == Tags.ItemDelimitationItem)
                        break;
                    readValue(item);
                }
            }
        } else if (len == -1) {
            DcmElement pixelData = ds.put(new DcmElement(tag, rVR, null));
            pixelData.fragments = new ArrayList<>();
            for (parseHeader(); rTag == Tags.Item; parseHeader())
                pixelData.fragments.add(readBytes(rLen));
        } else {
            byte[] value = readBytes(len);
            if ((tag & 0xFFFF) != 0) // group lengths are made anew when written
                ds.put(new DcmElement(tag, rVR, value));
        }
    }

    private byte[] readBytes(int len) throws IOException {
        byte[] b = in.readNBytes(len);
        if (b.length < len)
            throw new EOFException();
        pos += len;
        return b;
    }

    private int read8() throws IOException {
        int b = in.read();
        if (b == -1)
            throw new EOFException();
        pos++;
        return b;
    }

    private int read16() throws IOException {
        return read8() | read8() << 8;
    }

    private int read32() throws IOException {
        return read16() | read16() << 16;
    }
}
