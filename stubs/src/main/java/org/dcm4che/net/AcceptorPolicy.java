// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.net;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** What an acceptor takes: the calling and called AETs (null: any), the presentation contexts and roles. */
public class AcceptorPolicy {
    final Map<String, String[]> presContexts = new ConcurrentHashMap<>();
    final Map<String, boolean[]> roles = new ConcurrentHashMap<>();
    private String[] callingAETs, calledAETs;

    public void putPresContext(String asuid, String[] tsuids) {
        presContexts.put(asuid, tsuids);
    }

    public void putRoleSelection(String uid, boolean scu, boolean scp) {
        roles.put(uid, new boolean[] { scu, scp });
    }

    public void setCallingAETs(String[] aets) {
        callingAETs = aets;
    }

    public void setCalledAETs(String[] aets) {
        calledAETs = aets;
    }

    /** 0 when both AETs pass, else the A-ASSOCIATE-RJ reason: 3 calling, 7 called AET not recognized. */
    int checkAETs(String calling, String called) {
        if (callingAETs != null && !Arrays.asList(callingAETs).contains(calling))
            return 3;
        return calledAETs != null && !Arrays.asList(calledAETs).contains(called) ? 7 : 0;
    }
}
