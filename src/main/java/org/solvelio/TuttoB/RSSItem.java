/*
 * Mutable holder that RSSHandler fills one field at a time. Fields the feed lacks stay null, and
 * the image stays null until set, which the adapter shows as no picture.
 */
package org.solvelio.TuttoB;

import android.graphics.Bitmap;

/**
 * One item of an RSS feed. immagine is the image at enclosure, set once it is downloaded.
 */
public class RSSItem {
	private String _title;
	private String _link;
	private String _pubDate;
	private String _enclosure;
	private Bitmap _immagine;

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		this._title = title;
	}

	public String getLink() {
		return _link;
	}

	public void setLink(String link) {
		this._link = link;
	}

	public String getPubDate() {
		return _pubDate;
	}

	public void setPubDate(String pubDate) {
		this._pubDate = pubDate;
	}

	public String getEnclosure() {
		return _enclosure;
	}

	/**
	 * The enclosure's url attribute as read; null when it has none.
	 */
	public void setEnclosure(String enclosure) {
		this._enclosure = enclosure;
	}

	public Bitmap getImmagine() {
		return _immagine;
	}

	public void setImmagine(Bitmap immagine) {
		this._immagine = immagine;
	}
}
