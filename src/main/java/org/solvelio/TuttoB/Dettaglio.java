/*
 * Read-only result of Parser.Parse; since Parse puts "" for anything missing, the getters of its
 * results never return null.
 */
package org.solvelio.TuttoB;

/**
 * An article as Parser reads it: body (HTML), author, reads and the image's URL.
 */
public class Dettaglio {
	private String _testo;
	private String _autore;
	private String _letture;
	/**
	 * Absolute image URL, or "" when the page has none.
	 */
	private String _immagine;

	public Dettaglio(String testo, String autore, String letture, String immagine) {
		this._testo = testo;
		this._autore = autore;
		this._letture = letture;
		this._immagine = immagine;
	}

	public String getTesto() {
		return _testo;
	}

	public String getAutore() {
		return _autore;
	}

	public String getLetture() {
		return _letture;
	}

	public String getImmagine() {
		return _immagine;
	}
}
