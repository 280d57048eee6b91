/*
 * Two result callbacks: success, or failure with a message text.
 */
package com.selvodex.pwsdk.register;

public interface PW_RegisterInterface {
	void registerSuccess();
	void registerFail(String msg);
}
