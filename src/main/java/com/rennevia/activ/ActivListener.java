/*
 * Declares the callbacks an activity forwards to an observer. Each callback names the activity as
 * target, so one listener can serve several activities.
 */
package com.rennevia.activ;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public interface ActivListener {

    public void onCreate(Activity target, Bundle savedInstanceState);

    public void onPostCreate(Activity target, Bundle savedInstanceState);

    public void onStart(Activity target);

    public void onRestart(Activity target);

    public void onPause(Activity target);

    public void onResume(Activity target);

    public void onStop(Activity target);

    public void onDestroy(Activity target);

    //============================================================================
    // OPTIONS MENU
    //============================================================================
    
    public boolean onCreateOptionsMenu(Activity target, Menu menu);
    
    public boolean onPrepareOptionsMenu(Activity target, Menu menu);

    public boolean onMenuItemSelected(Activity target, int featureId, MenuItem item);

}
