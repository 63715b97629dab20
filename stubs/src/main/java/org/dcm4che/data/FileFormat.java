// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.data;

/** What DcmParser.detectFileFormat found at the start of a stream. */
public class FileFormat {
    public static final FileFormat DICOM_FILE = new FileFormat(true, true, null),
            DICOM_FILE_WO_PREAMBLE = new FileFormat(false, true, null),
            EVR_LE_STREAM = new FileFormat(false, false, DcmDecodeParam.EVR_LE),
            IVR_LE_STREAM = new FileFormat(false, false, DcmDecodeParam.IVR_LE);

    public final boolean hasPreamble;
    public final boolean hasFileMetaInfo;
    /** Transfer syntax of a bare dataset; a file names its own in the meta group. */
    public final String tsuid;

    private FileFormat(boolean hasPreamble, boolean hasFileMetaInfo, String tsuid) {
        this.hasPreamble = hasPreamble;
        this.hasFileMetaInfo = hasFileMetaInfo;
        this.tsuid = tsuid;
    }
}
