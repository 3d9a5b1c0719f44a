/*
 * Stand-in for the Android support library's FragmentActivity, which isn't served here, under the
 * name the app's code uses: an Activity.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
