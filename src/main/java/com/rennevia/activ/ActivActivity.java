/*
 * Turns an Android activity's lifecycle and options-menu callbacks into events for pluggable
 * listeners. Each override first runs the framework's own handling, then hands the same call to an
 * ActivActivityImpl helper, which passes it to every registered ActivListener along with this
 * activity. Listeners can be added or removed at any time through this class, and they then
 * receive the callbacks that follow.
 */
package com.rennevia.activ;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class ActivActivity extends Activity {
	
	private ActivActivityImpl impl; 

	/**
	 * The helper is built in the constructor, not in onCreate, so listeners can be registered
	 * before the first lifecycle callback arrives.
	 */
	public ActivActivity() {
		impl = new ActivActivityImpl(this);
	}

	public void addActivListener(ActivListener aListener) {
		impl.addActivListener(aListener);
	}

	public void removeActivListener(ActivListener aListener) {
		impl.removeActivListener(aListener);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework's handling runs first, so listeners see an activity whose own creation
        // step has already been done.
        impl.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    	impl.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	impl.onStart();
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
    	impl.onRestart();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	impl.onPause();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	impl.onResume();
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	impl.onStop();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	impl.onDestroy();
    }

    //============================================================================
    // OPTIONS MENU
    //============================================================================
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    boolean result = super.onCreateOptionsMenu(menu);
	    // The |= operator always evaluates its right side, so listeners get the menu even when the
	    // framework already returned true; if either side returns true, the result is true.
	    result |= impl.onCreateOptionsMenu(menu);
	    return result;
    }
	    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	    boolean result = super.onPrepareOptionsMenu(menu);
	    result |= impl.onPrepareOptionsMenu(menu);
	    return result;
    }

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	boolean result = super.onMenuItemSelected(featureId, item);
    	result |= impl.onMenuItemSelected(featureId, item);
	    return result;
    }


}
