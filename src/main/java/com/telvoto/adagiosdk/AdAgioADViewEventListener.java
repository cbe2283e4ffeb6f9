/*
 * Receiver of the page events AdAgioWebClients.fireEvent builds, one method for each AdAgioEvent
 * type.
 */
package com.telvoto.adagiosdk;

/**
 * Receives the page events of an AdAgioADView from AdAgioWebClients.
 */
interface AdAgioADViewEventListener {
	void onPageLoadStart(AdAgioEvent event);
	void onPageLoadFinished(AdAgioEvent event);
	void onPageClick(AdAgioEvent event);
	void onPageError(AdAgioEvent event);
	void onPageResourcesLoaded(AdAgioEvent event);
}
