// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.data;

import java.io.IOException;
import java.io.OutputStream;

/** The file meta group (0002,xxxx), always explicit VR little endian. */
public class FileMetaInfo extends Dataset {

    public String getTransferSyntaxUID() {
        return getString(0x00020010);
    }

    void write(OutputStream out) throws IOException {
        writeGroup(out, DcmEncodeParam.valueOf(DcmDecodeParam.EVR_LE), 0x00020000);
    }
}
