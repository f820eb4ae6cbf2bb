/*
 * Holds one environment's push settings: base URL, app id, API key, sender id and the debug and
 * logging switches. The constructor runs the subclass's loadConfig, and loadStrings can fill the
 * fields from string resources that share a name prefix. A missing string resource surfaces as
 * IllegalStateException. forEnvironment picks the subclass for an Environment, and decryptValue
 * turns a ByteCipher-decoded hex string into text.
 */
package com.lorredex.push.config;

import android.content.Context;
import android.content.res.Resources;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.ByteCipher;

import java.io.UnsupportedEncodingException;

public abstract class PushConfig {


    /**
     * These stay empty strings and false until loadConfig assigns them.
     */
    String baseUrl = "";
    String appId = "";
    String apiKey = "";
    String senderId = "";
    boolean debugMode = false;
    boolean loggingEnabled = false;

    PushConfig() {
        try {
            // Runs before any subclass constructor body or field initializer, so loadConfig sees
            // the subclass's own fields at their default values.
            loadConfig();
        } catch (Resources.NotFoundException nfex) {
            throw new IllegalStateException("AdpPushClient not initialized, Make sure to put the json files in root of your project. Please see http://bit.ly/32x1Tsn");
        }
    }

    public abstract String getEnvironmentName();

    /**
     * Reads the settings named {prefix}_base_url, _app_id, _api_key, _sender_id, _debug_mode and
     * _logging_enabled from the app's string resources, as they stand there.
     */
    final void loadStrings(String prefix) {
        // Read from a static field, so AdpPushClient.context must be set before any config is
        // built.
        Context context = AdpPushClient.context;
        baseUrl = ResourceStringLookup.getResourceString(context, prefix + "_base_url");
        appId = ResourceStringLookup.getResourceString(context, prefix + "_app_id");
        apiKey = ResourceStringLookup.getResourceString(context, prefix + "_api_key");
        senderId = ResourceStringLookup.getResourceString(context, prefix + "_sender_id");
        // parseBoolean gives true only for "true" in any letter case; "yes", "1" or an empty
        // string give false.
        debugMode = Boolean.parseBoolean(ResourceStringLookup.getResourceString(context, prefix + "_debug_mode"));
        loggingEnabled = Boolean.parseBoolean(ResourceStringLookup.getResourceString(context, prefix + "_logging_enabled"));
    }

    protected abstract void loadConfig();

    public final String getBaseUrl() {
        return baseUrl;
    }

    public final String getAppId() {
        return appId;
    }

    public final String getApiKey() {
        return apiKey;
    }

    public final String getSenderId() {
        return senderId;
    }

    public final boolean isDebugMode() {
        return debugMode;
    }

    public final boolean isLoggingEnabled() {
        return loggingEnabled;
    }


    static String decryptValue(String value) {
        try {
            // Decodes the UTF-8 bytes with ByteCipher, then reads the result as hex pairs; on an
            // encoding failure the input comes back unchanged.
            value = new String(ByteCipher.decode(value.getBytes("UTF-8"), 2));
            return hexToString(value);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    private static String hexToString(String hexStr) {
        StringBuilder output = new StringBuilder();
        // Each two hex digits become one char, so "4869" yields "Hi"; an odd length or a non-hex
        // pair throws.
        for (int i = 0; i < hexStr.length(); i += 2) {
            String str = hexStr.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }

    public static PushConfig forEnvironment(Environment environment) {
        if (environment == null) {
            return new DefaultConfig();
        }
        switch (environment) {
            case SANDBOX:
                return new SandboxConfig();
            case PRODUCTION:
                return new ProductionConfig();
            default:
                // Any Environment other than SANDBOX and PRODUCTION yields null rather than a
                // config.
                return null;
        }
    }
}
