package com.welveria.apkexport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: does the phone's part (the user's permission answer, the installer's copy of
 * the program) and starts the launcher as the system does, then prints what it started.
 * mvn -B test -Dtest=ExportRun [-Dmode=N] [-Dprogram=FILE] [-Dinput=LINE] [-Dassets=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class ExportRun
{
	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Sets the launcher's "android.app.mode" meta-data, as the exporter writes it. */
	static void setMode(String mode) throws Exception
	{
		setMode(mode, ExportActivity.class);
	}

	/** The same for a launcher of another class, which gets the launcher's manifest entry. */
	static void setMode(String mode, Class<? extends ExportActivity> launcher) throws Exception
	{
		// Reads ExportActivity's manifest entry and registers it again under the given class, so a
		// subclass launcher gets the same meta-data.
		ActivityInfo info=app().getPackageManager().getActivityInfo(new ComponentName(app(), ExportActivity.class), PackageManager.GET_META_DATA);
		info.name=launcher.getName();
		info.metaData.putString("android.app.mode", mode);
		shadowOf(app().getPackageManager()).addOrUpdateActivity(info);
	}

	/** Lets an unpack end, and runs the start it hands back to the UI thread, till the launcher closes. */
	static <T extends Activity> T settle(T launcher) throws Exception
	{
		// Gives up after 200 rounds of 50 ms, about 10 s, and returns the launcher even if it has
		// not closed. The sleep gives the unpack time to run, and idle runs what it posted.
		for (int i=0;i<200 && !launcher.isFinishing();i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return launcher;
	}

	/** Puts the program where the installer puts native libraries. */
	static File install(File program) throws Exception
	{
		File lib=new File(app().getApplicationInfo().dataDir, "lib/libapplication.so");
		lib.getParentFile().mkdirs();
		// REPLACE_EXISTING lets a second run overwrite the earlier copy.
		Files.copy(program.toPath(), lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
		lib.setExecutable(true);
		return lib;
	}

	/** Types the line into the console's input field and sends it, as the keyboard's action does. */
	static void type(TermActivity term, String line)
	{
		TextView input=term.findViewById(android.R.id.edit);
		input.setText(line);
		// Hands action code 0 to the field's editor-action listener.
		input.onEditorAction(0);
	}

	/** The console's text once its program has ended and all it printed is shown. */
	static String console(TermActivity term) throws Exception
	{
		// Waits up to 20 s for each child process; a timeout throws and fails the run.
		for (ProcessHandle p : ProcessHandle.current().children().toArray(ProcessHandle[]::new))
			p.onExit().get(20, TimeUnit.SECONDS);
		TextView output=term.findViewById(android.R.id.text1);
		String last=null;
		// Polls every 200 ms until two reads match, so output still being posted is shown. last
		// starts as null, so the loop runs at least once.
		while (!output.getText().toString().equals(last))
		{
			last=output.getText().toString();
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return last;
	}

	static void list(File dir, String prefix)
	{
		File[] files=dir.listFiles();
		// A plain file lists as null, which ends the recursion.
		if (files==null) return;
		Arrays.sort(files);
		for (File f : files)
		{
			System.out.println("  "+prefix+f.getName()+(f.isDirectory() ? "/" : ""));
			list(f, prefix+f.getName()+"/");
		}
	}

	@Test
	public void run() throws Exception
	{
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String mode=System.getProperty("mode", "");
		// An empty property keeps the manifest's mode.
		if (!mode.isEmpty()) setMode(mode);
		String program=System.getProperty("program", "");
		if (!program.isEmpty()) install(new File(program));

		ExportActivity launcher=settle(Robolectric.buildActivity(ExportActivity.class).setup().get());
		// Null if the launcher started nothing.
		Intent started=shadowOf(launcher).getNextStartedActivity();
		if (started==null)
			System.out.println("Started no activity; launcher finishing: "+launcher.isFinishing());
		else
		{
			System.out.println("Started "+started.getComponent().getClassName());
			Bundle extras=started.getExtras();
			if (extras!=null)
				for (String key : extras.keySet())
				{
					Object value=extras.get(key);
					// A String[] is printed by element, since its own toString shows no contents.
					System.out.println("  "+key+" = "+(value instanceof String[] ? Arrays.toString((String[])value) : value));
				}
		}
		System.out.println("Files in "+ExportActivity.getMyExtFolder(app())+":");
		list(new File(ExportActivity.getMyExtFolder(app())), "");

		if (started!=null && started.getComponent().getClassName().equals(TermActivity.class.getName()))
		{
			TermActivity term=Robolectric.buildActivity(TermActivity.class, started).setup().get();
			// Lines are split on newline and empty ones skipped, so no input property types
			// nothing.
			for (String line : System.getProperty("input", "").split("\n"))
				if (!line.isEmpty()) type(term, line);
			System.out.println("Console:\n"+console(term));
		}
	}
}
