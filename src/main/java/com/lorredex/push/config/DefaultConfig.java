/*
 * A PushConfig whose environment name and loaded string set are both "default".
 */
package com.lorredex.push.config;

public final class DefaultConfig extends PushConfig {
    @Override
    public String getEnvironmentName() {
        return "default";
    }

    @Override
    protected void loadConfig() {
        loadStrings("default");
    }
}
