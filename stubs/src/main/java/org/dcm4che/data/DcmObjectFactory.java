// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.data;

import org.dcm4che.dict.VRs;

public class DcmObjectFactory {
    /** Identifies files and associations written by this program. */
    public static final String IMPLEMENTATION_UID = "2.25.196816520453155092402370376311352471043";
    private static final DcmObjectFactory INSTANCE = new DcmObjectFactory();

    public static DcmObjectFactory getInstance() {
        return INSTANCE;
    }

    public Dataset newDataset() {
        return new Dataset();
    }

    public Command newCommand() {
        return new Command();
    }

    public FileMetaInfo newFileMetaInfo(String cuid, String iuid, String tsuid) {
        FileMetaInfo fmi = new FileMetaInfo();
        fmi.put(new DcmElement(0x00020001, VRs.OB, new byte[] { 0, 1 }));
        fmi.putXX(0x00020002, cuid);
        fmi.putXX(0x00020003, iuid);
        fmi.putXX(0x00020010, tsuid);
        fmi.putXX(0x00020012, IMPLEMENTATION_UID);
        return fmi;
    }
}
