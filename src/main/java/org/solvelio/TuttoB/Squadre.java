/*
 * Shows a set of team images and, when one is tapped, opens the feed reader for that team.
 * onCreate inflates the layout and then gives every image a click listener. Each listener carries
 * that team's title and feed URL, both read from string resources, in the bundle RSSReader
 * expects.
 */
package org.solvelio.TuttoB;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class Squadre
  extends Activity
   {
	 
	  @Override
	   public void onCreate(Bundle icicle) {
		  super.onCreate(icicle);
		  setContentView(R.layout.squadre);
		  
		 // Listeners can be attached only after setContentView, because findViewById searches the
		 // inflated layout.
		 SettaListeners();
		 
	  }
	  
	  /**
	   * One call per team. Adding a team needs an ImageView id in the squadre layout, matching
	   * titolo_ and link_ strings, and a line here. An id missing from the layout gives a null
	   * view, and SettaListener then throws.
	   */
	  private void SettaListeners()
	  {
		  // View ids and string names are not always spelled alike: the Jstabia image uses the
		  // juvestabia strings, and Samp uses the sampdoria ones.
		  SettaListener((ImageView)findViewById(R.id.albino), getResources().getString(R.string.titolo_albino), getResources().getString(R.string.link_albino));
		  SettaListener((ImageView)findViewById(R.id.ascoli), getResources().getString(R.string.titolo_ascoli), getResources().getString(R.string.link_ascoli));
		  SettaListener((ImageView)findViewById(R.id.bari), getResources().getString(R.string.titolo_bari), getResources().getString(R.string.link_bari));
		  SettaListener((ImageView)findViewById(R.id.brescia), getResources().getString(R.string.titolo_brescia), getResources().getString(R.string.link_brescia));
		  SettaListener((ImageView)findViewById(R.id.Cittadella), getResources().getString(R.string.titolo_cittadella), getResources().getString(R.string.link_cittadella));
		  SettaListener((ImageView)findViewById(R.id.Crotone), getResources().getString(R.string.titolo_crotone), getResources().getString(R.string.link_crotone));
		  SettaListener((ImageView)findViewById(R.id.Empoli), getResources().getString(R.string.titolo_empoli), getResources().getString(R.string.link_empoli));
		  SettaListener((ImageView)findViewById(R.id.Grosseto), getResources().getString(R.string.titolo_grosseto), getResources().getString(R.string.link_grosseto));
		  SettaListener((ImageView)findViewById(R.id.Gubbio), getResources().getString(R.string.titolo_gubbio), getResources().getString(R.string.link_gubbio));
		  SettaListener((ImageView)findViewById(R.id.Jstabia), getResources().getString(R.string.titolo_juvestabia), getResources().getString(R.string.link_juvestabia));
		  SettaListener((ImageView)findViewById(R.id.Livorno), getResources().getString(R.string.titolo_livorno), getResources().getString(R.string.link_livorno));
		  SettaListener((ImageView)findViewById(R.id.Modena), getResources().getString(R.string.titolo_modena), getResources().getString(R.string.link_modena));
		  SettaListener((ImageView)findViewById(R.id.Nocerina), getResources().getString(R.string.titolo_nocerina), getResources().getString(R.string.link_nocerina));
		  SettaListener((ImageView)findViewById(R.id.Padova), getResources().getString(R.string.titolo_padova), getResources().getString(R.string.link_padova));
		  SettaListener((ImageView)findViewById(R.id.Pescara), getResources().getString(R.string.titolo_pescara), getResources().getString(R.string.link_pescara));
		  SettaListener((ImageView)findViewById(R.id.Reggina), getResources().getString(R.string.titolo_reggina), getResources().getString(R.string.link_reggina));
		  SettaListener((ImageView)findViewById(R.id.Samp), getResources().getString(R.string.titolo_sampdoria), getResources().getString(R.string.link_sampdoria));
		  SettaListener((ImageView)findViewById(R.id.Sassuolo), getResources().getString(R.string.titolo_sassuolo), getResources().getString(R.string.link_sassuolo));
		  SettaListener((ImageView)findViewById(R.id.Torino), getResources().getString(R.string.titolo_torino), getResources().getString(R.string.link_torino));
		  SettaListener((ImageView)findViewById(R.id.Varese), getResources().getString(R.string.titolo_varese), getResources().getString(R.string.link_varese));
		  SettaListener((ImageView)findViewById(R.id.Verona), getResources().getString(R.string.titolo_verona), getResources().getString(R.string.link_verona));
		  SettaListener((ImageView)findViewById(R.id.Vicenza), getResources().getString(R.string.titolo_vicenza), getResources().getString(R.string.link_vicenza));
		
	  }
	  
	  /**
	   * The parameters are final so the anonymous listener can capture them, so each listener
	   * keeps its own title and link.
	   */
	  private void SettaListener(android.widget.ImageView immagine, final String titolo, final String link)
	  {
		  immagine.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The intent is built with the application context, but startActivity is
					// called on this activity, so no new-task flag is needed.
					Intent intent = new Intent(getApplicationContext(), RSSReader.class);
					
					// RSSReader reads link and titolo from a bundle stored under the
					// android.intent.extra.INTENT key, so both key names must stay in step with
					// it.
					Bundle b = new Bundle();
					b.putString("link", link);
					b.putString("titolo", titolo);
					
					intent.putExtra("android.intent.extra.INTENT", b);
					startActivity(intent);
				}
			});
		  
	  }
    }
