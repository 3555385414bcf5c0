package com.lanletro.app.webview.model;

import java.io.Serializable;

/**
 * H5 页面参数，随 Intent 传给 InKeH5Activity
 */
public class InKeH5ActivityParams implements Serializable {
    public String url;
    public String title;
    // 是否在 url 上拼接 atom 公参
    public boolean needAtom;
    public boolean needShowNativeTitleBar;
    // 全面屏沉浸
    public boolean fitSystemUI;
}
