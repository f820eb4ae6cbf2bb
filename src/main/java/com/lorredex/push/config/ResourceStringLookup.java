/*
 * Looks up a string resource by name in the app's own package and returns its text.
 */
package com.lorredex.push.config;

import android.content.Context;
import android.content.res.Resources;

final class ResourceStringLookup {
    @SuppressWarnings("ConstantConditions")
    static String getResourceString(Context context, String resourceName) {
        if (resourceName.isEmpty()) {
            return "";
        }

        resourceName = resourceName.trim();

        // matches needs the whole name to match, so only a lone digit such as "5" is rejected,
        // while "5_id" passes.
        boolean isResourceName = resourceName != null && !resourceName.matches("^[0-9]");
        if (!isResourceName)
            return "";

        String value = "";

        int APP_ID_RESOURCE = 0;
        Resources resources = context.getResources();

        if (resources != null) {
            String packageNameString = context.getPackageName();

            if (packageNameString != null) {
                APP_ID_RESOURCE = resources.getIdentifier(resourceName, "string", packageNameString);
            }
        }
        // An unknown name leaves the id at 0, and getString(0) throws Resources.NotFoundException,
        // which PushConfig's constructor rethrows as IllegalStateException.
        value = context.getResources().getString(APP_ID_RESOURCE);

        return value;
    }
}
