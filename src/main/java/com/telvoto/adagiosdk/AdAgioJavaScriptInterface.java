/*
 * SDK calls for ad pages: setAdvInfo takes JSON with confirm or click URLs, and callUrl has a URL
 * requested.
 */
package com.telvoto.adagiosdk;

/**
 * The SDK's own calls that an ad page makes through the "mraidbridge" object.
 */
interface AdAgioJavaScriptInterface {
	void setAdvInfo(String info);
	void callUrl(String url);
	void callUrl(String url, boolean presentQ);
	void callUrl(String url, String ua, boolean presentQ);
	void callUrl(String url, boolean cookie, String ua, boolean presentQ);
}
