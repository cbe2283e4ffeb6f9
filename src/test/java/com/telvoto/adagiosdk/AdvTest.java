/*
 * Robolectric tests of the SDK inside the TuttoB reader screen, all run against a LocalServer.
 * They cover the ad request and its cookies, tracking calls, the interstitial, the MRAID bridge,
 * the service's queue and location, the banner's timing and the cookie store. Calls made on other
 * threads are awaited by polling.
 */
package com.telvoto.adagiosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.ViewGroup;

import com.telvoto.adagiosdk.AdAgioADV.AdvState;
import com.telvoto.adagiosdk.cookiestore.PersistentCookieStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.solvelio.TuttoB.LocalServer;
import org.solvelio.TuttoB.R;
import org.solvelio.TuttoB.RSSReader;

@RunWith(RobolectricTestRunner.class)
public class AdvTest {
	/**
	 * The ad served at /adv; its one link is what the click test follows.
	 */
	private static final String PAGE = "<html><body><a href=\"http://localhost/ad\">Pubblicità</a></body></html>";
	private final Context context = RuntimeEnvironment.getApplication();
	private LocalServer server;
	private ServiceController<CommunicationManagerService> service;
	private AdAgioADView banner;

	@Before
	public void setUp() throws Exception {
		// The feed has an empty channel, so the reader shows no rows and only the banner matters.
		server = new LocalServer().page("/adv", PAGE).page("/feed.xml", "<rss><channel></channel></rss>");
		SimpleDateFormat expires = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		expires.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Expires one year ahead (365 × 86,400,000 ms) in the GMT cookie date format, so the
		// stores treat it as live.
		server.setCookie = "adagio=abc; Path=/; Expires=" + expires.format(new Date(System.currentTimeMillis() + 365L * 86400000));
		// Both are static and shared by every test, so each test resets them or an earlier test's
		// URL or queued calls would leak in.
		AdAgioUtils.ADAGIOSERVERURL = server.url("/adv");
		CommunicationManagerService.callQueue.clear();
	}

	@After
	public void tearDown() {
		if (banner != null) banner.stopAdBehavior();
		if (service != null) service.destroy();
		server.close();
	}

	private RSSReader openReader() {
		Bundle b = new Bundle();
		b.putString("link", server.url("/feed.xml"));
		// RSSReader reads its feed link from a Bundle under the extra android.intent.extra.INTENT.
		Intent intent = new Intent(context, RSSReader.class).putExtra("android.intent.extra.INTENT", b);
		// setup() brings the activity to resumed; by then the banner has requested /adv, since the
		// tests read that request at once.
		RSSReader reader = Robolectric.buildActivity(RSSReader.class, intent).setup().get();
		banner = reader.findViewById(R.id.myAdView1);
		return reader;
	}

	private static AdAgioMraidImpl bridge(AdAgioADView view) {
		// The object the banner registered as mraidbridge; tests call both SDK and MRAID methods
		// on it.
		return (AdAgioMraidImpl) shadowOf(view).getJavascriptInterface("mraidbridge");
	}

	private static void playPage(AdAgioADView view) {
		// The shadow WebView fires no page callbacks itself, so the page-finished and
		// full-progress events a real load brings are played here, in that order.
		shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
	}

	private static boolean logged(String message) {
		// Whole-message match among logs under the TuttoB tag, where calls like "AD onAdReceived"
		// are logged.
		return ShadowLog.getLogsForTag("TuttoB").stream().anyMatch(log -> log.msg.equals(message));
	}

	private static AdAgioBehavior behaviorOf(Object owner) throws Exception {
		// getDeclaredField sees only the owner's own class, so a field inherited from a superclass
		// is not found.
		java.lang.reflect.Field field = owner.getClass().getDeclaredField("mAdBehavior");
		field.setAccessible(true);
		return (AdAgioBehavior) field.get(owner);
	}

