// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4cheri.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
    /** Splits at every delimiter and keeps empty parts: ",a," gives "", "a", "". */
    public static String[] split(String s, char delim) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = s.indexOf(delim); i >= 0; i = s.indexOf(delim, start)) {
            parts.add(s.substring(start, i));
            start = i + 1;
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }
}
