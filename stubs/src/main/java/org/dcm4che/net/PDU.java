// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/** One protocol data unit of the DICOM upper layer: its type and its body. */
public class PDU {
    static final int A_ASSOCIATE_RQ = 1, A_ASSOCIATE_AC = 2, A_ASSOCIATE_RJ = 3, P_DATA_TF = 4,
            A_RELEASE_RQ = 5, A_RELEASE_RP = 6, A_ABORT = 7;

    final int type;
    final byte[] body;

    PDU(int type, byte[] body) {
        this.type = type;
        this.body = body;
    }

    static PDU read(DataInputStream in) throws IOException {
        int type = in.read();
        if (type == -1)
            throw new EOFException("Connection closed by peer");
        in.readUnsignedByte();
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return new PDU(type, body);
    }

    void write(OutputStream out) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeByte(type);
        d.writeByte(0);
        d.writeInt(body.length);
        d.write(body);
        d.flush();
    }
}
