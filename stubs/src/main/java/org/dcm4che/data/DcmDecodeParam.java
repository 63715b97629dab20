// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.data;

/** How a transfer syntax encodes: implicit or explicit VR (little endian), native or encapsulated pixel data. */
public class DcmDecodeParam {
    public static final String IVR_LE = "1.2.840.10008.1.2", EVR_LE = "1.2.840.10008.1.2.1";

    public final boolean explicitVR;
    public final boolean encapsulated;

    DcmDecodeParam(boolean explicitVR, boolean encapsulated) {
        this.explicitVR = explicitVR;
        this.encapsulated = encapsulated;
    }

    public static DcmDecodeParam valueOf(String tsuid) {
        return DcmEncodeParam.valueOf(tsuid);
    }
}
