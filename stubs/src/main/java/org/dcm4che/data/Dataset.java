// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.dcm4che.dict.DictionaryFactory;
import org.dcm4che.dict.TagDictionary;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;

/** Data elements in tag order. It is also the handler a DcmParser fills. */
public class Dataset {
    private static final TagDictionary DICT = DictionaryFactory.getInstance().getDefaultTagDictionary();

    private final TreeMap<Integer, DcmElement> elements = new TreeMap<>(Integer::compareUnsigned);
    private FileMetaInfo fmi;

    /** The dictionary VR of a tag, UN for a tag the dictionary doesn't hold. */
    static int dictVR(int tag) {
        TagDictionary.Entry e = DICT.lookup(tag);
        return e == null ? VRs.UN : VRs.valueOf(e.vr);
    }

    public DcmElement get(int tag) {
        return elements.get(tag);
    }

    public String getString(int tag) {
        DcmElement e = get(tag);
        return e == null ? null : e.getString(null);
    }

    /** The first value as a number, def when absent or not a number. */
    public int getInt(int tag, int def) {
        String s = getString(tag);
        try {
            return s == null ? def : (int) Double.parseDouble(s.split("\\\\")[0].trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** An empty element with the dictionary VR; a sequence for SQ. */
    public DcmElement putXX(int tag) {
        return putXX(tag, dictVR(tag));
    }

    public DcmElement putXX(int tag, int vr) {
        return put(new DcmElement(tag, vr, new byte[0]));
    }

    public DcmElement putXX(int tag, String value) {
        int vr = dictVR(tag);
        return put(new DcmElement(tag, vr, DcmElement.encode(vr, value)));
    }

    public DcmElement putUS(int tag, int value) {
        return put(new DcmElement(tag, VRs.US, DcmElement.encode(VRs.US, "" + value)));
    }

    DcmElement put(DcmElement e) {
        elements.put(e.tag(), e);
        return e;
    }

    public Iterator<DcmElement> iterator() {
        return elements.values().iterator();
    }

    public Dataset getDcmHandler() {
        return this;
    }

    public void setFileMetaInfo(FileMetaInfo fmi) {
        this.fmi = fmi;
    }

    public FileMetaInfo getFileMetaInfo() {
        return fmi;
    }

    /** The elements from fromTag up to toTag (-1: to the end); the elements are shared. */
    public Dataset subSet(int fromTag, int toTag) {
        Dataset sub = new Dataset();
        sub.elements.putAll(toTag == -1 ? elements.tailMap(fromTag) : elements.subMap(fromTag, toTag));
        return sub;
    }

    /** Preamble, "DICM" and meta group when there is a FileMetaInfo, then the dataset. */
    public void writeFile(OutputStream out, DcmEncodeParam param) throws IOException {
        if (fmi != null) {
            out.write(new byte[128]);
            out.write("DICM".getBytes(StandardCharsets.US_ASCII));
            fmi.write(out);
        }
        writeDataset(out, param);
    }

    public void writeDataset(OutputStream out, DcmEncodeParam param) throws IOException {
        writeElements(out, param.explicitVR);
    }

    void writeElements(OutputStream out, boolean explicitVR) throws IOException {
        for (DcmElement e : elements.values())
            e.write(out, explicitVR);
    }

    /** The group's elements preceded by its group length element. */
    void writeGroup(OutputStream out, DcmEncodeParam param, int lengthTag) throws IOException {
        ByteArrayOutputStream group = new ByteArrayOutputStream();
        elements.remove(lengthTag);
        writeElements(group, param.explicitVR);
        header(out, param.explicitVR, lengthTag, VRs.UL, 4);
        int16(out, group.size());
        int16(out, group.size() >>> 16);
        group.writeTo(out);
    }

    public void writeHeader(OutputStream out, DcmEncodeParam param, int tag, int vr, int len) throws IOException {
        header(out, param.explicitVR, tag, vr, len);
    }

    static void header(OutputStream out, boolean explicitVR, int tag, int vr, int len) throws IOException {
        int16(out, tag >>> 16);
        int16(out, tag);
        if (explicitVR && tag >>> 16 != 0xFFFE) {
            out.write(vr >> 8);
            out.write(vr);
            if (!VRs.isLengthField32Bit(vr)) {
                int16(out, len);
                return;
            }
            int16(out, 0);
        }
        int16(out, len);
        int16(out, len >>> 16);
    }

    private static void int16(OutputStream out, int v) throws IOException {
        out.write(v);
        out.write(v >> 8);
    }

    /** A line an element: tag, VR, [value] and name; the items of a sequence nested below it. */
    public void dumpDataset(OutputStream out, Map param) throws IOException {
        StringBuilder sb = new StringBuilder();
        dump(sb, "");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private void dump(StringBuilder sb, String prefix) {
        for (DcmElement e : elements.values()) {
            TagDictionary.Entry entry = DICT.lookup(e.tag());
            String v = e.getString(null);
            if (VRs.isBulk(e.vr()))
                v = e.value == null ? "encapsulated" : e.value.length + " bytes";
            sb.append(prefix).append(Tags.toString(e.tag())).append(' ').append(VRs.toString(e.vr()))
                    .append(" [").append(v == null ? "" : v).append("] ")
                    .append(entry == null ? "" : entry.name).append('\n');
            for (int i = 0; e.vr() == VRs.SQ && i < e.vm(); i++) {
                sb.append(prefix).append(">Item #").append(i + 1).append('\n');
                e.getItem(i).dump(sb, prefix + ">");
            }
        }
    }
}
