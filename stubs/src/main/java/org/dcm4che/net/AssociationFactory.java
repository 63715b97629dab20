// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.net;

public class AssociationFactory {
    private static final AssociationFactory INSTANCE = new AssociationFactory();

    public static AssociationFactory getInstance() {
        return INSTANCE;
    }

    public AcceptorPolicy newAcceptorPolicy() {
        return new AcceptorPolicy();
    }

    public DcmServiceRegistry newDcmServiceRegistry() {
        return new DcmServiceRegistry();
    }
}
