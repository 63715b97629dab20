// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.net;

import java.io.IOException;
import java.io.InputStream;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmDecodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.DcmParser;
import org.dcm4che.data.DcmParserFactory;

/** A received DIMSE message: its command, and its data as a stream or, parsed, as a dataset. */
public class Dimse {
    private final int pcid;
    private final String tsuid;
    private final Command cmd;
    private final InputStream data;
    private Dataset ds;

    Dimse(int pcid, String tsuid, Command cmd, InputStream data) {
        this.pcid = pcid;
        this.tsuid = tsuid;
        this.cmd = cmd;
        this.data = data;
    }

    public int pcid() {
        return pcid;
    }

    public Command getCommand() {
        return cmd;
    }

    public String getTransferSyntaxUID() {
        return tsuid;
    }

    /** The data as it arrives; null for a message without. */
    public InputStream getDataAsStream() {
        return data;
    }

    /** The data parsed, at the first call; null for a message without. */
    public Dataset getDataset() throws IOException {
        if (ds == null && data != null) {
            ds = parse(data, tsuid, DcmObjectFactory.getInstance().newDataset());
            data.close();
        }
        return ds;
    }

    /** Reads the elements of a command or dataset in the transfer syntax into the object. */
    static <T extends Dataset> T parse(InputStream in, String tsuid, T into) throws IOException {
        DcmParser parser = DcmParserFactory.getInstance().newDcmParser(in);
        parser.setDcmHandler(into);
        parser.parseDataset(DcmDecodeParam.valueOf(tsuid), -1);
        return into;
    }
}
