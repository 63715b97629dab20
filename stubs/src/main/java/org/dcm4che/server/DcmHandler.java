// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.server;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.dcm4che.net.AcceptorPolicy;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceRegistry;

/** Negotiates each connection by the policy and serves it with the registry's services. */
public class DcmHandler {
    private static final Logger log = Logger.getLogger(DcmHandler.class);

    private volatile AcceptorPolicy policy;
    private final DcmServiceRegistry services;

    DcmHandler(AcceptorPolicy policy, DcmServiceRegistry services) {
        this.policy = policy;
        this.services = services;
    }

    public void setAcceptorPolicy(AcceptorPolicy policy) {
        this.policy = policy;
    }

    void handle(Socket socket) {
        try {
            Association assoc = Association.accept(socket, policy);
            if (assoc != null)
                new ActiveAssociation(assoc, services).run();
        } catch (IOException e) {
            log.warn("Connection from " + socket.getInetAddress() + " failed: " + e.getMessage());
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }
}
