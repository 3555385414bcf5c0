/*
 * Adapts one Runnable to all three AtomObserver callbacks, ignoring the values passed. The
 * runnable runs on whichever thread notifies, and each initAtom call runs it twice, for smid and
 * then oaid.
 */
package com.quavatro.ingkee.autotrack.utils;

import com.quavatro.ingkee.atom.AtomManager;

/**
 * uid、smid 或 oaid 变化时执行给定的任务
 */
public class AtomChangObserver implements AtomManager.AtomObserver {
    private final Runnable mOnChange;

    public AtomChangObserver(Runnable onChange) {
        mOnChange = onChange;
    }

    @Override
    public void onSmidAcquired(String smid) {
        mOnChange.run();
    }

    @Override
    public void onUidUpdated(String uid) {
        mOnChange.run();
    }

    @Override
    public void onOaidAcquired(String oaid) {
        mOnChange.run();
    }
}
