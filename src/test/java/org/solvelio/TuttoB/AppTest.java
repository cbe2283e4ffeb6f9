/*
 * Drives the app's screens under Robolectric against a LocalServer that serves a generated RSS
 * feed, one article page and a PNG, then checks what each screen shows and which Intent it starts.
 * setUp registers the pages before each test and tearDown stops the server, so every test gets a
 * fresh port and an empty request log. Each screen is built with its arguments in a Bundle under
 * the android.intent.extra.INTENT extra, the same key the assertions read back from started
 * Intents. Loads finish on other threads, so tests poll with LocalServer.await, which also runs
 * the main looper.
 */
package org.solvelio.TuttoB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Article served at /a1: a paragraph with bold markup inside the div testo, spans autore and
	 * letture, and an img immagine whose relative src points at the PNG registered in setUp.
	 */
	private static final String ARTICLE = "<html><body><div id=\"testo\"><p>Tre punti <b>pesanti</b></p></div>"
			+ "<span id=\"autore\">Luca Bianchi</span><span id=\"letture\">412</span><img id=\"immagine\" src=\"/img.png\"></body></html>";
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = new LocalServer();
		// The path is relative to the working directory, so tests must run from the project root;
		// the bytes are served unchanged at /img.png.
		server.pages.put("/img.png", Files.readAllBytes(Path.of("stubs/site/torino.png")));
		// Three items, all with enclosures, so a full load of /feed.xml leads to three requests
		// for /img.png, which loadedReader waits for.
		server.page("/feed.xml", feed(true, "Primo", "Secondo", "Terzo")).page("/a1", ARTICLE);
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Item i gets the given title, link url("/a"+i) and a pubDate whose day is a literal 0
	 * followed by i+1. For example, the second title gets link /a1 and day 02. The day stays two
	 * digits only for up to nine titles. With enclosures true, each item also gets an enclosure
	 * pointing at /img.png.
	 */
	private String feed(boolean enclosures, String... titles) {
		StringBuilder xml = new StringBuilder("<rss><channel><title>Canale</title><link>http://canale</link>");
		for (int i = 0; i < titles.length; i++) {
			xml.append("<item><title>").append(titles[i]).append("</title><link>").append(server.url("/a" + i))
					.append("</link><pubDate>0").append(i + 1).append(" Dec 2026</pubDate>");
			if (enclosures) xml.append("<enclosure url=\"").append(server.url("/img.png")).append("\" type=\"image/png\"/>");
			xml.append("</item>");
		}
		return xml.append("</channel></rss>").toString();
	}

	private static Intent intent(Class<? extends Activity> screen, Bundle b) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("android.intent.extra.INTENT", b);
	}

	private RSSReader openReader(String link) {
		Bundle b = new Bundle();
		b.putString("titolo", "Torino");
		b.putString("link", link);
		return Robolectric.buildActivity(RSSReader.class, intent(RSSReader.class, b)).setup().get();
	}

	private RSSReader loadedReader() {
		RSSReader reader = openReader(server.url("/feed.xml"));
		// Checking only the adapter would let assertions on row images run before the bitmaps
		// arrive, so the three image requests and the finished image task are also awaited.
		LocalServer.await(() -> reader._adapter != null && server.count("/img.png") == 3
				&& reader._imagesTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
		return reader;
	}

	private ShowDescription openArticle(String link, Bitmap immagine) {
		Bundle b = new Bundle();
		b.putString("titolo", "Il Torino vince");
		b.putString("link", link);
		b.putString("data", "01 Dec 2026");
		// The flag follows whether a bitmap is passed; with null the screen has no image in its
		// Bundle and must fetch one itself.
		b.putBoolean("immagineDisponibile", immagine != null);
		b.putParcelable("immagine", immagine);
		return Robolectric.buildActivity(ShowDescription.class, intent(ShowDescription.class, b)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first walk that collects every ImageView under v in child order.
	 */
	private static void collect(View v, List<ImageView> images) {
		if (v instanceof ImageView) images.add((ImageView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), images);
	}

	@Test
	public void eachTeamImageOpensRSSReaderWithItsTitleAndLink() {
		Squadre squadre = Robolectric.buildActivity(Squadre.class).setup().get();
		List<ImageView> images = new ArrayList<>();
		collect(squadre.findViewById(android.R.id.content), images);
		assertEquals(22, images.size());
		List<String> links = new ArrayList<>();
		for (ImageView image : images) {
			image.performClick();
			Intent started = shadowOf(squadre).getNextStartedActivity();
			assertEquals(RSSReader.class.getName(), started.getComponent().getClassName());
			Bundle b = started.getBundleExtra("android.intent.extra.INTENT");
			// The name is the clicked image's sibling at index 1, so each image and its name must
			// share a parent, with the name second.
			TextView name = (TextView) ((ViewGroup) image.getParent()).getChildAt(1);
			assertEquals(name.getText().toString(), b.getString("titolo"));
			// Links are matched only in form against port 8080, never fetched; the distinct count
			// below rules out two images sharing a feed.
			assertTrue(b.getString("link").matches("http://localhost:8080/\\w+\\.xml"));
			links.add(b.getString("link"));
		}
		assertEquals(22, links.stream().distinct().count());
	}

	@Test
	public void readerListsTheFeedItemsWithDatesAndImages() {
		RSSReader reader = loadedReader();

		assertEquals("Torino", text(reader, R.id.titoloRss));
		ListView list = reader.findViewById(R.id.itemlist);
		assertEquals(3, list.getAdapter().getCount());
		// Position 1 is the second feed item, which feed() built with title Secondo and day 02.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Secondo", ((TextView) row.findViewById(R.id.rigaTitolo)).getText().toString());
		assertEquals("02 Dec 2026", ((TextView) row.findViewById(R.id.rigaData)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.rigaImmagine)).getDrawable()).getBitmap());
	}

	@Test
	public void readerShowsTheToastAndClosesWhenTheFeedFails() {
		// No page is registered at this path, so LocalServer answers 404 and the load fails.
		RSSReader reader = openReader(server.url("/nessuno.xml"));
		LocalServer.await(() -> reader.isFinishing());
		assertEquals("Impossibile caricare.\nVerificare la connessione", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshLoadsTheFeedAgainButNotWhileALoadRuns() {
		RSSReader reader = loadedReader();
		server.page("/feed.xml", feed(true, "Nuovo"));

		// The second call comes while the first load still runs; the count of 2 below, one initial
		// load plus one refresh, holds only if that call is ignored.
		reader.refresh(null);
		reader.refresh(null);
		LocalServer.await(() -> reader._adapter.getCount() == 1
				&& reader._feedTask.getStatus() == android.os.AsyncTask.Status.FINISHED);

		assertEquals(2, server.count("/feed.xml"));
		assertEquals("Nuovo", reader._adapter.getItem(0).getTitle());
	}

	@Test
	public void progressGoesWhenALoadEndsAfterTheScreenStoppedAndWhenItIsDestroyed() throws Exception {
		for (Class<? extends Activity> screen : List.of(RSSReader.class, ShowDescription.class)) {
			// A bare socket on a free port never answers, so each screen's load hangs until the
			// test accepts and drops its connection.
			ServerSocket silent = new ServerSocket(0);
			Bundle b = new Bundle();
			b.putString("link", "http://localhost:" + silent.getLocalPort() + "/");
			// This instance is destroyed while its load still hangs, and its dialog must already
			// be hidden.
			Robolectric.buildActivity(screen, intent(screen, b)).setup().pause().stop().destroy();
			Dialog destroyed = ShadowDialog.getLatestDialog();
			// This instance is only stopped, so its dialog can stay up until its load ends.
			Robolectric.buildActivity(screen, intent(screen, b)).setup().pause().stop();
			Dialog stopped = ShadowDialog.getLatestDialog();
			// Each accept blocks until one of the two screens connects; closing at once with no
			// reply ends that screen's load.
			silent.accept().close();
			silent.accept().close();
			silent.close();
			assertFalse(destroyed.isShowing());
			// The stopped screen's dialog hides only after the failed load is delivered on the
			// main looper, so it is polled.
			LocalServer.await(() -> !stopped.isShowing());
		}
	}

	@Test
	public void itemTapOpensShowDescriptionWithTheItem() {
		RSSReader reader = loadedReader();
		ListView list = reader.findViewById(R.id.itemlist);

		// Position and id 2 select the third item, with feed link /a2 and day 03.
		list.performItemClick(null, 2, 2);

		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(ShowDescription.class.getName(), started.getComponent().getClassName());
		Bundle b = started.getBundleExtra("android.intent.extra.INTENT");
		assertEquals("Terzo", b.getString("titolo"));
		assertEquals(server.url("/a2"), b.getString("link"));
		assertEquals("03 Dec 2026", b.getString("data"));
		assertTrue(b.getBoolean("immagineDisponibile"));
		// Every item had an enclosure, so the downloaded bitmap travels on with the flag set.
		assertNotNull(b.getParcelable("immagine"));
	}

	@Test
	public void articleShowsBodyAuthorReadsAndTheDownloadedImage() {
		ShowDescription article = openArticle(server.url("/a1"), null);
		LocalServer.await(() -> ((ImageView) article.findViewById(R.id.dettImmagine)).getDrawable() != null);

		assertEquals("Il Torino vince", text(article, R.id.dettTitolo));
		assertEquals("01 Dec 2026", text(article, R.id.ribbonData));
		// The bold tag must come out as plain text; surrounding whitespace is ignored.
		assertEquals("Tre punti pesanti", text(article, R.id.dettTesto).trim());
		assertEquals("Luca Bianchi", text(article, R.id.ribbonAutore));
		assertEquals("412", text(article, R.id.letture));
	}

	@Test
	public void articleWithoutBodyClosesWithTheToastAndNoBundleShowsErrore() {
		// An autore span but no testo div, so the body is missing.
		server.page("/vuoto", "<html><body><span id=\"autore\">X</span></body></html>");
		ShowDescription article = openArticle(server.url("/vuoto"), null);
		LocalServer.await(() -> article.isFinishing());
		assertEquals("Impossibile caricare.\nVerificare la connessione", ShadowToast.getTextOfLatestToast());

		// Built with no extras at all, the screen falls back to the title Errore.
		ShowDescription noBundle = Robolectric.buildActivity(ShowDescription.class).setup().get();
		assertEquals("Errore", text(noBundle, R.id.dettTitolo));
	}

	@Test
	public void shareOpensAChooserForTheTitleAndLink() {
		ShowDescription article = openArticle(server.url("/a1"), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

		article.shareClick(null);

		Intent chooser = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the SEND intent in EXTRA_INTENT; the subject is the title and the text
		// is the article link.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Il Torino vince", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(server.url("/a1"), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void dashboardGoesBackToMain() {
		for (Activity screen : new Activity[] {loadedReader(), openArticle(server.url("/a1"), null)}) {
			screen.findViewById(R.id.dashboard).performClick();
			assertEquals(Main.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			assertTrue(screen.isFinishing());
		}
	}

	/**
	 * Runs RSSHandler over an XML string with the JDK SAX parser, with no network, and returns the
	 * feed it collected.
	 */
	private RSSFeed parse(String xml) throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		RSSHandler handler = new RSSHandler();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
		return handler.getFeed();
	}

	@Test
	public void handlerReadsItemsInOrderWithAndWithoutEnclosures() throws Exception {
		// The entity &amp; must come back decoded inside one title; item 1 got link /a1 from
		// feed().
		RSSFeed with = parse(feed(true, "Uno &amp; due", "Tre"));
		assertEquals(2, with.getAllItems().size());
		assertEquals("Uno & due", with.getItem(0).getTitle());
		assertEquals(server.url("/a1"), with.getItem(1).getLink());
		assertEquals("02 Dec 2026", with.getItem(1).getPubDate());
		assertEquals(server.url("/img.png"), with.getItem(1).getEnclosure());

		RSSFeed without = parse(feed(false, "Solo"));
		assertEquals("Solo", without.getItem(0).getTitle());
		assertNull(without.getItem(0).getEnclosure());
	}

	@Test
	public void parserGivesEmptyFieldsWithNoLinkOrNoAnswer() {
		// The URL is taken before closing, so it names a port with nothing listening; both a null
		// link and a refused connection must give empty strings, not null.
		String closed = server.url("/a1");
		server.close();
		for (String link : new String[] {null, closed}) {
			Dettaglio dett = Parser.Parse(link);
			assertEquals("", dett.getTesto());
			assertEquals("", dett.getAutore());
			assertEquals("", dett.getLetture());
			assertEquals("", dett.getImmagine());
		}
	}
}
