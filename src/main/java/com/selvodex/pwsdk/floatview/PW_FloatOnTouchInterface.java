/*
 * Drag callback: callers place their menu at the given X and Y and pass showLayout to
 * setVisibility.
 */
package com.selvodex.pwsdk.floatview;

public interface PW_FloatOnTouchInterface {

    public void touchMove(float X, float Y);

    public void isMoveShow(Integer showLayout);
}
