/*
 * Shows one article's details and lets the user share its link. onCreate reads the bundle
 * RSSReader builds, fills in title and date, shows a progress dialog and starts GetDetailsTask.
 * That task calls Parser.Parse on the link off the UI thread and stores the result in dett. Its
 * onPostExecute closes the screen if the text is empty. Otherwise it shows the HTML text, author,
 * read count and image, downloading the image with GetImagesTask when the bundle carried none.
 */
package org.solvelio.TuttoB;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvoto.adagiosdk.AdAgioADV;
import com.telvoto.adagiosdk.AdAgioException;

import org.json.JSONException;

public class ShowDescription
   extends Activity
    {
	
	protected RelativeLayout _contLayout;
	private Dettaglio dett;
	/**
	 * Bitmap from the bundle or from GetImagesTask. Null means there is no image to show yet.
	 */
	private Bitmap image = null;
	GetImagesTask _imagesTask; 
	private ProgressDialog dialog;
	/**
	 * Article URL from the bundle, used both to fetch details and as the text that gets shared.
	 */
	private String link;
	public boolean shouldRestoreTimers = true;
	
	   @Override
	   public void onCreate(Bundle icicle) {
		   shouldRestoreTimers = false;
		   super.onCreate(icicle);
		   setContentView(R.layout.showdescription);
		   
     	 createElements();  
		  ImageView ivDashboard = (ImageView)findViewById(R.id.dashboard);
		   
			  ivDashboard.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), Main.class);			
						ShowDescription.this.startActivity(intent);
						finish();
					}
				});
			  
		 Intent startingIntent = getIntent(); 
		 if(startingIntent != null){
		   Bundle b = startingIntent.getBundleExtra("android.intent.extra.INTENT");    	
		   // With no bundle, only an error title is shown: no dialog opens and no details task
		   // starts.
		   if (b == null)
		   {
		   		TextView titolo = (TextView)findViewById(R.id.dettTitolo);
		   		titolo.setText("Errore");
		   }else{
	        	image = null;
	        	
	        	link =b.getString("link"); 
					TextView titolo = (TextView)findViewById(R.id.dettTitolo);
					titolo.setText(b.getString("titolo"));
					TextView ribbonData = (TextView)findViewById(R.id.ribbonData);
					ribbonData.setText(b.getString("data"));
					dialog = ProgressDialog.show(ShowDescription.this, "", "Caricamento...", true);
							
					// The bitmap is taken only when RSSReader flagged an enclosure. It may still
					// be null, and GetDetailsTask then downloads it.
					if (b.getBoolean("immagineDisponibile"))
					{
						image = (Bitmap)b.getParcelable("immagine");
					}
					
					    GetDetailsTask _detailsTask = new GetDetailsTask();
				        _detailsTask.execute(this);
			}
		 }
	  }
	   
	  private void createElements() {
			_contLayout = (RelativeLayout) findViewById(R.id.PlaceHolderImage);

			// A local ad view, loaded once per creation rather than on each resume.
			AdAgioADV advertising = new AdAgioADV(this, R.id.myAdView1);  
			 
			 advertising.setClientId("95"); 
			 advertising.setPositionId("4wm_crs_ttba_and_ft"); 
			 advertising.setRefreshRate(10); 
			 try {
					advertising.loadAdv();
				} catch (JSONException e) {
					e.printStackTrace();
				}catch (InterruptedException e) {
					e.printStackTrace();
				}catch (AdAgioException e){
					e.printStackTrace();
				}
		}
	  
		@Override
		public void onDestroy() {
			super.onDestroy();
	        if (dialog != null)
	        	dialog.dismiss();
	        dialog = null;
		}
	  
	  @Override
	    protected void onPause() {
	       super.onPause();
	       
	    }
	    
	  
	  @Override
	    protected void onResume() {
	        super.onResume();
	  }
	  
	  /**
	   * Shares whatever the title view shows. Without a bundle that is "Errore", and link is still
	   * null.
	   */
	  public void shareClick(View v)
	  { 
		 TextView titolo = (TextView) findViewById(R.id.dettTitolo);
	     share(titolo.getText().toString(), link);
	  }
	  
	  private void share(String soggetto, String contenuto)
	  {
		  // ACTION_SEND with text/plain puts the title in the subject and the link in the body.
		  // The chooser lets the user pick the receiving app.
		  Intent intent = new Intent(Intent.ACTION_SEND);
		  intent.setType("text/plain");
		  intent.putExtra(Intent.EXTRA_SUBJECT, soggetto);
		  intent.putExtra(Intent.EXTRA_TEXT, contenuto);
		  startActivity(Intent.createChooser(intent, "Condividi con..."));
	  }
	  
	  protected class GetImagesTask extends AsyncTask<Context, Integer, String> {

			@Override
			protected String doInBackground(Context...params) {
				// dett is set by now, because this task starts only from
				// GetDetailsTask.onPostExecute, after the parse has assigned it.
				image = Utility.GetImageBitmap(getBaseContext(), dett.getImmagine());
				return "finito";
			}
			
			@Override
			protected void onPostExecute(String result) {
				if (image != null)
				{
					ImageView immagine =(ImageView)findViewById(R.id.dettImmagine);
					immagine.setImageBitmap(image);
				}
			}
	  }
	  
	  protected class GetDetailsTask extends AsyncTask<Context, Integer, String> {
			@Override
			protected String doInBackground(Context...params) {
				 dett = Parser.Parse(link);
				 return "finito";
			}
			
			@Override
			protected void onPostExecute(String result) {
				
			    // Empty text marks a failed load, so the screen shows a toast and finishes instead
			    // of a blank article.
			    if ("".equals(dett.getTesto()))
			    {
			    	Toast connAssente = Toast.makeText(getBaseContext(), "Impossibile caricare.\nVerificare la connessione", Toast.LENGTH_LONG);
		        	connAssente.show(); 
		        	finish();
			    }else{
			    	TextView testo =(TextView)findViewById(R.id.dettTesto);
		        	
		        	// Html.fromHtml turns the article markup into styled text, which the view
		        	// stores as a Spannable.
		        	testo.setText(Html.fromHtml(dett.getTesto()), TextView.BufferType.SPANNABLE);
		    		
		        	ImageView immagine =(ImageView)findViewById(R.id.dettImmagine);
		    		
		    		if (image != null)
		    		{
		    			immagine.setImageBitmap(image);
		    		}else{
		    			// Downloads the image only when the bundle gave none and no earlier
		    			// download is still pending or running.
		    			if (_imagesTask == null ||_imagesTask.getStatus().equals(AsyncTask.Status.FINISHED))
		    		      {
		    		          _imagesTask = new GetImagesTask();
		    		          _imagesTask.execute(getApplicationContext());
		    		      }
		    		}
		     		
		        	TextView ribbonAutore = (TextView)findViewById(R.id.ribbonAutore);
		        	ribbonAutore.setText(dett.getAutore());
		        	TextView letture = (TextView)findViewById(R.id.letture);
		    		letture.setText(dett.getLetture());
			    }
	    		// Dismissed on both paths. dialog is null if onDestroy already ran.
	    		if (dialog != null)
	    			dialog.dismiss();
			}

		}
	}
