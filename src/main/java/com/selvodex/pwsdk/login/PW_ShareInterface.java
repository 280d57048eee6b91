/*
 * Callback pair reporting whether a share succeeded or failed.
 */
package com.selvodex.pwsdk.login;

public interface PW_ShareInterface {
	public void shareSuccess();
	public void shareFail();
}
