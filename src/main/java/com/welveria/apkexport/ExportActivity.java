/*
 * Launcher activity for an exported native app. On create it asks for external-storage write
 * permission where runtime grants exist, reads an integer launch mode from its own meta-data and
 * passes it to start. start first makes sure the bundled asset archives are unpacked:
 * resources.zip goes into the app's external files folder and, for the Qt mode only, qtlibs.zip
 * goes into an internal qt_libraries folder. Each archive has a marker file holding the package
 * versionCode. A needed unpack runs on a worker thread behind a modal progress dialog, which calls
 * start again on the UI thread when done; then start launches the activity for the mode and
 * finishes itself without animation.
 */
package com.welveria.apkexport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.welveria.cuteloader.QtLoader;
import com.welveria.droidsdl.NativeActDummy;
import com.welveria.droidsdl.SAFActDummy;
import com.welveria.droidsdl.SDL4droidMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.liballeg.android.AllegroActivity;
import org.libsdl.app.SDLActivity;
import org.qtproject.qt5.android.bindings.QtActivity;

public class ExportActivity extends Activity
{
	public static final String QT_VERSION = "5.11";
	public static final int QT_MIN_VERSION_CODE = 5111;

	
  /**
   * Wraps DoStart so the whole launch sequence can be handed around as a Runnable.
   */
  final Runnable qtcallback=new Runnable() {
		
	  @Override
	public void run() {
		  DoStart();
	  }
	};
	
	/**
	 * Depth-first delete: files go before their folder, so the final dir.delete() finds it empty.
	 * A plain file or a missing path is left as it is, since only directories enter the branch,
	 * and the results of single deletes are ignored.
	 */
	public static void DeleteRecursive(File dir)
  {
    if (dir.isDirectory())
      {
        String[] children = dir.list();
        for (int i = 0; i < children.length; i++)
        {
          File temp=new File(dir, children[i]);
          if(temp.isDirectory())
              DeleteRecursive(temp);
          else
              temp.delete();
        }
        dir.delete();
      }
  }
	/**
	 * Extracts every entry of the resources.zip asset under destname, which must end with a
	 * separator because entry names are appended by plain concatenation, e.g. "/x/files/" +
	 * "data/a.png". Returns true once the whole archive is written, or false at the first
	 * exception, leaving a partial tree behind.
	 */
	public boolean getResourceFiles (String destname) {
    ZipInputStream zipinputstream = null;
    FileOutputStream fileoutputstream = null;
    try {

     byte [] buf = new byte [4096];
     InputStream bis = getAssets().open("resources.zip");  
     zipinputstream = new ZipInputStream (bis);
     ZipEntry zipentry = null;
   	 File newFile;
   	 String tmpname;
   	 new File(destname).mkdirs();
   	
     
     while ((zipentry = zipinputstream.getNextEntry()) != null) {
         tmpname=zipentry.getName();
         String entryName = destname + tmpname;
         // Entry names may use either slash; both are mapped to the platform separator so each
         // path part becomes a folder.
         entryName = entryName.replace('/', File.separatorChar);
         entryName = entryName.replace('\\', File.separatorChar);
    	 newFile = new File(entryName);
         if (zipentry.isDirectory()) {
           newFile.mkdirs();
           continue;
         }
         else
         {
           // Parent folders are created even when the archive lists no directory entry for them,
           // because FileOutputStream does not create them.
           String prnt = new File(entryName).getParent();
           if(prnt!=null)
        	  if(!(new File(prnt).exists()))
        	    new File(prnt).mkdirs();
         }
         // The stream is reassigned per entry and the finally block only sees the last one, so
         // each is closed at the end of its own pass.
         fileoutputstream = new FileOutputStream (entryName);             
         int n;
         // read returns -1 at the end of the current entry, not of the archive, so this loop
         // copies exactly one file.
         while ((n = zipinputstream.read (buf, 0, 4096)) > -1)
        	{
             fileoutputstream.write (buf, 0, n);
        	}

         fileoutputstream.close ();
         zipinputstream.closeEntry ();

       }         
       zipinputstream.close ();
       return true;
      } catch (Exception e) {e.printStackTrace(); return false;}
      finally {closeQuietly(fileoutputstream); closeQuietly(zipinputstream);}
    }