	private static void addAccelerometer(Activity activity) {
		// Gives the shadow sensor manager an accelerometer before the modal browser is used.
		shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	@Test
	public void bannerRequestsTheAdKeepsItsCookieShowsItAndSendsTheConfirm() throws Exception {
		RSSReader reader = openReader();
		String query = server.last("/adv").query();
		// Fixed parameters are matched whole; those that vary by device or run are checked by name
		// only.
		for (String param : new String[] {"clientID=95", "positionID=4wm_crs_ttba_and_ft", "so=Android", "sdkVersion=2.3",
				"appName=org.solvelio.TuttoB.TuttoB", "connType=", "frameWidth=", "rnd="})
			assertTrue(query, query.contains(param));
		assertTrue(query, query.matches(".*udid=[0-9a-f]{32}.*"));
		assertEquals(PAGE, shadowOf(banner).getLastLoadDataWithBaseURL().data.trim());

		// Building the service from the intent started during the ad request and calling create()
		// runs onCreate, which clears the stopped flag so queued calls can go out.
		service = Robolectric.buildService(CommunicationManagerService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
		// Set before the page plays, so showing the ad sends exactly one confirm.
		bridge(banner).setAdvInfo("{\"confirm\":\"" + server.url("/confirm") + "\"}");
		playPage(banner);

		assertTrue(banner.isAdShown());
		assertTrue(logged("AD onAdReceived"));
		assertEquals("default", bridge(banner).getState());
		assertEquals(10, behaviorOf(banner).mTimerTask.getRefreshRate());
		LocalServer.await(() -> server.count("/confirm") == 1);
		// The confirm reuses the cookie from the /adv answer and the banner's User-Agent.
		assertEquals("adagio=abc", server.last("/confirm").cookie());
		assertEquals(banner.getSettings().getUserAgentString(), server.last("/confirm").userAgent());
		bridge(banner).callUrl(server.url("/call"));
		// last is null until the call arrives, hence the check inside the poll.
		LocalServer.await(() -> "adagio=abc".equals(server.last("/call") == null ? null : server.last("/call").cookie()));
		// A new AdAgioADV sees the cookie, so it was persisted and not just held in memory.
		assertEquals("abc", new AdAgioADV(reader, banner, "95", "posizione").pCookieStore.getCookies().get(0).getValue());
	}

	@Test
	public void noAnswerShowsTheNoConnectionPageAndBadParametersThrow() throws Exception {
		server.close();
		RSSReader reader = openReader();

		assertTrue(logged("AD onAdFailure"));
		assertEquals(AdAgioUtils.NOCONNECTIONPAGE, shadowOf(banner).getLastLoadDataWithBaseURL().data);
		// An empty client id is rejected, and a second loadAdv on one object throws.
		assertThrows(AdAgioException.class, () -> new AdAgioADV(reader, banner, "", "posizione").loadAdv());
		AdAgioADV loaded = new AdAgioADV(reader, banner, "95", "posizione");
		loaded.loadAdv();
		assertThrows(AdAgioException.class, loaded::loadAdv);
	}

	@Test
	public void interstitialShowsInTheDialogWithItsCloseButtonUntilUnloaded() throws Exception {
		RSSReader reader = openReader();
		AdAgioADV adv = new AdAgioADV(reader, banner, "95", "interstitial");
		adv.setRefreshRate(30);

		adv.loadInterstitial();
		AdAgioModalWindow window = adv.getInterstitialModalWindow();
		// The interstitial loads into the modal window's own view, asynchronously.
		LocalServer.await(() -> shadowOf(window.getADView()).getLastLoadDataWithBaseURL() != null);
		assertEquals(PAGE, shadowOf(window.getADView()).getLastLoadDataWithBaseURL().data.trim());
		playPage(window.getADView());

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(2, window.mMainLayoutComponent.getChildCount());
		// An interstitial reports expanded where a banner reports default.
		assertEquals("expanded", adv.getMraidImpl().getState());
		adv.pauseInterstitial();
		assertTrue(behaviorOf(window).mInPause);
		adv.resumeInterstitial();
		assertFalse(behaviorOf(window).mInPause);
		adv.unloadInterstitial();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void mraidBridgeExpandsClosesAndOpensLinks() throws Exception {
		RSSReader reader = openReader();
		AdAgioADV adv = new AdAgioADV(reader, banner, "95", "posizione");
		AdAgioMraidImpl mraid = bridge(banner);
		ViewGroup placeholder = reader.findViewById(R.id.PlaceHolderImage);

		mraid.setExpandProperties("{\"width\":300,\"height\":250}");
		assertEquals(300, new JSONObject(mraid.getExpandProperties()).getInt("width"));
		mraid.expand();
		assertEquals("expanded", mraid.getState());
		// Expanding takes the banner out of its placeholder; closing puts it back and tells the
		// page through a javascript: URL.
		assertNotSame(placeholder, banner.getParent());
		banner.getCloseButton().performClick();
		assertEquals("default", mraid.getState());
		assertEquals("javascript:window.mraid.fireChangeEvent({state: 'default'});", shadowOf(banner).getLastLoadedUrl());
		assertSame(placeholder, banner.getParent());

		// By default open starts an activity for the URL; with the modal browser it shows a dialog
		// whose view with id 100 loads it.
		mraid.open("http://localhost/pagina");
		assertEquals("http://localhost/pagina", shadowOf(reader).getNextStartedActivity().getDataString());
		addAccelerometer(reader);
		adv.useModalBrowser(true);
		mraid.open("http://localhost/pagina");
		Dialog browser = ShadowDialog.getLatestDialog();
		assertTrue(browser.isShowing());
		assertEquals("http://localhost/pagina", shadowOf((AdAgioADView) browser.findViewById(100)).getLastLoadedUrl());
	}

	@Test
	public void serviceSendsQueuedCallsOnlyWhileRunningAndKeepsThemUntilSent() throws Exception {
		List<Cookie> cookies = List.of(new BasicClientCookie("adagio", "abc"));
		// Queued while the service is stopped, so sendQueue returns at once and the call stays.
		CommunicationManagerService.makeRequest(context, server.url("/confirm"), cookies, "UA", true);
		assertTrue(CommunicationManagerService.isStopped());
		Thread.sleep(200);
		assertEquals(1, CommunicationManagerService.callQueue.size());

		service = Robolectric.buildService(CommunicationManagerService.class).create();
		LocalServer.await(() -> CommunicationManagerService.callQueue.isEmpty());
		// The queued call kept its cookie header and agent.
		assertEquals("adagio=abc", server.last("/confirm").cookie());
		assertEquals("UA", server.last("/confirm").userAgent());

		int port = server.port();
		server.close();
		CommunicationManagerService.makeRequest(context, "http://localhost:" + port + "/confirm", cookies, "UA", true);
		Thread.sleep(200);
		// The failed send left the call at the head of the queue.
		assertEquals(1, CommunicationManagerService.callQueue.size());
		server = new LocalServer(port);
		// A start command retries the queue: the call goes out once and is removed.
		service.startCommand(0, 2);
		LocalServer.await(() -> CommunicationManagerService.callQueue.isEmpty() && server.count("/confirm") == 1);

		// presentQ false bypasses the queue; null cookies send no Cookie header.
		CommunicationManagerService.makeRequest(context, server.url("/click"), null, "UA", false);
		LocalServer.await(() -> server.count("/click") == 1);
	}

	@Test
	public void serviceKeepsTheLocationForTheAdRequestWhereTheAppMayUseIt() {
		// With a location permission, onCreate starts the location thread and requests updates.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		service = Robolectric.buildService(CommunicationManagerService.class).create();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.07);
		here.setLongitude(7.68);
		// No fix yet: the ad is requested without one, not held until the fix that comes in 3 s.
		new Timer().schedule(new TimerTask() {
			public void run() {
				shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
			}
		}, 3000);
		openReader();
		assertFalse(server.last("/adv").query().contains("lat="));
		// The simulated fix reaches onLocationChanged on that thread, which stores it in the
		// static field.
		LocalServer.await(() -> CommunicationManagerService.getCurrentlocation() != null);

		openReader();

		// The next request carries the latitude as given, followed by another parameter.
		assertTrue(server.last("/adv").query().contains("lat=45.07&"));
	}

	@Test
	public void linkInTheAdSendsTheClickAndCallsOnClick() {
		RSSReader reader = openReader();
		bridge(banner).setAdvInfo("{\"click\":\"" + server.url("/click") + "\"}");

		// Following the link fires PAGE_CLICK; the test then expects the click URL requested,
		// onClick logged and the link opened as a started activity.
		assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "http://localhost/ad"));

		LocalServer.await(() -> server.count("/click") == 1);
		assertTrue(logged("AD onClick"));
		assertEquals("http://localhost/ad", shadowOf(reader).getNextStartedActivity().getDataString());
	}

	@Test
	public void bannerHidesAfterDurationShowsAfterIntervalUpToTheMaximumAndPauseFreezesIt() {
		AdAgioADV adv = new AdAgioADV(openReader(), banner, "95", "posizione");
		// The test calls run() by hand, each call one tick, instead of waiting on a timer.
		AdAgioBehavior behavior = new AdAgioBehavior(adv, 0, 2, 1, 2);
		AdAgioBehavior.BannerBehaviorTimerTask task = behavior.new BannerBehaviorTimerTask();

		task.run();
		assertEquals(AdvState.HIDDEN, adv.getState());
		behavior.pauseExecution();
		// Ticks while paused don't count: after resume, two ticks bring the banner back.
		for (int i = 0; i < 5; i++) task.run();
		behavior.resumeExecution();
		task.run();
		task.run();
		assertEquals(AdvState.DEFAULT, adv.getState());
		task.run();
		assertEquals(AdvState.HIDDEN, adv.getState());
		// After one show and hide, further ticks keep it hidden: shows stop at the maximum.
		task.run();
		task.run();
		assertEquals(AdvState.HIDDEN, adv.getState());
	}

	@Test
	public void refreshReloadsBeforeTheDurationAndTheAdvsOwnRateWins() {
		AdAgioADV adv = new AdAgioADV(openReader(), banner, "95", "posizione");
		AdAgioBehavior behavior = new AdAgioBehavior(adv, 2, 0, 2, 0);
		// Stored in mTimerTask so the behavior can clear it, as asserted once it has reloaded.
		behavior.mTimerTask = behavior.new BannerBehaviorTimerTask();
		behavior.mTimerTask.run();
		// The first tick doesn't reload; the one /adv request is the reader's.
		assertEquals(1, server.count("/adv"));
		behavior.mTimerTask.run();
		LocalServer.await(() -> server.count("/adv") == 2);
		assertNull(behavior.mTimerTask);

		// The adv's own rate of 1 makes a behavior built with all zeros reload on its first tick.
		adv.setRefreshRate(1);
		new AdAgioBehavior(adv, 0, 0, 0, 0).new BannerBehaviorTimerTask().run();
		LocalServer.await(() -> server.count("/adv") == 3);
	}

	private static BasicClientCookie cookie(String name, String value, long expiry) {
		BasicClientCookie cookie = new BasicClientCookie(name, value);
		cookie.setDomain("localhost");
		cookie.setPath("/");
		cookie.setExpiryDate(new Date(expiry));
		return cookie;
	}

	@Test
	public void cookieStoreKeepsCookiesAcrossInstancesUntilTheyExpire() {
		long now = System.currentTimeMillis();
		PersistentCookieStore store = new PersistentCookieStore(context);
		store.addCookie(cookie("adagio", "1", now + 60000));
		// Same name, domain and path as the first, so it replaces it in place: two cookies, "2"
		// first.
		store.addCookie(cookie("adagio", "2", now + 60000));
		store.addCookie(cookie("breve", "x", now + 1000));

		PersistentCookieStore again = new PersistentCookieStore(context);
		assertEquals(2, again.getCookies().size());
		assertEquals("2", again.getCookies().get(0).getValue());
		// Five seconds on, breve's one-second expiry has passed but adagio's minute has not.
		assertTrue(again.clearExpired(new Date(now + 5000)));
		List<Cookie> left = new PersistentCookieStore(context).getCookies();
		assertEquals(1, left.size());
		assertEquals("adagio", left.get(0).getName());
		again.clear();
		// clear empties the file as well as the map.
		assertTrue(new PersistentCookieStore(context).getCookies().isEmpty());
	}
}
