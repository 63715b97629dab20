// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4cheri.dict;

import org.dcm4che.dict.DictionaryFactory;

/** The factory the project builds with new; it gives the same default dictionary. */
public class DictionaryFactoryImpl extends DictionaryFactory {
}
