/*
 * Shows one RSS feed as a list and opens a detail screen for a tapped item. onCreate takes the
 * feed URL and heading from the launching intent's bundle, shows a progress dialog and starts
 * GetFeedTask, which downloads and SAX-parses the feed off the UI thread into the shared feed
 * field. Its onPostExecute fills the list, dismisses the dialog and starts GetImagesTask, which
 * stores each item's enclosure bitmap in the same items. A tapped item's fields go in a bundle to
 * ShowDescription. The ad view is set up in onCreate and loaded on each onResume.
 */
package org.solvelio.TuttoB;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvoto.adagiosdk.AdAgioADListener;
import com.telvoto.adagiosdk.AdAgioADV;
import com.telvoto.adagiosdk.AdAgioException;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RSSReader
	extends Activity
	implements AdapterView.OnItemClickListener {
	
	private ProgressDialog dialog;
	public final String tag = "RSSReader";
	/**
	 * Feed URL from the launching bundle's link key. It stays empty when no bundle arrives; new
	 * URL("") then throws, getFeed returns null and the screen closes with the toast.
	 */
	public String LinkRss = "";
	private RSSFeed feed = null;
	/**
	 * Built in UpdateDisplay. GetImagesTask notifies it of changes, so UpdateDisplay has to run
	 * before that task starts.
	 */
	ItemArrayAdapter _adapter;
	protected RelativeLayout _contLayout;
	GetFeedTask _feedTask;
	GetImagesTask _imagesTask; 
	public boolean shouldRestoreTimers = true;

    public RSSReader() {
        shouldRestoreTimers = true;
    }
    
   @Override
   public void onCreate(Bundle icicle) {
      shouldRestoreTimers = false;
      super.onCreate(icicle);
      setContentView(R.layout.lista);

      createElements();

      Intent startingIntent = getIntent();

      if (startingIntent != null) {
			Bundle b = startingIntent.getBundleExtra("android.intent.extra.INTENT");
			if (b != null) {
				LinkRss = b.getString("link");
				TextView titolo = (TextView) findViewById(R.id.titoloRss);
				titolo.setText(b.getString("titolo"));
			}
		}
      
      // Starts a load only if no task exists or the last one has finished, the same guard refresh
      // uses, so two loads never write feed at the same time.
      if (_feedTask == null ||_feedTask.getStatus().equals(AsyncTask.Status.FINISHED))
      {
    	  dialog = ProgressDialog.show(RSSReader.this, "", "Caricamento...", true);
    	  _feedTask = new GetFeedTask();
          _feedTask.execute(this);
      }
      
      // Configured here but loaded in onResume, which follows onCreate. The listener only logs
      // clicks, received ads and failures.
      advertising = new AdAgioADV(this, R.id.myAdView1);  
      advertising.setClientId("95"); 
      advertising.setPositionId("4wm_crs_ttba_and_ft"); 
      advertising.setRefreshRate(10); 
      advertising.addADListener(new AdAgioADListener() {
    	    @Override  
    	    public void onClick() {
    	    	Log.d("TuttoB", "AD onClick");
    	    }     
    	    @Override  
    	    public void onAdReceived() { 
    	    	Log.d("TuttoB", "AD onAdReceived");
    	    } 

    	    @Override
    	    public void onAdFailure() { 
    	    	Log.d("TuttoB", "AD onAdFailure");
    	    } 
    	});
   }

	private void createElements() {
		_contLayout = (RelativeLayout) findViewById(R.id.PlaceHolderImage);

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        if (dialog != null)
        	dialog.dismiss();
        dialog = null;
	}
	
	  AdAgioADV advertising;
	  
	  @Override
	    protected void onPause() {
	       super.onPause();	       
	    }
	    
	  
	  @Override
	    protected void onResume() {
	        super.onResume();
	        
	        // Requests an ad on every resume. Failures are only printed, so the feed screen works
	        // without ads.
	        try {Log.d("TuttoB", "AD LoadAdv");
				advertising.loadAdv();
			} catch (JSONException e) { 
				e.printStackTrace();
			}catch (InterruptedException e) {			
				e.printStackTrace();
			}catch (AdAgioException e){				
				e.printStackTrace();
			}
	  }

	  
	/**
	 * Opens the URL and parses synchronously, so it must run off the UI thread, as it does in
	 * GetFeedTask. Any failure, such as a bad URL, a network error or malformed XML, returns null
	 * instead of throwing.
	 */
	private RSSFeed getFeed(String urlToRssFeed) {
		// setup the url
		RSSFeed feed = null;
		try
		{
			URL url = new URL(urlToRssFeed);

			// create the factory
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// create a parser
			SAXParser parser = factory.newSAXParser();
			// create the reader (scanner)
			XMLReader xmlreader = parser.getXMLReader();
			// never fetch external entities referenced by the feed
			xmlreader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// instantiate our handler
			RSSHandler theRssHandler = new RSSHandler();
			// assign our handler
			xmlreader.setContentHandler(theRssHandler);
			// get our data via the url class

			InputStream stream = url.openStream();
			InputSource is = new InputSource(stream);

			// perform the synchronous parse, then close the connection's stream
			try {
				xmlreader.parse(is);
			} finally {
				stream.close();
			}
			// get the results
			feed = theRssHandler.getFeed();
		}catch (Exception ee)
		{
			// if we have a problem, simply return null
			return null;
		}
		return feed;
	}
 
	/**
	 * Runs on the UI thread from GetFeedTask.onPostExecute. With a feed it binds a new adapter and
	 * scrolls to the top. Without one it shows a connection toast and finishes the activity
	 * instead of leaving an empty list.
	 */
	private void UpdateDisplay() {
		ImageView ivDashboard = (ImageView) findViewById(R.id.dashboard);

		ivDashboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), Main.class);
				RSSReader.this.startActivity(intent);
				finish();
			}
		});

		ListView itemlist = (ListView) findViewById(R.id.itemlist);
        if (feed != null)
        {
        	_adapter = new ItemArrayAdapter(this, feed.getAllItems());
            itemlist.setAdapter(_adapter);
            itemlist.setOnItemClickListener(this);
            itemlist.setSelection(0);
        }else{
        	Toast connAssente = Toast.makeText(this, "Impossibile caricare.\nVerificare la connessione", Toast.LENGTH_LONG);
        	connAssente.show();
        	finish();
        }
        
	}

	public void refresh(View v)
	{
		if (_feedTask == null ||_feedTask.getStatus().equals(AsyncTask.Status.FINISHED))
		{
			dialog = ProgressDialog.show(RSSReader.this, "", "Caricamento...", true);
			_feedTask = new GetFeedTask();
	          _feedTask.execute(this);
		}
	}
	
	protected class GetFeedTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context...params) {			
			feed = getFeed(LinkRss);
			return "finito";
		}

		@Override
		protected void onPostExecute(String result) {
			// UpdateDisplay must come before GetImagesTask, because image progress updates notify
			// the adapter it creates. If the load failed, the image task still starts, but feed is
			// null, so its loop never runs.
			UpdateDisplay();
			// dialog is dismissed and cleared in onDestroy, so a load that ends after the screen is
			// gone skips the dismiss.
			if (dialog != null)
				dialog.dismiss();
			
			if (_imagesTask == null ||_imagesTask.getStatus().equals(AsyncTask.Status.FINISHED))
		      {
		          _imagesTask = new GetImagesTask();
		          _imagesTask.execute(getApplicationContext());
		      }
		}

	}

	protected class GetImagesTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context...params) {
			List<RSSItem> listaItem =null; 
			if (feed != null)
	 			listaItem = feed.getAllItems();
			
			if (listaItem != null)
			{
				// Downloads one item at a time. A 10-item feed makes 10 requests and redraws the
				// list 10 times.
				for (Integer i = 0; i < listaItem.size(); i++)
				{
					listaItem.get(i).setImmagine(Utility.GetImageBitmap(getApplicationContext(), listaItem.get(i).getEnclosure()));		
					// The value is ignored. The call only moves the adapter refresh onto the UI
					// thread.
					publishProgress(0);
				}
			}
			return "finito";
		}
		
		@Override
		protected void onProgressUpdate(Integer ... progress) {			
			_adapter.notifyDataSetChanged();			
		}

		@Override
		protected void onPostExecute(String result) {}
	}
	
	/**
	 * ShowDescription reads these same keys. immagineDisponibile depends only on whether the item
	 * has an enclosure, and GetImagesTask may not have stored that bitmap yet. If the bitmap
	 * passed is null, ShowDescription downloads it itself.
	 */
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		Log.i("RSSReader", "item clicked! [" + feed.getItem(position).getTitle() + "]");
		Intent itemintent = new Intent(this, ShowDescription.class);

		Bundle b = new Bundle();
		b.putString("titolo", feed.getItem(position).getTitle());
		b.putString("link", feed.getItem(position).getLink());
		b.putString("data", feed.getItem(position).getPubDate());
		b.putBoolean("immagineDisponibile", feed.getItem(position).getEnclosure() != null);
		b.putParcelable("immagine", feed.getItem(position).getImmagine());
		
		itemintent.putExtra("android.intent.extra.INTENT", b);
		this.startActivityForResult(itemintent, 0);
	}
}
