/*
 * A tracker config whose upload address is fixed by the constructor and whose uid is read fresh
 * from the Atom model on every getUid call.
 */
package com.wellara.inke_data_analytics;

import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.tracker.TrackerConfig;

/**
 * Dart 传入上传地址的埋点配置；uid 取 Atom 公参里当前的 uid（未设置时为 null）
 */
public class TrackerConfigWrapper extends TrackerConfig {

    public TrackerConfigWrapper(String uploadUrl) {
        super(uploadUrl);
    }

    @Override
    public String getUid() {
        return AtomManager.getInstance().getAtomModel().getUid();
    }
}
