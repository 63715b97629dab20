// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dcm4che.data.Command;
import org.dcm4che.data.DcmDecodeParam;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.Dataset;

/**
 * A DICOM association over a socket (PS3.8): negotiation as requestor or acceptor, DIMSE
 * messages in P-DATA-TF PDUs, release; an abort from the peer ends it.
 */
public class Association {
    private static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";
    /**
     * This maximum PDU length is fixed and sent in every user information item. In the library the
     * caller can set it; here it cannot be changed.
     */
    private static final int MAX_PDU_LENGTH = 16384;

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private String callingAET, calledAET;
    private int maxSendLength = MAX_PDU_LENGTH;
    /** Accepted presentation contexts: id to abstract and transfer syntax. */
    private final Map<Integer, String[]> accepted = new TreeMap<>();
    private byte[] pdu = new byte[0];
    private int pduPos, pdvEnd, pdvPcid, pdvFlags;

    private Association(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new BufferedOutputStream(socket.getOutputStream());
    }

    /** Proposes each abstract syntax with all the transfer syntaxes; throws when rejected. */
    public static Association request(Socket socket, String calledAET, String callingAET, List<String> asuids,
            String[] tsuids) throws IOException {
        Association a = new Association(socket);
        a.calledAET = calledAET;
        a.callingAET = callingAET;
        ByteArrayOutputStream rq = new ByteArrayOutputStream();
        rq.write(new byte[] { 0, 1, 0, 0 });
        rq.write(String.format("%-16.16s%-16.16s", calledAET, callingAET).getBytes(StandardCharsets.US_ASCII));
        rq.write(new byte[32]);
        item(rq, 0x10, APPLICATION_CONTEXT.getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < asuids.size(); i++) {
            ByteArrayOutputStream pc = new ByteArrayOutputStream();
            pc.write(new byte[] { (byte) (2 * i + 1), 0, 0, 0 });
            item(pc, 0x30, asuids.get(i).getBytes(StandardCharsets.US_ASCII));
            for (String ts : tsuids)
                item(pc, 0x40, ts.getBytes(StandardCharsets.US_ASCII));
            item(rq, 0x20, pc.toByteArray());
        }
        // The user information sent holds only the maximum length, the implementation class UID
        // and any role answers. Asynchronous operations windows and extended negotiation, which
        // the library supports, are never sent or answered here.
        item(rq, 0x50, userInfo(new byte[0]));
        new PDU(PDU.A_ASSOCIATE_RQ, rq.toByteArray()).write(a.out);
        PDU ac = PDU.read(a.in);
        if (ac.type != PDU.A_ASSOCIATE_AC) {
            a.close();
            throw new IOException(ac.type == PDU.A_ASSOCIATE_RJ
                    ? "Association rejected: result " + ac.body[1] + ", source " + ac.body[2] + ", reason " + ac.body[3]
                    : "Association failed: PDU type " + ac.type);
        }
        for (int p = 68; p + 4 <= ac.body.length; p += 4 + u16(ac.body, p + 2)) {
            int pcid = ac.body[p + 4] & 0xFF;
            if (ac.body[p] == 0x21 && ac.body[p + 6] == 0)
                a.accepted.put(pcid, new String[] { asuids.get(pcid / 2), str(ac.body, p + 12, u16(ac.body, p + 10)) });
            else if (ac.body[p] == 0x50)
                a.readUserInfo(ac.body, p + 4, p + 4 + u16(ac.body, p + 2), null, null);
        }
        return a;
    }

