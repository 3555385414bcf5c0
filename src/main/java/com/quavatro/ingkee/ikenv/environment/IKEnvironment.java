/*
 * Environments IKEnv can select, each with the lower-case name that IKEnv.init matches ignoring
 * case.
 */
package com.quavatro.ingkee.ikenv.environment;

/**
 * 运行环境：正式环境与测试环境
 */
public enum IKEnvironment {
    PRODUCTION("production"),
    QA("qa");

    private final String mName;

    IKEnvironment(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
