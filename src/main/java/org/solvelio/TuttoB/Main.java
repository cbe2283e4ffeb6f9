/*
 * Launcher activity showing R.layout.main; apriSquadre has the public, View-taking form a layout
 * onClick needs, and starts Squadre.
 */
package org.solvelio.TuttoB;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Launcher screen: its one control opens Squadre.
 */
public class Main
  extends Activity
   {

	  @Override
	   public void onCreate(Bundle icicle) {
		  super.onCreate(icicle);
		  setContentView(R.layout.main);
	  }

	  public void apriSquadre(View v)
	  {
		  startActivity(new Intent(this, Squadre.class));
	  }
    }
