/*
 * The game's two answers to a pay, each given the cp order id.
 */
package com.selvodex.pwsdk.pay;

public interface PW_PayInterface {
	void cancelPay(String cpOrderId);
	void checkPay(String cpOrderId);
}
