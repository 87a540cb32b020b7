/*
 * Gives a listener that does nothing, for subclassing. A subclass overrides only the callbacks it
 * needs, and every other lifecycle method stays empty.
 */
package com.rennevia.activ;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class DefaultActivListener implements ActivListener {

    @Override
    public void onCreate(Activity target, Bundle savedInstanceState) {
    }

    @Override
    public void onPostCreate(Activity target, Bundle savedInstanceState) {
    }

    @Override
    public void onStart(Activity target) {
    }

    @Override
    public void onRestart(Activity target) {
    }

    @Override
    public void onPause(Activity target) {
    }

    @Override
    public void onResume(Activity target) {
    }

    @Override
    public void onStop(Activity target) {
    }

    @Override
    public void onDestroy(Activity target) {
    }

    //============================================================================
    // OPTIONS MENU
    //============================================================================
    
    @Override
    public boolean onCreateOptionsMenu(Activity target, Menu menu) {
	    // Returning false leaves the combined OR result to the other listeners and to the
	    // framework, so this default never forces a menu to show or marks a selection as handled.
	    return false;
    }
	    
    @Override
    public boolean onPrepareOptionsMenu(Activity target, Menu menu) {
	    return false;
    }

	@Override
    public boolean onMenuItemSelected(Activity target, int featureId, MenuItem item) {
	    return false;
    }

}
