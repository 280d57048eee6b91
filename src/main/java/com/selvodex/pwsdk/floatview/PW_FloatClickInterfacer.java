/*
 * Callback that passes a boolean; callers in this package show their menu on true and hide it on
 * false.
 */
package com.selvodex.pwsdk.floatview;

public interface PW_FloatClickInterfacer {

    public void isClickAct(boolean isClick);
}
