// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.server;

import org.dcm4che.net.AcceptorPolicy;
import org.dcm4che.net.DcmServiceRegistry;

public class ServerFactory {
    private static final ServerFactory INSTANCE = new ServerFactory();

    public static ServerFactory getInstance() {
        return INSTANCE;
    }

    public DcmHandler newDcmHandler(AcceptorPolicy policy, DcmServiceRegistry services) {
        return new DcmHandler(policy, services);
    }

    public Server newServer(DcmHandler handler) {
        return new Server(handler);
    }
}
