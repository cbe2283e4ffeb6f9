/*
 * Callbacks by which the SDK reports an ad's clicks, loads and failures.
 */
package com.telvoto.adagiosdk;

/**
 * Tells the app what happens to its ad.
 */
public interface AdAgioADListener {
	void onClick();
	void onAdReceived();
	void onAdFailure();
}
