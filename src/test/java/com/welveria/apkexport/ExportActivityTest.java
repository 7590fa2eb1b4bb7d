/*
 * Runs the launcher activity under Robolectric in each export mode and checks several things: the
 * activity it starts and the extras it passes; how it unpacks resources.zip into the external
 * files folder once per version code and tries again after a failed unpack; what Qt is told to
 * load; and how the console runs the program. Each test sets the mode meta-data, grants or
 * withholds the storage permission and creates the launcher. ExportRun.settle then runs the
 * background unpack and the UI-thread start until the launcher finishes.
 */
package com.welveria.apkexport;

import static com.welveria.apkexport.ExportRun.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.welveria.cuteloader.QtLoader;
import com.welveria.droidsdl.NativeActDummy;
import com.welveria.droidsdl.SAFActDummy;
import com.welveria.droidsdl.SDL4droidMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.liballeg.android.AllegroActivity;
import org.libsdl.app.SDLActivity;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest
{
	/**
	 * The folder resources are unpacked into and the program runs in; the path checks build on it.
	 */
	String ext()
	{
		return ExportActivity.getMyExtFolder(app());
	}

	/** Creates the launcher in the mode with the permission granted. */
	<T extends ExportActivity> T open(int mode, Class<T> launcher) throws Exception
	{
		// Granted before create, so the launcher does not stop to ask for it.
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The mode must be in the meta-data before create; the launcher class takes
		// ExportActivity's entry, so a subclass like CutShort runs in the same mode.
		ExportRun.setMode(String.valueOf(mode), launcher);
		// Only create runs, so the caller sees the launcher before a background unpack ends.
		return Robolectric.buildActivity(launcher).create().get();
	}

	/** Starts the launcher in the mode; returns what it started once it has closed. */
	Intent launch(int mode) throws Exception
	{
		// settle waits at most 200 rounds of 50 ms, about 10 s; asserting finishing makes a
		// stalled launch fail here instead of returning null.
		ExportActivity launcher=ExportRun.settle(open(mode, ExportActivity.class));
		assertTrue(launcher.isFinishing());
		// Null when the mode starts nothing, as library mode does.
		return shadowOf(launcher).getNextStartedActivity();
	}

	/** An unpack leaves the UI thread free to show its progress; the launcher goes on once it ends. */
	Intent launchUnpacking(int mode) throws Exception
	{
		ExportActivity launcher=open(mode, ExportActivity.class);
		// While the unpack runs, the launcher stays open behind a showing progress dialog.
		assertFalse(launcher.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ExportRun.settle(launcher);
		// The dialog closes once the unpack ends and the launcher has gone on.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return shadowOf(launcher).getNextStartedActivity();
	}

	/** A launcher whose resources.zip ends part way, as a damaged archive does. */
	public static class CutShort extends ExportActivity
	{
		/**
		 * Static, because Robolectric builds the activity itself; set before the launcher is
		 * created.
		 */
		static AssetManager assets;

		@Override
		public AssetManager getAssets()
		{
			return assets;
		}
	}

	/**
	 * extras are key and value pairs, with the key also used as the failure message; an odd count
	 * throws on the last key.
	 */
	void assertStarted(Intent intent, Class<?> activity, String... extras)
	{
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		for (int i=0;i<extras.length;i+=2)
			assertEquals(extras[i], extras[i+1], intent.getStringExtra(extras[i]));
	}

	@Test
	public void startWaitsForThePermissionAnswer() throws Exception
	{
		// No permission is granted here, unlike in open.
		ExportRun.setMode("1");
		ExportActivity launcher=Robolectric.buildActivity(ExportActivity.class).create().get();
		// The system's permission request comes first, and nothing else starts until it is
		// answered.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(launcher).getNextStartedActivity().getAction());
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertFalse(launcher.isFinishing());
		// A denial still lets the launch go on to the SDL runtime.
		launcher.onRequestPermissionsResult(launcher.REQUEST_ANYTHING, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		ExportRun.settle(launcher);
		assertStarted(shadowOf(launcher).getNextStartedActivity(), SDL4droidMain.class);
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void resourcesAreUnpackedOncePerVersion() throws Exception
	{
		String version=String.valueOf(app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode);
		File marker=new File(ext(), "resources_version_donotedit.bin");
		launchUnpacking(ExportActivity.MODE_LIBRARY);
		assertEquals("hello from resources\n", new String(Files.readAllBytes(new File(ext(), "readme.txt").toPath())));
		assertTrue(new File(ext(), "data/level1.txt").exists());
		assertEquals(version, new String(Files.readAllBytes(marker.toPath())));

		File added=new File(ext(), "added.txt");
		added.createNewFile();
		// The marker matches the version, so the unpack is skipped and the added file survives.
		launch(ExportActivity.MODE_LIBRARY);
		assertTrue(added.exists());

		// A stale marker brings a new unpack, which removes the added file, so the folder is
		// emptied before resources are written back.
		Files.write(marker.toPath(), "0".getBytes());
		launch(ExportActivity.MODE_LIBRARY);
		assertFalse(added.exists());
		assertTrue(new File(ext(), "readme.txt").exists());
		assertEquals(version, new String(Files.readAllBytes(marker.toPath())));
	}

	@Test
	public void aFailedUnpackIsTriedAgainAtTheNextLaunch() throws Exception
	{
		// Random bytes barely compress, so the zip is well over 1000 bytes and cutting it at 1000
		// ends inside readme.txt's data; the fixed seed makes every run the same.
		byte[] whole=new byte[2000];
		new Random(1).nextBytes(whole);
		ByteArrayOutputStream zip=new ByteArrayOutputStream();
		try (ZipOutputStream out=new ZipOutputStream(zip))
		{
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.write(whole);
		}
		File apk=File.createTempFile("cut", ".apk");
		try (ZipOutputStream out=new ZipOutputStream(new FileOutputStream(apk)))
		{
			out.putNextEntry(new ZipEntry("assets/resources.zip"));
			out.write(Arrays.copyOf(zip.toByteArray(), 1000));
		}
		// Reached by reflection; the temporary APK becomes the assets CutShort returns.
		CutShort.assets=AssetManager.class.getConstructor().newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(CutShort.assets, apk.getPath());

		// A failed unpack ends the launch: the launcher finishes, starts nothing and shows a
		// toast.
		CutShort launcher=ExportRun.settle(open(ExportActivity.MODE_SDL, CutShort.class));
		assertTrue(launcher.isFinishing());
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertEquals("Unpacking resources failed", ShadowToast.getTextOfLatestToast());
		// No marker is written, so the next launch unpacks again.
		assertFalse(new File(ext(), "resources_version_donotedit.bin").exists());

		// A plain launcher with the intact assets then unpacks and starts normally.
		assertStarted(launch(ExportActivity.MODE_SDL), SDL4droidMain.class);
		assertTrue(new File(ext(), "data/level1.txt").exists());
	}

	@Test
	public void eachModeStartsItsRuntime() throws Exception
	{
		// Allegro mode passes this path as fname; the file's contents play no part in which
		// activity starts.
		String lib=ExportRun.install(File.createTempFile("program", ".sh")).getPath();
		// SDL's cmdline is the folder followed by sdlapp, while SDL2, SFML, FLTK and Allegro pass
		// app_process.
		assertStarted(launch(ExportActivity.MODE_SDL), SDL4droidMain.class, "libname", "application", "currdir", ext(), "cmdline", ext()+"sdlapp");
		assertStarted(launch(ExportActivity.MODE_NATIVEACTIVITY), NativeActDummy.class);
		assertStarted(launch(ExportActivity.MODE_SDL2), SDLActivity.class, "libname", "application", "currdir", ext(), "cmdline", "app_process");
		assertStarted(launch(ExportActivity.MODE_SFML), SAFActDummy.class, "currdir", ext(), "cmdline", "app_process");
		assertStarted(launch(ExportActivity.MODE_FLTK), SAFActDummy.class, "currdir", ext(), "cmdline", "app_process");
		assertStarted(launch(ExportActivity.MODE_ALLEGRO), AllegroActivity.class, "fname", lib, "currdir", ext(), "cmdline", "app_process");
		// launch still requires the launcher to finish even though nothing starts.
		assertNull(launch(ExportActivity.MODE_LIBRARY));
	}

	@Test
	public void qtModeHandsOnWhatQtLoads() throws Exception
	{
		String lib=ExportRun.install(File.createTempFile("program", ".sh")).getPath();
		launch(ExportActivity.MODE_LIBRARY);
		// The Qt launch shows a progress dialog again, and afterwards its own marker sits under
		// the Qt prefix.
		Intent intent=launchUnpacking(ExportActivity.MODE_QT);
		String prefix=app().getFilesDir()+"/qt_libraries";
		assertTrue(new File(prefix, "qt_version_donotedit.bin").exists());
		assertStarted(intent, QtActivity.class, "lib_name", "cutehack", "libs_prefix", prefix, "applicationEnviron", "C4DROID_LOADER_FILENAME="+lib);
		assertTrue(intent.getBooleanExtra("isexported", false));
		// Each list keeps the order in which QtLoader.runInfo collects it, with each value added
		// once.
		assertArrayEquals(new String[] {"Qt5Core", "Qt5Gui"}, intent.getStringArrayExtra("qt_libs"));
		assertArrayEquals(new String[] {"plugins/platforms/android/libqtforandroid.so", "plugins/imageformats/libqjpeg.so"}, intent.getStringArrayExtra("load_local_libs"));
		assertArrayEquals(new String[] {"jar/QtAndroid.jar", "jar/QtAndroidGui.jar"}, intent.getStringArrayExtra("load_local_jars"));
		assertArrayEquals(new String[] {"org.qtproject.qt5.android.QtNative", "org.qtproject.qt5.android.gui.QtGui"}, intent.getStringArrayExtra("static_init_classes"));

		// A module that ships no dependency file adds only its name.
		QtLoader.QtRunInfo qri=new QtLoader(null, "", 0, 0, false, prefix).runInfo(new String[] {"Qt5Network"});
		// Joining the four lists' text forms checks them all at once: just the name, and three
		// empty lists.
		assertEquals("[Qt5Network][][][]", ""+qri.libraries+qri.plugins+qri.jars+qri.classes);
	}

	@Test
	public void consoleRunsTheProgramInTheFilesFolder() throws Exception
	{
		File script=File.createTempFile("program", ".sh");
		// The script prints its folder, reads a line and echoes it to error output, so the console
		// text shows the working folder and the merged error stream.
		Files.write(script.toPath(), "#!/bin/sh\necho \"in $(pwd)\"\nread line\necho \"got $line\" >&2\n".getBytes());
		ExportRun.install(script);
		Intent intent=launch(ExportActivity.MODE_CONSOLE);
		assertStarted(intent, TermActivity.class);
		TermActivity term=Robolectric.buildActivity(TermActivity.class, intent).setup().get();
		ExportRun.type(term, "hello");
		String text=ExportRun.console(term);
		// The whole console text is the failure message, so a miss shows what was printed.
		assertTrue(text, text.contains("in "+new File(ext()).getCanonicalPath()+"\n"));
		assertTrue(text, text.contains("got hello\n"));
	}

	@Test
	public void consoleShowsWhyAMissingProgramCannotRun() throws Exception
	{
		// No program is installed here, so the start fails and the exception message, which names
		// the path, becomes the console text.
		TermActivity term=Robolectric.buildActivity(TermActivity.class, launch(ExportActivity.MODE_CONSOLE)).setup().get();
		String text=ExportRun.console(term);
		assertTrue(text, text.contains("libapplication.so"));
		// A failed start leaves the console open to show why.
		assertFalse(term.isFinishing());
	}
}
