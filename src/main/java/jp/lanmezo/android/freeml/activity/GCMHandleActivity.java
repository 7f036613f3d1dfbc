/*
 * Declares an activity that adds nothing to the platform Activity.
 */
package jp.lanmezo.android.freeml.activity;

import android.app.Activity;

public class GCMHandleActivity extends Activity {
}
