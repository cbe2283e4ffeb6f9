/*
 * MRAID calls from the ad page; the tests see getState give "default" or "expanded" and expand
 * properties travel as JSON.
 */
package com.telvoto.adagiosdk;

/**
 * The MRAID calls that an ad page makes through the "mraidbridge" object.
 */
interface MraidJavaScriptInterface {
	void open(String url);
	void expand();
	void expand(String url);
	void close();
	String getState();
	String getExpandProperties();
	void setExpandProperties(String expandProperties);
}
