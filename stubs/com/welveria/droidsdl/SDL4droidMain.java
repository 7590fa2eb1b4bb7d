// Stand-in for the SDL 1.2 runtime's activity, which runs the user's native program on a device.
package com.welveria.droidsdl;

import android.app.Activity;

public class SDL4droidMain extends Activity
{
}
