package com.welveria.droidsdl;

import android.app.NativeActivity;

/** Runs the exported program's libapplication.so, named by its "android.app.lib_name" meta-data. */
public class SAFActDummy extends NativeActivity
{
}
