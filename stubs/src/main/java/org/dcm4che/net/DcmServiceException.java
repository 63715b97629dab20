// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.net;

/** A failure a service answers with its DIMSE status. */
public class DcmServiceException extends Exception {
    private final int status;

    public DcmServiceException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
