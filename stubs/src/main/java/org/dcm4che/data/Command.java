// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.data;

import java.io.IOException;
import java.io.OutputStream;

/** The command group (0000,xxxx) of a DIMSE message, always implicit VR little endian. */
public class Command extends Dataset {
    public static final int C_STORE_RQ = 0x0001, C_FIND_RQ = 0x0020, C_MOVE_RQ = 0x0021,
            C_ECHO_RQ = 0x0030, N_EVENT_REPORT_RQ = 0x0100, N_ACTION_RQ = 0x0130;
    public static final int AffectedSOPClassUID = 0x00000002, RequestedSOPClassUID = 0x00000003,
            CommandField = 0x00000100, MessageID = 0x00000110, MessageIDToBeingRespondedTo = 0x00000120,
            MoveDestination = 0x00000600, Priority = 0x00000700, DataSetType = 0x00000800,
            AffectedSOPInstanceUID = 0x00001000, RequestedSOPInstanceUID = 0x00001001,
            EventTypeID = 0x00001002, ActionTypeID = 0x00001008;
    private static final int NO_DATASET = 0x0101;

    public String getAffectedSOPClassUID() {
        return getString(AffectedSOPClassUID);
    }

    public String getAffectedSOPInstanceUID() {
        return getString(AffectedSOPInstanceUID);
    }

    public String getRequestedSOPClassUID() {
        return getString(RequestedSOPClassUID);
    }

    public String getRequestedSOPInstanceUID() {
        return getString(RequestedSOPInstanceUID);
    }

    /** A request; N-ACTION names its object in the Requested fields, the others in the Affected ones. */
    public Command initRQ(int field, int msgID, String cuid, String iuid) {
        boolean requested = field == N_ACTION_RQ;
        putUS(CommandField, field);
        putUS(MessageID, msgID);
        putXX(requested ? RequestedSOPClassUID : AffectedSOPClassUID, cuid);
        if (iuid != null)
            putXX(requested ? RequestedSOPInstanceUID : AffectedSOPInstanceUID, iuid);
        if (field != C_ECHO_RQ && field < N_EVENT_REPORT_RQ)
            putUS(Priority, 0);
        return this;
    }

    /** The response to rq; its status is set by the one who answers. */
    public Command initRSP(Command rq) {
        String cuid = rq.getAffectedSOPClassUID(), iuid = rq.getAffectedSOPInstanceUID();
        putUS(CommandField, rq.getInt(CommandField, 0) | 0x8000);
        putUS(MessageIDToBeingRespondedTo, rq.getInt(MessageID, 0));
        putXX(AffectedSOPClassUID, cuid != null ? cuid : rq.getRequestedSOPClassUID());
        if ((iuid = iuid != null ? iuid : rq.getRequestedSOPInstanceUID()) != null)
            putXX(AffectedSOPInstanceUID, iuid);
        if (rq.get(EventTypeID) != null)
            putUS(EventTypeID, rq.getInt(EventTypeID, 0));
        return this;
    }

    public boolean hasDataset() {
        return getInt(DataSetType, NO_DATASET) != NO_DATASET;
    }

    public void write(OutputStream out, boolean withDataset) throws IOException {
        putUS(DataSetType, withDataset ? 0 : NO_DATASET);
        writeGroup(out, DcmEncodeParam.valueOf(DcmDecodeParam.IVR_LE), 0x00000000);
    }
}
