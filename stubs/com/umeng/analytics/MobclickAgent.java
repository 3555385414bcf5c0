/*
 * Stand-in for Umeng's MobclickAgent (analytics; ships as AAR only, no jar that runs on the JVM):
 * keeps the page collection mode it is given.
 */
package com.umeng.analytics;

public class MobclickAgent {
    public enum PageMode { AUTO, MANUAL }

    private static volatile PageMode sPageMode = PageMode.MANUAL;

    public static void setPageCollectionMode(PageMode mode) {
        sPageMode = mode;
    }

    public static PageMode getPageCollectionMode() {
        return sPageMode;
    }
}
