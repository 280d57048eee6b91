/*
 * Server answer to a purchase notification: success or failed.
 */
package com.selvodex.pwsdk.pay;

public interface PW_ConsumeInterface {
	void success();
	void failed();
}
