// Stand-in for the Allegro runtime's activity, which runs the user's native program on a device.
package org.liballeg.android;

import android.app.Activity;

public class AllegroActivity extends Activity
{
}
