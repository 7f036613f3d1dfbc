/*
 * Declares an empty Activity subclass that adds no behavior of its own.
 */
package jp.lanmezo.android.freeml;

import android.app.Activity;

public class ShowMapActivity extends Activity {

}
