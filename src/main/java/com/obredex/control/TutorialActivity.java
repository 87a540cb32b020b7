/*
 * Shows the tutorial layout. On the first finger-down touch it starts MainActivity and finishes
 * itself, so Back does not return to it.
 */
package com.obredex.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.obredex.wtfweather.R;

public class TutorialActivity extends Activity {
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_tutorial);
    }
		
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
		// Other touch actions are left unconsumed.
		return false;
	}
	
	
}
