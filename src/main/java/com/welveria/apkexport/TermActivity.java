package com.welveria.apkexport;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * The console of an exported console program: runs libapplication.so in the app's external files
 * folder, shows what it prints (error output included) and sends each entered line to its input.
 */
public class TermActivity extends Activity
{
	/**
	 * null when the program could not be started; onDestroy checks for that.
	 */
	private Process process;
	private TextView output;
	private ScrollView scroll;

	/**
	 * Called from the reader thread, so view changes are posted to the UI thread. Scrolling is
	 * posted again so it runs after the new text is laid out.
	 */
	private void show(final String text)
	{
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				output.append(text);
				scroll.post(new Runnable() {

					@Override
					public void run() {
						scroll.fullScroll(View.FOCUS_DOWN);
					}
				});
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout layout=new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		scroll=new ScrollView(this);
		output=new TextView(this);
		output.setId(android.R.id.text1);
		scroll.addView(output);
		// Height 0 with weight 1 lets the output take all the space the input line leaves.
		layout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		final EditText input=new EditText(this);
		input.setId(android.R.id.edit);
		input.setSingleLine();
		layout.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);

		// Found and run where start() looks for the program and runs the other modes.
		String libx=getApplicationInfo().dataDir+"/lib/libapplication.so";
		if (!(new File(libx).exists())) libx=getApplicationInfo().nativeLibraryDir+"/libapplication.so";
		String tgtdir=ExportActivity.getMyExtFolder(this);
		if (!(new File(tgtdir).exists())) tgtdir="/sdcard/";
		try
		{
			// Error output is merged into standard output, so one reader thread drains both and
			// they appear interleaved.
			process=new ProcessBuilder(libx).directory(new File(tgtdir)).redirectErrorStream(true).start();
		}
		catch (Exception e)
		{
			// The message is shown, and the activity stays open with no reader and no input
			// handler.
			output.setText(e.getMessage());
			return;
		}
		// Ends when read returns -1 after the program closes its output; a read error ends it
		// quietly.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try
				{
					InputStreamReader in=new InputStreamReader(process.getInputStream());
					char[] buf=new char[4096];
					int n;
					// Chunks are shown as they are read, so a line may arrive in parts.
					while ((n=in.read(buf))>-1)
						show(new String(buf, 0, n));
				}
				catch (Exception e)
				{}
			}
		}).start();

		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter reports its key down and its key up: the line is sent once.
				if (event!=null && event.getAction()!=KeyEvent.ACTION_DOWN) return true;
				try
				{
					OutputStream out=process.getOutputStream();
					// The trailing "\n" ends the line for programs that read line by line.
					out.write((input.getText()+"\n").getBytes());
					out.flush();
				}
				catch (Exception e)
				{
					show(e.getMessage()+"\n");
				}
				input.setText("");
				return true;
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// Closing the console kills the program.
		if (process!=null) process.destroy();
		super.onDestroy();
	}
}
