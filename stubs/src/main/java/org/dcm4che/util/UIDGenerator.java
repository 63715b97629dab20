// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public class UIDGenerator {
    private static final UIDGenerator INSTANCE = new UIDGenerator();

    public static UIDGenerator getInstance() {
        return INSTANCE;
    }

    /** A UID under the 2.25 root: a random UUID as one decimal number. */
    public String createUID() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer bb = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        return "2.25." + new BigInteger(1, bb.array());
    }
}
