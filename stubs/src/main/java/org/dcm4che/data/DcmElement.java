// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.data;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;

/** One data element: its value as little endian bytes, the items of a sequence, or the fragments of encapsulated pixel data. */
public class DcmElement {
    private final int tag;
    private final int vr;
    final byte[] value;
    final List<Dataset> items;
    List<byte[]> fragments;

    DcmElement(int tag, int vr, byte[] value) {
        this.tag = tag;
        this.vr = vr;
        this.value = value;
        this.items = vr == VRs.SQ ? new ArrayList<>() : null;
    }

    public int tag() {
        return tag;
    }

    public int vr() {
        return vr;
    }

    /** Items of a sequence, else the number of values. */
    public int vm() {
        if (items != null)
            return items.size();
        String s = getString(null);
        return s == null ? 0 : s.split("\\\\", -1).length;
    }

    public Dataset getItem(int index) {
        return items.get(index);
    }

    public Dataset addNewItem() {
        Dataset item = new Dataset();
        items.add(item);
        return item;
    }

    /** The value bytes, little endian; null for a sequence or encapsulated pixel data. */
    public ByteBuffer getByteBuffer() {
        return value == null || items != null ? null : ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** All values as text, several joined by a backslash; null when empty, for sequences and bulk data. */
    public String getString(Charset cs) {
        ByteBuffer bb = getByteBuffer();
        if (bb == null || value.length == 0 || VRs.isBulk(vr))
            return null;
        StringBuilder sb = new StringBuilder();
        switch (vr) {
        case VRs.US: case VRs.SS:
            while (bb.remaining() >= 2)
                append(sb, vr == VRs.US ? bb.getShort() & 0xFFFF : bb.getShort());
            return sb.toString();
        case VRs.UL: case VRs.SL:
            while (bb.remaining() >= 4)
                append(sb, vr == VRs.UL ? bb.getInt() & 0xFFFFFFFFL : bb.getInt());
            return sb.toString();
        case VRs.FL:
            while (bb.remaining() >= 4)
                append(sb, bb.getFloat());
            return sb.toString();
        case VRs.FD:
            while (bb.remaining() >= 8)
                append(sb, bb.getDouble());
            return sb.toString();
        case VRs.AT:
            while (bb.remaining() >= 4)
                append(sb, Tags.toString((bb.getShort() & 0xFFFF) << 16 | bb.getShort() & 0xFFFF));
            return sb.toString();
        default:
            String s = new String(value, cs == null ? StandardCharsets.ISO_8859_1 : cs).trim();
            return s.isEmpty() ? null : s;
        }
    }

    private static void append(StringBuilder sb, Object v) {
        sb.append(sb.length() == 0 ? "" : "\\").append(v);
    }

    /** Encodes text for the VR: numbers of binary VRs as little endian, other text padded to even length. */
    static byte[] encode(int vr, String s) {
        if (s == null || s.isEmpty())
            return new byte[0];
        String[] v = s.split("\\\\");
        int size = vr == VRs.US || vr == VRs.SS ? 2 : vr == VRs.UL || vr == VRs.SL || vr == VRs.FL ? 4 : vr == VRs.FD ? 8 : 0;
        if (size > 0) {
            ByteBuffer bb = ByteBuffer.allocate(v.length * size).order(ByteOrder.LITTLE_ENDIAN);
            for (String x : v) {
                if (vr == VRs.FL) bb.putFloat(Float.parseFloat(x.trim()));
                else if (vr == VRs.FD) bb.putDouble(Double.parseDouble(x.trim()));
                else if (size == 2) bb.putShort((short) Integer.parseInt(x.trim()));
                else bb.putInt((int) Long.parseLong(x.trim()));
            }
            return bb.array();
        }
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        if (b.length % 2 == 0)
            return b;
        byte[] padded = Arrays.copyOf(b, b.length + 1);
        padded[b.length] = (byte) (vr == VRs.UI || VRs.isBulk(vr) ? 0 : ' ');
        return padded;
    }

    /** Sequences and encapsulated pixel data are written with undefined length. */
    void write(OutputStream out, boolean explicitVR) throws IOException {
        if (items != null) {
            Dataset.header(out, explicitVR, tag, vr, -1);
            for (Dataset item : items) {
                Dataset.header(out, explicitVR, Tags.Item, VRs.NONE, -1);
                item.writeElements(out, explicitVR);
                Dataset.header(out, explicitVR, Tags.ItemDelimitationItem, VRs.NONE, 0);
            }
            Dataset.header(out, explicitVR, Tags.SeqDelimitationItem, VRs.NONE, 0);
        } else if (fragments != null) {
            Dataset.header(out, explicitVR, tag, vr, -1);
            for (byte[] f : fragments) {
                Dataset.header(out, explicitVR, Tags.Item, VRs.NONE, f.length);
                out.write(f);
            }
            Dataset.header(out, explicitVR, Tags.SeqDelimitationItem, VRs.NONE, 0);
        } else {
            Dataset.header(out, explicitVR, tag, vr, value.length);
            out.write(value);
        }
    }
}