	/**
	 * Same extraction as getResourceFiles but from the qtlibs.zip asset; VerifyQt passes the Qt
	 * folder with a trailing slash.
	 */
	public boolean getQtFiles (String destname) {
	    ZipInputStream zipinputstream = null;
	    FileOutputStream fileoutputstream = null;
	    try {

	     byte [] buf = new byte [4096];
	     InputStream bis = getAssets().open("qtlibs.zip");  
	     zipinputstream = new ZipInputStream (bis);
	     ZipEntry zipentry = null;
	   	 File newFile;
	   	 String tmpname;
	   	 new File(destname).mkdirs();
	   	
	     
	     while ((zipentry = zipinputstream.getNextEntry()) != null) {
	         tmpname=zipentry.getName();
	         String entryName = destname + tmpname;
	         entryName = entryName.replace('/', File.separatorChar);
	         entryName = entryName.replace('\\', File.separatorChar);
	    	 newFile = new File(entryName);
	         if (zipentry.isDirectory()) {
	           newFile.mkdirs();
	           continue;
	         }
	         else
	         {
	           String prnt = new File(entryName).getParent();
	           if(prnt!=null)
	        	  if(!(new File(prnt).exists()))
	        	    new File(prnt).mkdirs();
	         }
	         fileoutputstream = new FileOutputStream (entryName);             
	         int n;
	         while ((n = zipinputstream.read (buf, 0, 4096)) > -1)
	        	{
	             fileoutputstream.write (buf, 0, n);
	        	}

	         fileoutputstream.close ();
	         zipinputstream.closeEntry ();

	       }         
	       zipinputstream.close ();
	       return true;
	      } catch (Exception e) {e.printStackTrace(); return false;}
	      finally {closeQuietly(fileoutputstream); closeQuietly(zipinputstream);}
	    }

	/**
	 * Serves the finally blocks, where a stream may be null or already closed; an IOException on
	 * close is swallowed so it cannot replace the result being returned.
	 */
	static void closeQuietly(java.io.Closeable c) {
	    try { if (c!=null) c.close(); } catch (IOException e) {}
	}
	
