// Stand-in for the SDL2 runtime's activity, which runs the user's native program on a device.
package org.libsdl.app;

import android.app.Activity;

public class SDLActivity extends Activity
{
	/** The real one is native and changes the process's working directory; nothing to do here. */
	public static void nativechdir(String dir)
	{
	}
}
