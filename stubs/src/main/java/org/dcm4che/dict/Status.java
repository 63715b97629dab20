// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.dict;

/** DIMSE status codes. */
public class Status {
    public static final int Success = 0x0000;
    public static final int Pending = 0xFF00;
    public static final int PendingWarning = 0xFF01;
    public static final int ProcessingFailure = 0x0110;
    public static final int UnrecognizedOperation = 0x0211;
}