    /** Answers an association request by the policy; null when it rejected it. */
    public static Association accept(Socket socket, AcceptorPolicy policy) throws IOException {
        Association a = new Association(socket);
        PDU rq = PDU.read(a.in);
        if (rq.type != PDU.A_ASSOCIATE_RQ) {
            a.close();
            throw new IOException("Expected an association request, got PDU type " + rq.type);
        }
        a.calledAET = str(rq.body, 4, 16);
        a.callingAET = str(rq.body, 20, 16);
        int reason = policy.checkAETs(a.callingAET, a.calledAET);
        if (reason != 0) {
            new PDU(PDU.A_ASSOCIATE_RJ, new byte[] { 0, 1, 1, (byte) reason }).write(a.out);
            a.close();
            return null;
        }
        ByteArrayOutputStream ac = new ByteArrayOutputStream();
        ac.write(rq.body, 0, 68);
        item(ac, 0x10, APPLICATION_CONTEXT.getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream roles = new ByteArrayOutputStream();
        for (int p = 68; p + 4 <= rq.body.length; p += 4 + u16(rq.body, p + 2)) {
            int end = p + 4 + u16(rq.body, p + 2);
            if (rq.body[p] == 0x50)
                a.readUserInfo(rq.body, p + 4, end, policy, roles);
            if (rq.body[p] != 0x20)
                continue;
            String asuid = null;
            List<String> tsuids = new ArrayList<>();
            for (int q = p + 8; q + 4 <= end; q += 4 + u16(rq.body, q + 2)) {
                String uid = str(rq.body, q + 4, u16(rq.body, q + 2));
                if (rq.body[q] == 0x30)
                    asuid = uid;
                else
                    tsuids.add(uid);
            }
            String[] acceptable = asuid == null ? null : policy.presContexts.get(asuid);
            int result = acceptable == null ? 3 : 4;
            String tsuid = tsuids.isEmpty() ? "" : tsuids.get(0);
            for (String ts : tsuids)
                if (result == 4 && Arrays.asList(acceptable).contains(ts)) {
                    tsuid = ts;
                    result = 0;
                }
            if (result == 0)
                a.accepted.put(rq.body[p + 4] & 0xFF, new String[] { asuid, tsuid });
            ByteArrayOutputStream pc = new ByteArrayOutputStream();
            pc.write(new byte[] { rq.body[p + 4], 0, (byte) result, 0 });
            item(pc, 0x40, tsuid.getBytes(StandardCharsets.US_ASCII));
            item(ac, 0x21, pc.toByteArray());
        }
        item(ac, 0x50, userInfo(roles.toByteArray()));
        new PDU(PDU.A_ASSOCIATE_AC, ac.toByteArray()).write(a.out);
        return a;
    }

    /** Takes the peer's maximum PDU length; an acceptor also answers the role selections its policy names. */
    private void readUserInfo(byte[] b, int start, int end, AcceptorPolicy policy, ByteArrayOutputStream roles)
            throws IOException {
        // Only the maximum length (0x51) and role selection (0x54) sub-items take effect. Every
        // other sub-item, such as an asynchronous operations window or extended negotiation, is
        // stepped over, unlike in the library.
        for (int q = start; q + 4 <= end; q += 4 + u16(b, q + 2)) {
            if (b[q] == 0x51)
                maxSendLength = ByteBuffer.wrap(b, q + 4, 4).getInt();
            if (b[q] != 0x54 || policy == null)
                continue;
            int uidLength = u16(b, q + 4);
            String uid = str(b, q + 6, uidLength);
            boolean[] role = policy.roles.get(uid);
            if (role == null)
                continue;
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            r.write(new byte[] { (byte) (uidLength >> 8), (byte) uidLength });
            r.write(b, q + 6, uidLength);
            r.write(role[0] && b[q + 6 + uidLength] == 1 ? 1 : 0);
            r.write(role[1] && b[q + 7 + uidLength] == 1 ? 1 : 0);
            item(roles, 0x54, r.toByteArray());
        }
    }

    private static byte[] userInfo(byte[] roles) throws IOException {
        ByteArrayOutputStream ui = new ByteArrayOutputStream();
        item(ui, 0x51, ByteBuffer.allocate(4).putInt(MAX_PDU_LENGTH).array());
        item(ui, 0x52, DcmObjectFactory.IMPLEMENTATION_UID.getBytes(StandardCharsets.US_ASCII));
        ui.write(roles);
        return ui.toByteArray();
    }

    private static void item(ByteArrayOutputStream out, int type, byte[] value) throws IOException {
        out.write(new byte[] { (byte) type, 0, (byte) (value.length >> 8), (byte) value.length });
        out.write(value);
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF;
    }

    private static String str(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.US_ASCII).trim();
    }

    public String getCallingAET() {
        return callingAET;
    }

    /** The id of the accepted presentation context of the abstract syntax, -1 if none. */
    public int getAcceptedPresContext(String asuid) {
        for (Map.Entry<Integer, String[]> e : accepted.entrySet())
            if (e.getValue()[0].equals(asuid))
                return e.getKey();
        return -1;
    }

    public String getAbstractSyntaxUID(int pcid) {
        String[] pc = accepted.get(pcid);
        return pc == null ? null : pc[0];
    }

    public String getTransferSyntaxUID(int pcid) {
        String[] pc = accepted.get(pcid);
        return pc == null ? null : pc[1];
    }