	/**
	 * True only when the marker in tgtdir exists and its first line equals the current versionCode
	 * as decimal text, e.g. "42" for versionCode 42. A missing file, an empty file (readLine gives
	 * null, so equals throws) or a failed lookup all give false, which forces a fresh unpack.
	 */
	public boolean CheckVersion(String tgtdir)
	{
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
			int version =pInfo.versionCode; 
			BufferedReader br=new BufferedReader(new FileReader(tgtdir+"/resources_version_donotedit.bin"));
			String vers = br.readLine();
			br.close();
			return vers.equals(version+"");
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Writes the marker CheckVersion reads; a failure is ignored and only means the next launch
	 * unpacks again.
	 */
	public void SetVersion(String tgtdir)
	{
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
			int version =pInfo.versionCode; 
			FileWriter fw=new FileWriter(tgtdir+"/resources_version_donotedit.bin");
			fw.write(version+"");
			fw.flush();
			fw.close();
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Same check as CheckVersion against its own marker, so resources and Qt libraries are
	 * revalidated independently.
	 */
	public boolean CheckVersionQt(String tgtdir)
	{
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
			int version =pInfo.versionCode; 
			BufferedReader br=new BufferedReader(new FileReader(tgtdir+"/qt_version_donotedit.bin"));
			String vers = br.readLine();
			br.close();
			return vers.equals(version+"");
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Counterpart of SetVersion for the Qt marker.
	 */
	public void SetVersionQt(String tgtdir)
	{
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
			int version =pInfo.versionCode; 
			FileWriter fw=new FileWriter(tgtdir+"/qt_version_donotedit.bin");
			fw.write(version+"");
			fw.flush();
			fw.close();
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Returns true when start may go on: either the APK carries no resources.zip, or the unpacked
	 * copy matches the current versionCode. Otherwise it wipes the folder, starts a background
	 * unpack and returns false; the worker later calls start(mode) again, which then passes this
	 * check.
	 */
	public boolean VerifyResources(final int mode)
	{
		try
		{
			// Opening and closing the asset only tests whether it exists.
			getAssets().open("resources.zip").close();
		}
		catch(IOException e)
		{
			return true;
		}
		final String tgtdir=getMyExtFolder(this);
		if (!CheckVersion(tgtdir))
		{
			// The old tree is removed first so files dropped from a newer archive do not linger.
			DeleteRecursive(new File(tgtdir));
			final ProgressDialog dlg=new ProgressDialog(this);
			dlg.setTitle("Unpacking resources...");
			dlg.setCancelable(false);
			dlg.show();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
				     final boolean unpacked=getResourceFiles(tgtdir);
				     // The version file is written only after a whole unpack, so extraction never
				     // runs again until versionCode changes; after a failed one it runs at the next
				     // launch.
				     if (unpacked) SetVersion(tgtdir);
				     dlg.dismiss();
				     runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
						    if (unpacked) start(mode); else unpackFailed("resources");
						}
					});
					
				}
			}).start();
			return false;
		}
		else
			return true;
	}

	// Starting again would only unpack again, so the launcher says so and closes; the next launch
	// tries anew.
	void unpackFailed(String what)
	{
		Toast.makeText(this, "Unpacking "+what+" failed", Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Qt libraries live under getFilesDir() in internal storage, unlike resources, which go to
	 * external storage.
	 */
	private static String get_qt_prefix(Activity ctx)
	{
	  return ctx.getFilesDir().getAbsolutePath() + "/qt_libraries";
	}
	
	/**
	 * Loads the c4droid native library before building the loader, whose last argument points it
	 * at the unpacked Qt folder.
	 */
	public static QtLoader getQtLoader(Activity ctx)
	{
		System.loadLibrary("c4droid");

		return new QtLoader(ctx, "", 0, 0, false, get_qt_prefix(ctx));
	}
	
	/**
	 * Results from launched activities are ignored.
	 */
	@Override
	synchronized public void onActivityResult(int requestCode,
			int resultCode, Intent data) {
	}
	
	/**
	 * Same protocol as VerifyResources for qtlibs.zip; start calls it only in MODE_QT and only
	 * after resources have passed.
	 */
	public boolean VerifyQt(final int mode)
	{
		try
		{
			getAssets().open("qtlibs.zip").close();
		}
		catch(IOException e)
		{
			return true;
		}
		
		// The trailing slash matters because getQtFiles appends entry names directly.
		final String tgtdir=get_qt_prefix(this)+"/";
		if (!CheckVersionQt(tgtdir))
		{
			DeleteRecursive(new File(tgtdir));
			final ProgressDialog dlg=new ProgressDialog(this);
			dlg.setTitle("Unpacking Qt...");
			dlg.setCancelable(false);
			dlg.show();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
				     final boolean unpacked=getQtFiles(tgtdir);
				     if (unpacked) SetVersionQt(tgtdir);
				     dlg.dismiss();
				     runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
						    if (unpacked) start(mode); else unpackFailed("Qt");
						}
					});
					
				}
			}).start();
			return false;
		}
		else
			return true;
	}
	
  public static  String getSdcardPath() {
    return Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
  }

  /**
   * Before API 8 getExternalFilesDir is unavailable, so the same path is built by hand; both forms
   * end in a slash.
   */
  public static String getMyExtFolder(Context cnt) {
    return  Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ?
      getSdcardPath() + "Android/data/" + cnt.getPackageName() + "/files/" :
      cnt.getExternalFilesDir(null) + "/";
  }
  
  /**
   * Values of the android.app.mode meta-data parsed by DoStart. MODE_LIBRARY has no branch in
   * start, so that mode only finishes the activity.
   */
  public static final int MODE_CONSOLE=0;
  public static final int MODE_SDL=1;
  public static final int MODE_NATIVEACTIVITY=2;
  public static final int MODE_QT=3;
  public static final int MODE_SDL2=4;
  public static final int MODE_LIBRARY=5;
  public static final int MODE_SFML=6;
  public static final int MODE_FLTK=7;
  public static final int MODE_ALLEGRO=8;
	
  /**
   * Reentrant: while an unpack is pending, VerifyResources or VerifyQt returns false and this call
   * ends, and the worker calls start again once done. The short-circuit means VerifyQt runs only
   * for MODE_QT.
   */
  @SuppressLint("NewApi")
