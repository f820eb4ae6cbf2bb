/*
 * A PushConfig whose environment name and loaded string set are both "sandbox".
 */
package com.lorredex.push.config;

public final class SandboxConfig extends PushConfig {
    @Override
    public String getEnvironmentName() {
        return "sandbox";
    }

    @Override
    protected void loadConfig() {
        loadStrings("sandbox");
    }
}
