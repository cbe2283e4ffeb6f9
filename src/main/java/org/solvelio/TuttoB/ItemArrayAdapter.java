/*
 * Binds each RSSItem to a row of R.layout.riga, reusing the recycled row the list passes in when
 * there is one.
 */
package org.solvelio.TuttoB;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * A row per feed item: title, date and, once GetImagesTask has loaded it, the image.
 */
public class ItemArrayAdapter extends ArrayAdapter<RSSItem> {

	public ItemArrayAdapter(Context context, List<RSSItem> items) {
		super(context, R.layout.riga, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View riga = convertView;
		if (riga == null)
			riga = LayoutInflater.from(getContext()).inflate(R.layout.riga, parent, false);
		// Every field is set on every call, so a recycled row keeps nothing of its last item; a
		// null image clears the picture.
		RSSItem item = getItem(position);
		((TextView) riga.findViewById(R.id.rigaTitolo)).setText(item.getTitle());
		((TextView) riga.findViewById(R.id.rigaData)).setText(item.getPubDate());
		((ImageView) riga.findViewById(R.id.rigaImmagine)).setImageBitmap(item.getImmagine());
		return riga;
	}
}
