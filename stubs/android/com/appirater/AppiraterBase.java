/*
 * Stand-in for the Appirater rating library's base activity. The app calls nothing of it but
 * Activity's own members, so it adds nothing.
 */
package com.appirater;

import android.app.Activity;

public class AppiraterBase extends Activity {
}
