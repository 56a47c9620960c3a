/*
 * Names the OpenAPI environments, each carrying a fixed string returned by getValue that differs
 * from the enum name; for example, PRO_CLUSTER gives pro_cluster.
 */
package com.zallevan.client.api;

/**
 * Cloudapp OpenAPI 环境
 */
public enum CloudAppEnv {
    /**
     * 测试环境
     */
    TEST("test"),
    /**
     * 局域网环境
     */
    LOCAL("local"),
    /**
     * 生产环境
     */
    PRO("pro"),
    /**
     * 生产集群环境
     */
    PRO_CLUSTER("pro_cluster"),
    /**
     * 福建
     */
    FUJIAN("fujian"),
    /**
     * SIT环境
     */
    SIT("sit"),
    /**
     * 示范环境
     */
    SHOW("show");

    private String value;

    CloudAppEnv(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
