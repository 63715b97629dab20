// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.dict;

import org.dcm4cheri.dict.DictionaryFactoryImpl;

/** Hands out the one default tag dictionary. */
public class DictionaryFactory {
    private static final TagDictionary DEFAULT = new TagDictionary();

    public static DictionaryFactory getInstance() {
        return new DictionaryFactoryImpl();
    }

    public TagDictionary getDefaultTagDictionary() {
        return DEFAULT;
    }
}
