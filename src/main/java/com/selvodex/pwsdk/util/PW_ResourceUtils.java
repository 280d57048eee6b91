/*
 * Looks up resource ids by name through Resources.getIdentifier, within the context's own package,
 * for layouts, view ids and drawables.
 */
package com.selvodex.pwsdk.util;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's own package.
 */
public class PW_ResourceUtils {

    public static int getLayoutId(Context context, String name) {
        // getIdentifier returns 0 when no resource of that name and type exists, so callers must
        // check for 0.
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
