// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The service bound to each SOP class. */
public class DcmServiceRegistry {
    private final Map<String, DcmServiceBase> services = new ConcurrentHashMap<>();

    public void bind(String uid, DcmServiceBase service) {
        services.put(uid, service);
    }

    public void unbind(String uid) {
        services.remove(uid);
    }

    DcmServiceBase lookup(String uid) {
        return uid == null ? null : services.get(uid);
    }
}
