// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.net;

import java.io.IOException;

import org.apache.log4j.Logger;

/** An accepted association served until it ends: each request goes to the service bound to its SOP class. */
public class ActiveAssociation {
    private static final Logger log = Logger.getLogger(ActiveAssociation.class);
    private static final DcmServiceBase NO_SERVICE = new DcmServiceBase();

    private final Association assoc;
    private final DcmServiceRegistry services;

    public ActiveAssociation(Association assoc, DcmServiceRegistry services) {
        this.assoc = assoc;
        this.services = services;
    }

    public Association getAssociation() {
        return assoc;
    }

    public void run() {
        try {
            for (Dimse rq; (rq = assoc.read()) != null;) {
                DcmServiceBase service = services.lookup(assoc.getAbstractSyntaxUID(rq.pcid()));
                (service == null ? NO_SERVICE : service).execute(this, rq);
            }
        } catch (IOException e) {
            log.warn("Association with " + assoc.getCallingAET() + " ended: " + e.getMessage());
        } finally {
            assoc.close();
        }
    }
}
