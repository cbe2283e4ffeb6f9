/*
 * Builds an RSSFeed from SAX events. startElement opens an item or reads an enclosure's url, and
 * characters collects text. endElement stores title, link and pubDate in the open item, or closes
 * the item into the feed.
 */
package org.solvelio.TuttoB;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for RSSReader.getFeed. The reader is not namespace-aware, so elements are matched
 * by qName. Text may arrive in several characters() calls and is collected until the element ends.
 */
public class RSSHandler extends DefaultHandler {
	private RSSFeed _feed = new RSSFeed();
	private RSSItem _item;
	private StringBuilder _testo = new StringBuilder();

	public RSSFeed getFeed() {
		return _feed;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		// Cleared at every start tag, so only leaf elements such as title end with exactly their
		// own text.
		_testo.setLength(0);
		if (qName.equals("item")) {
			_item = new RSSItem();
		} else if (qName.equals("enclosure") && _item != null) {
			_item.setEnclosure(atts.getValue("url"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Channel elements share these names; only those inside an item are kept.
		if (_item == null)
			return;
		// Trimmed, so whitespace around a value in the XML is dropped.
		String testo = _testo.toString().trim();
		if (qName.equals("item")) {
			_feed.addItem(_item);
			_item = null;
		} else if (qName.equals("title")) {
			_item.setTitle(testo);
		} else if (qName.equals("link")) {
			_item.setLink(testo);
		} else if (qName.equals("pubDate")) {
			_item.setPubDate(testo);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		_testo.append(ch, start, length);
	}
}
