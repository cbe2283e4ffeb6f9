/*
 * Growable item list filled by RSSHandler; getAllItems returns the list itself, so later additions
 * show through it.
 */
package org.solvelio.TuttoB;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of an RSS feed, in feed order.
 */
public class RSSFeed {
	private List<RSSItem> _itemlist = new ArrayList<RSSItem>();

	void addItem(RSSItem item) {
		_itemlist.add(item);
	}

	public RSSItem getItem(int location) {
		return _itemlist.get(location);
	}

	public List<RSSItem> getAllItems() {
		return _itemlist;
	}
}
