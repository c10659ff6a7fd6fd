/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which no reachable registry serves: the
 * app's screens only need a plain platform Activity.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
