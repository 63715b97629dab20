// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.data;

public class DcmEncodeParam extends DcmDecodeParam {

    DcmEncodeParam(boolean explicitVR, boolean encapsulated) {
        super(explicitVR, encapsulated);
    }

    /** Little endian syntaxes only; the JPEG family and RLE carry encapsulated pixel data. */
    public static DcmEncodeParam valueOf(String tsuid) {
        if (tsuid == null || tsuid.equals(IVR_LE))
            return new DcmEncodeParam(false, false);
        if (tsuid.equals(EVR_LE))
            return new DcmEncodeParam(true, false);
        if (tsuid.startsWith("1.2.840.10008.1.2.4.") || tsuid.equals("1.2.840.10008.1.2.5"))
            return new DcmEncodeParam(true, true);
        throw new IllegalArgumentException("Unsupported transfer syntax " + tsuid);
    }
}
