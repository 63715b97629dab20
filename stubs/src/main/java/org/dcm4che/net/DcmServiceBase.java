// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.net;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;

/** A DIMSE service: subclasses override the operations they serve, the base answers each with its status. */
public class DcmServiceBase {
    private static final Logger log = Logger.getLogger(DcmServiceBase.class);
    protected static final DcmObjectFactory objFact = DcmObjectFactory.getInstance();

    /** Runs the request's operation and sends the response: success unless the operation set or threw another status. */
    void execute(ActiveAssociation assoc, Dimse rq) throws IOException {
        Command rsp = objFact.newCommand().initRSP(rq.getCommand());
        Dataset data = null;
        try {
            int field = rq.getCommand().getInt(Command.CommandField, 0);
            if (field == Command.C_STORE_RQ)
                doCStore(assoc, rq, rsp);
            else if (field == Command.N_EVENT_REPORT_RQ)
                data = doNEventReport(assoc, rq, rsp);
            else
                throw new DcmServiceException(Status.UnrecognizedOperation, "Operation " + field + " not served");
            if (rsp.get(Tags.Status) == null)
                rsp.putUS(Tags.Status, Status.Success);
        } catch (DcmServiceException e) {
            log.error(e.getMessage());
            rsp.putUS(Tags.Status, e.getStatus());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            rsp.putUS(Tags.Status, Status.ProcessingFailure);
        } finally {
            if (rq.getDataAsStream() != null)
                rq.getDataAsStream().close();
        }
        assoc.getAssociation().write(rq.pcid(), rsp, data);
    }

    protected void doCStore(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException {
        throw new DcmServiceException(Status.UnrecognizedOperation, "C-STORE not served");
    }

    protected Dataset doNEventReport(ActiveAssociation assoc, Dimse rq, Command rspCmd)
            throws IOException, DcmServiceException {
        throw new DcmServiceException(Status.UnrecognizedOperation, "N-EVENT-REPORT not served");
    }
}
