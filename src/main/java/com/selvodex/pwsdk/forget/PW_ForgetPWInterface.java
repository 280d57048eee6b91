/*
 * Callback pair reporting whether a password reset request succeeded or failed.
 */
package com.selvodex.pwsdk.forget;

public interface PW_ForgetPWInterface {
	public void resetPWSuccess();
	public void resetPWFailure();
}
