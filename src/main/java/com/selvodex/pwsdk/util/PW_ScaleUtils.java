/*
 * Converts dp to pixels, rounding half up: 3dp at density 1.5 gives 5.
 */
package com.selvodex.pwsdk.util;

import android.content.Context;

public class PW_ScaleUtils {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
