// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.data;

import java.io.InputStream;

public class DcmParserFactory {
    private static final DcmParserFactory INSTANCE = new DcmParserFactory();

    public static DcmParserFactory getInstance() {
        return INSTANCE;
    }

    public DcmParser newDcmParser(InputStream in) {
        return new DcmParser(in);
    }
}
