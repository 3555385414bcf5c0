/*
 * Collects pending changes to common parameters and hands them to AtomManager.commit in one call,
 * so observers see at most one uid change per batch rather than one per setter. Setters return the
 * builder for chaining, and a null value means the key is removed when applied. Instances come
 * from AtomManager.getAtomBuilder.
 */
package com.quavatro.ingkee.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 公共参数的待提交改动，build() 时一次性提交到 AtomModel
 */
public class AtomBuilder {
    private final AtomManager mManager;
    /**
     * Linked maps keep insertion order; putting the same key twice keeps only the later value.
     */
    private final Map<String, String> mParams = new LinkedHashMap<>();
    private final Map<String, String> mExtras = new LinkedHashMap<>();

    AtomBuilder(AtomManager manager) {
        mManager = manager;
    }

    /**
     * Package-private, so only atom code can set arbitrary keys; other callers use the named
     * setters.
     */
    AtomBuilder put(String key, String value) {
        mParams.put(key, value);
        return this;
    }

    public AtomBuilder setLc(String lc) { return put("lc", lc); }

    public AtomBuilder setCc(String cc) { return put("cc", cc); }

    public AtomBuilder setCv(String cv) { return put("cv", cv); }

    /**
     * Sets uid and sid together; uid uses the AtomModel.UID key that commit compares to detect a
     * change.
     */
    public AtomBuilder setUidSid(String uid, String sid) { return put(AtomModel.UID, uid).put("sid", sid); }

    public AtomBuilder setDevi(String devi) { return put("devi", devi); }

    public AtomBuilder setVv(String vv) { return put("vv", vv); }

    public AtomBuilder setLogId(String logId) { return put("logid", logId); }

    public AtomBuilder setCpu(String cpu) { return put("cpu", cpu); }

    public AtomBuilder setRam(String ram) { return put("ram", ram); }

    public AtomBuilder setNdid(String ndid) { return put("ndid", ndid); }

    public AtomBuilder setSourceInfo(String sourceInfo) { return put("source_info", sourceInfo); }

    public AtomBuilder setProto(String proto) { return put("proto", proto); }

    public AtomBuilder setLca_lang(String lang) { return put("lca_lang", lang); }

    public AtomBuilder setLca_coun(String country) { return put("lca_coun", country); }

    public AtomBuilder setLatitude(String latitude) { return put("latitude", latitude); }

    public AtomBuilder setLongitude(String longitude) { return put("longitude", longitude); }

    /**
     * Extras are stored apart from the common parameters; in AtomModel.toNewMap a common parameter
     * with the same name wins.
     */
    public AtomBuilder setEx(String name, String value) {
        mExtras.put(name, value);
        return this;
    }

    /**
     * Maps are cleared after commit so the builder can be reused for a new batch; commit copies
     * the entries into the model, so clearing does not affect the committed values.
     */
    public void build() {
        mManager.commit(mParams, mExtras);
        mParams.clear();
        mExtras.clear();
    }
}
