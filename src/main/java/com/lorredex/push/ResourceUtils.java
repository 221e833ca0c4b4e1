package com.lorredex.push;

import android.content.Context;

public final class ResourceUtils {

    private ResourceUtils() {

    }

    /**
     * @return <code>true</code> if the app has a resource of this name and type (e.g. "raw")
     */
    public static boolean isResourceFileExists(String name, String type, Context context) {
        return context.getResources().getIdentifier(name, type, context.getPackageName()) != 0;
    }
}
