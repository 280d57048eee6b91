// Stand-in for the Cocos2d-x game's PermissionActivity: a plain Activity with the multi-window switch.
package org.cocos2dx.lua;

import android.app.Activity;

public class PermissionActivity extends Activity {
    public static boolean enableMultiWindow;
}
