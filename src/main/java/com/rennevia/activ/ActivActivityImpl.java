/*
 * Holds the listener list for one activity and fans each lifecycle or menu call out to every
 * listener in registration order. Each listener gets the stored activity as its target. Menu
 * methods OR the listeners' answers together.
 */
package com.rennevia.activ;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

class ActivActivityImpl {

	private Activity activity;
	/**
	 * An ArrayList, so the same listener can be added twice and is then called twice; remove drops
	 * only its first occurrence.
	 */
	private ArrayList<ActivListener> listeners = new ArrayList<ActivListener>();

	public ActivActivityImpl(Activity activity) {
	    this.activity = activity;
    }

	public void addActivListener(ActivListener aListener) {
		listeners.add(aListener);
	}

	public void removeActivListener(ActivListener aListener) {
		listeners.remove(aListener);
	}

    public void onCreate(Bundle savedInstanceState) {
        // A listener that adds or removes listeners from inside a callback changes the list during
        // this for-each loop, and ArrayList then throws ConcurrentModificationException.
        for (ActivListener l : listeners) {
            l.onCreate(activity, savedInstanceState);
        }
    }

    public void onPostCreate(Bundle savedInstanceState) {
        for (ActivListener l : listeners) {
            l.onPostCreate(activity, savedInstanceState);
        }
    }

    public void onStart() {
        for (ActivListener l : listeners) {
            l.onStart(activity);
        }
    }

    public void onRestart() {
        for (ActivListener l : listeners) {
            l.onRestart(activity);
        }
    }

    public void onPause() {
        for (ActivListener l : listeners) {
            l.onPause(activity);
        }
    }

    public void onResume() {
        for (ActivListener l : listeners) {
            l.onResume(activity);
        }
    }

    public void onStop() {
        for (ActivListener l : listeners) {
            l.onStop(activity);
        }
    }

    public void onDestroy() {
        for (ActivListener l : listeners) {
            l.onDestroy(activity);
        }
    }

    //============================================================================
    // OPTIONS MENU
    //============================================================================
    
    public boolean onCreateOptionsMenu(Menu menu) {
        // With no listeners the result stays false. Each listener runs even after an earlier one
        // has returned true; for example, answers of false, true, false give true.
        boolean result = false;
        for (ActivListener l : listeners) {
            result |= l.onCreateOptionsMenu(activity, menu);
        }
	    return result;
    }
	    
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
        for (ActivListener l : listeners) {
            result |= l.onPrepareOptionsMenu(activity, menu);
        }
	    return result;
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result = false;
        for (ActivListener l : listeners) {
            result |= l.onMenuItemSelected(activity, featureId, item);
        }
	    return result;
    }

}
