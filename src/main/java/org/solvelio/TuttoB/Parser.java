/*
 * Fetches a page with Jsoup and maps four elements, found by id, into a Dettaglio. The fetch
 * blocks, so Parse belongs off the main thread.
 */
package org.solvelio.TuttoB;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Reads an article page. The page marks its parts with ids: testo (the body, kept as HTML),
 * autore, letture and immagine (an img).
 */
public class Parser {

	/**
	 * Never returns null: with no link, or on any failure, every field is "".
	 */
	public static Dettaglio Parse(String link) {
		try {
			Document doc = Jsoup.connect(link).get();
			Element testo = doc.getElementById("testo");
			Element autore = doc.getElementById("autore");
			Element letture = doc.getElementById("letture");
			Element immagine = doc.getElementById("immagine");
			// autore and letture give plain text; absUrl resolves the img src against the page
			// URL, or gives "" if it can't.
			return new Dettaglio(testo == null ? "" : testo.html(),
					autore == null ? "" : autore.text(),
					letture == null ? "" : letture.text(),
					immagine == null ? "" : immagine.absUrl("src"));
		} catch (Exception e) {
			return new Dettaglio("", "", "", "");
		}
	}
}
