// Stand-in for the support library's ActionBarActivity (appcompat-v7, which no registry here serves):
// a plain Activity, whose own action bar holds the options menu.
package android.support.v7.app;

import android.app.Activity;

/**
 * Has none of the real class's methods, such as getSupportActionBar.
 */
public class ActionBarActivity extends Activity
{
}
