// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.dict;

/** Value representations as ints: the two letters of the VR, NONE for items and delimiters. */
public class VRs {
    public static final int NONE = 0, AE = 0x4145, AS = 0x4153, AT = 0x4154, CS = 0x4353,
            DA = 0x4441, DS = 0x4453, DT = 0x4454, FD = 0x4644, FL = 0x464C, IS = 0x4953,
            LO = 0x4C4F, LT = 0x4C54, OB = 0x4F42, OD = 0x4F44, OF = 0x4F46, OL = 0x4F4C,
            OW = 0x4F57, PN = 0x504E, SH = 0x5348, SL = 0x534C, SQ = 0x5351, SS = 0x5353,
            ST = 0x5354, TM = 0x544D, UC = 0x5543, UI = 0x5549, UL = 0x554C, UN = 0x554E,
            UR = 0x5552, US = 0x5553, UT = 0x5554;

    public static int valueOf(String s) {
        return s == null || s.length() != 2 ? NONE : (s.charAt(0) << 8) | s.charAt(1);
    }

    public static String toString(int vr) {
        return vr == NONE ? "NONE" : "" + (char) (vr >> 8) + (char) (vr & 0xFF);
    }

    /** VRs whose explicit VR header has two reserved bytes and a 4-byte length. */
    public static boolean isLengthField32Bit(int vr) {
        return vr == OB || vr == OD || vr == OF || vr == OL || vr == OW || vr == SQ || vr == UC
                || vr == UN || vr == UR || vr == UT;
    }

    /** VRs whose value is binary data shown by its size rather than as text. */
    public static boolean isBulk(int vr) {
        return vr == OB || vr == OD || vr == OF || vr == OL || vr == OW || vr == UN;
    }
}