    /** Sends the command, then the dataset if any, in the context's transfer syntax. */
    public synchronized void write(int pcid, Command cmd, Dataset data) throws IOException {
        PDataOutputStream c = new PDataOutputStream(pcid, true);
        cmd.write(c, data != null);
        c.close();
        if (data != null) {
            PDataOutputStream d = new PDataOutputStream(pcid, false);
            data.writeDataset(d, DcmEncodeParam.valueOf(getTransferSyntaxUID(pcid)));
            d.close();
        }
    }

    /** The next message, its data left in a stream; null once the association is released. */
    public Dimse read() throws IOException {
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        do {
            if (!nextPDV())
                return null;
            if ((pdvFlags & 1) == 0)
                throw new IOException("Data without a command");
            cmd.write(pdu, pduPos, pdvEnd - pduPos);
            pduPos = pdvEnd;
        } while ((pdvFlags & 2) == 0);
        Command c = Dimse.parse(new ByteArrayInputStream(cmd.toByteArray()), DcmDecodeParam.IVR_LE,
                DcmObjectFactory.getInstance().newCommand());
        return new Dimse(pdvPcid, getTransferSyntaxUID(pdvPcid), c, c.hasDataset() ? new PDataInputStream() : null);
    }

    /** Moves to the next PDV; false when a release ended the association. */
    private boolean nextPDV() throws IOException {
        while (pduPos >= pdu.length) {
            PDU p = PDU.read(in);
            if (p.type == PDU.A_RELEASE_RQ) {
                new PDU(PDU.A_RELEASE_RP, new byte[4]).write(out);
                close();
                return false;
            }
            if (p.type == PDU.A_RELEASE_RP)
                return false;
            if (p.type != PDU.P_DATA_TF) {
                close();
                throw new IOException(p.type == PDU.A_ABORT ? "Association aborted by peer" : "Unexpected PDU type " + p.type);
            }
            pdu = p.body;
            pduPos = 0;
        }
        pdvEnd = pduPos + 4 + ByteBuffer.wrap(pdu, pduPos, 4).getInt();
        pdvPcid = pdu[pduPos + 4] & 0xFF;
        pdvFlags = pdu[pduPos + 5];
        pduPos += 6;
        return true;
    }

    public void release() throws IOException {
        try {
            new PDU(PDU.A_RELEASE_RQ, new byte[4]).write(out);
            while (nextPDV())
                pduPos = pdvEnd;
        } finally {
            close();
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }

    /** Writes into PDVs of at most the peer's PDU length; close sends the last one. */
    private class PDataOutputStream extends OutputStream {
        private final int pcid;
        private final boolean command;
        /**
         * PS3.8 uses a peer maximum of 0 to mean no limit. This stub then falls back to 16384
         * bytes and caps any larger limit at 1 MiB, so its P-DATA-TF PDUs may be shorter than the
         * peer allows.
         */
        private final byte[] buf = new byte[(maxSendLength <= 0 ? MAX_PDU_LENGTH : Math.min(maxSendLength, 1 << 20)) - 6];
        private int n;

        PDataOutputStream(int pcid, boolean command) {
            this.pcid = pcid;
            this.command = command;
        }

        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                if (n == buf.length)
                    send(false);
                int k = Math.min(len, buf.length - n);
                System.arraycopy(b, off, buf, n, k);
                n += k;
                off += k;
                len -= k;
            }
        }

        public void close() throws IOException {
            send(true);
        }

        private void send(boolean last) throws IOException {
            DataOutputStream d = new DataOutputStream(out);
            d.writeByte(PDU.P_DATA_TF);
            d.writeByte(0);
            d.writeInt(n + 6);
            d.writeInt(n + 2);
            d.writeByte(pcid);
            d.writeByte((command ? 1 : 0) | (last ? 2 : 0));
            d.write(buf, 0, n);
            d.flush();
            n = 0;
        }
    }

    /** The data fragments of one message; close skips what is left of them. */
    private class PDataInputStream extends InputStream {
        private boolean last;

        private boolean fill() throws IOException {
            while (pduPos >= pdvEnd) {
                if (last)
                    return false;
                if (!nextPDV())
                    throw new EOFException("Association released during data");
                if ((pdvFlags & 1) != 0)
                    throw new IOException("Command inside data");
                last = (pdvFlags & 2) != 0;
            }
            return true;
        }

        public int read() throws IOException {
            return fill() ? pdu[pduPos++] & 0xFF : -1;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0)
                return 0;
            if (!fill())
                return -1;
            int k = Math.min(len, pdvEnd - pduPos);
            System.arraycopy(pdu, pduPos, b, off, k);
            pduPos += k;
            return k;
        }

        public void close() throws IOException {
            while (fill())
                pduPos = pdvEnd;
        }
    }
}
