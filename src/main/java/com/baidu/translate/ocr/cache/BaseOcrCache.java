/*
 * Collects string parameters and file entries in two maps keyed by name, leaving the key and the
 * loading to subclasses. Both getters return the live maps, not copies, so callers see and can
 * change the cache's own state.
 */
package com.baidu.translate.ocr.cache;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseOcrCache {
    //CHECKSTYLE:OFF
    private Map stringParams = new HashMap();
    protected Map fileEntries = new HashMap();
    //CHECKSTYLE:ON

    protected BaseOcrCache() {
    }

    protected abstract String getKey();

    public final void putFile(String key, File file, String mimeType) {
        // TextUtils.isEmpty is true for both null and zero-length keys, so either kind is dropped
        // without any error.
        if (!TextUtils.isEmpty(key)) {
            this.fileEntries.put(key, new FileEntry(file, mimeType, file.getName()));
        }
    }

    public final void putString(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            this.stringParams.put(key, value);
        }
    }

    public abstract void load();

    public final Map getStrings() {
        return this.stringParams;
    }

    public final Map getFiles() {
        return this.fileEntries;
    }
}