public void start(int mode)
	{
		if (VerifyResources(mode))
		{
		 if (mode!=MODE_QT || VerifyQt(mode))
		 {
			String tgtdir=getMyExtFolder(this);
			// Falls back to a fixed sdcard path when the app's external folder does not exist, for
			// instance when there was no resources.zip to unpack.
			if (!(new File(tgtdir).exists())) tgtdir="/sdcard/";
			if (mode==MODE_CONSOLE)
			{
			Intent intent=new Intent(this, TermActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			}
			if (mode==MODE_SDL)
			{
			Intent intent=new Intent(this, SDL4droidMain.class);
			intent.putExtra("libname", "application");
			intent.putExtra("currdir", tgtdir);
			// In this mode the command line is the program path inside the working folder, e.g.
			// tgtdir followed by "sdlapp".
			intent.putExtra("cmdline", tgtdir+"sdlapp");
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			}
			if (mode==MODE_NATIVEACTIVITY)
			{ 
			// sdl2util supplies the native chdir so the app starts inside tgtdir.
			System.loadLibrary("sdl2util");
      SDLActivity.nativechdir(tgtdir);
			Intent intent=new Intent(this, NativeActDummy.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			}
			if (mode==MODE_QT)
			{
				System.loadLibrary("sdl2util");//for chdir
			  SDLActivity.nativechdir(tgtdir);
		      Intent intent = new Intent(this, QtActivity.class);
				  // The app library is looked for under dataDir/lib first and then in
				  // nativeLibraryDir.
				  String libx=getApplicationInfo().dataDir+"/lib/libapplication.so";
				  if (!(new File(libx).exists())) libx=getApplicationInfo().nativeLibraryDir+"/libapplication.so";
					intent.putExtra("lib_name", "cutehack");
	        intent.putExtra("applicationArguments", "");
	        // The path is sent inside a NAME=value string, so any '=' in it is replaced by the
	        // \007 character and the value holds none.
	        intent.putExtra("applicationEnviron", "C4DROID_LOADER_FILENAME=" + libx.replace('=', '\007'));
	        ActivityInfo activityInfo = null;
	        try
	        {
	          // GET_META_DATA is needed for metaData below. If the lookup fails, activityInfo
	          // stays null and the next statement throws.
	          activityInfo = getPackageManager().getActivityInfo(new Intent(getApplicationContext(), QtActivity.class).getComponent(), PackageManager.GET_META_DATA);
	        }
	        catch (PackageManager.NameNotFoundException e)
	        {
	          e.printStackTrace();
	        }
	        ArrayList<String> libs= new ArrayList<String>(0);
	        // The meta-data holds a string resource ID whose comma-separated text becomes library
	        // names; the last item is then dropped, e.g. "a,b,c" yields [a, b].
	        libs.addAll(Arrays.asList(getResources().getString(activityInfo.metaData.getInt("android.app.n0n3m4_qt_libs")).split(",")));
	        libs.remove(libs.size()-1);
	        // runInfo turns the names into libraries, plugins, jars and static-init classes, which
	        // go to QtActivity as separate arrays.
	        QtLoader.QtRunInfo qri = getQtLoader(this).runInfo(libs.toArray(new String[0]));
		      intent.putExtra("libs_prefix", get_qt_prefix(this));
		      intent.putExtra("qt_libs", qri.libraries.toArray(new String[0]));
		      intent.putExtra("load_local_libs", qri.plugins.toArray(new String[0]));
		      intent.putExtra("load_local_jars", qri.jars.toArray(new String[0]));
		      intent.putExtra("static_init_classes", qri.classes.toArray(new String[0]));

		      intent.putExtra("isexported", true);
		      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		      startActivity(intent);
			}
			if (mode==MODE_SDL2)
			{
			Intent intent=new Intent(this, SDLActivity.class);
			intent.putExtra("libname", "application");
			intent.putExtra("currdir", tgtdir);
			// This and the later branches pass app_process as the command line and rely on currdir
			// for the working folder.
			intent.putExtra("cmdline", "app_process");
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			}
			if (mode==MODE_SFML || mode==MODE_FLTK)
			{
			Intent intent=new Intent(this, SAFActDummy.class);
			intent.putExtra("currdir", tgtdir);
			intent.putExtra("cmdline", "app_process");
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			}
			if (mode==MODE_ALLEGRO)
			{
				Intent intent = new Intent(this, AllegroActivity.class);
				String libx=getApplicationInfo().dataDir+"/lib/libapplication.so";
				if (!(new File(libx).exists())) libx=getApplicationInfo().nativeLibraryDir+"/libapplication.so";
				intent.putExtra("fname", libx);
				intent.putExtra("currdir", tgtdir);
				intent.putExtra("cmdline", "app_process");
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);		
			}
  
			// Closing with overridePendingTransition(0, 0) matches the NO_ANIMATION flag set on
			// each launched intent.
			finish();
			overridePendingTransition(0, 0);
		 }
		}
	}
  /**
   * Request code matched in onRequestPermissionsResult.
   */
  final int REQUEST_ANYTHING = 100;
  /**
   * Runtime permission requests exist from API 23 (M) on.
   */
  public static boolean needPermissionShit()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }
  /**
   * Returns true when launching may proceed now, or false after asking for WRITE_EXTERNAL_STORAGE,
   * in which case onRequestPermissionsResult continues the launch.
   */
  @SuppressLint("NewApi")
  public boolean permisshitAnythingAsync()
  {
    if (needPermissionShit())
    {
      ArrayList<String> permz = new ArrayList<String>();
      if (checkSelfPermission( android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED)
        permz.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permz.size() > 0)
      {
        requestPermissions(permz.toArray(new String[0]), REQUEST_ANYTHING);
        return false;
      }
    }
    return true;
  }
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // DoStart runs whether or not the permission was granted.
    switch (requestCode) {
      case REQUEST_ANYTHING: {
        DoStart();
      } break;
    }
  }

  // The launch mode comes from the activity's "android.app.mode" meta-data
  public void DoStart()
  {
    try
    {
      // The mode is parsed from a string, e.g. "3" selects MODE_QT. If the component lookup fails,
      // nothing is launched and the activity stays open.
      ActivityInfo a = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
      start(Integer.parseInt(a.metaData.getString("android.app.mode")));
    }
    catch (PackageManager.NameNotFoundException e)
    {}
  }
  @Override
  public void onCreate(Bundle savedInstanceState)
    {  
    super.onCreate(savedInstanceState);
  	// When permission must be requested, the launch waits for onRequestPermissionsResult instead
  	// of starting here.
  	if (permisshitAnythingAsync()) DoStart();
    }
}
