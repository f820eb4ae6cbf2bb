/*
 * A PushConfig whose environment name and loaded string set are both "production".
 */
package com.lorredex.push.config;

public final class ProductionConfig extends PushConfig {
    @Override
    public String getEnvironmentName() {
        return "production";
    }

    @Override
    protected void loadConfig() {
        loadStrings("production");
    }
}
