/*
 * Stand-in for AndroidX AppCompat's AppCompatActivity: the real one needs AppCompat's theme
 * resources and R classes that only the Android Gradle build makes. ProxyActivity, its only user
 * here, calls nothing but android.app.Activity members, so a plain Activity serves.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
