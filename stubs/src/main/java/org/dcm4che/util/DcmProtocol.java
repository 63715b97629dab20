// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.util;

/** DICOM over plain TCP, or over TLS with the suites the service offers. */
public class DcmProtocol {
    public static final DcmProtocol DICOM = new DcmProtocol(new String[0]);
    public static final DcmProtocol DICOM_TLS = new DcmProtocol(
            new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA" });

    private final String[] cipherSuites;

    private DcmProtocol(String[] cipherSuites) {
        this.cipherSuites = cipherSuites;
    }

    public String[] getCipherSuites() {
        return cipherSuites.clone();
    }
}
