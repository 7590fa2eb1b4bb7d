// Stand-in for the Qt runtime's activity, which loads the Qt libraries and the user's native program.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
