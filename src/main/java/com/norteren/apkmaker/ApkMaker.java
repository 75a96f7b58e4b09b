/*
 * Activity that lets the user choose or create a project folder, start a build through CmdWorker,
 * view the build output and install the resulting APK. The chosen folder path is stored in private
 * preferences under PROJECT_FOLDER, and each project's id is stored under its folder path as the
 * key. CmdWorker reports status changes, server messages and its stop through listener callbacks.
 * Each of these ends in updateViews, which rebuilds the status line, button states and output text
 * from disk and worker state. Build results are expected at bin/<folder name>.apk and
 * bin/stdout.txt inside the project folder.
 */
package com.norteren.apkmaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

public class ApkMaker extends Activity implements CmdWorkerListener
{
	public static final String TAG="ApkMaker";
	private static final String PROJECT_FOLDER = "appmaker.project.folder";

	/**
	 * Created in onCreate with this activity as listener; the listener is removed again in
	 * onDestroy.
	 */
	private CmdWorker worker;
	private AdView adView;

	/**
	 * One private preferences file holds both the current folder path and the id of each project.
	 */
	public SharedPreferences getSP()
	{
		return getSharedPreferences(TAG, MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A failure anywhere in setup is only logged, and the screen stays partly set up.
		try
		{
			worker=new CmdWorker(getApplicationContext());
			worker.addListener(this);

			setTheme(android.R.style.Theme_Holo);
			setContentView(R.layout.activity_make_apk);

			// Create an ad.
			adView = (AdView)findViewById(R.id.adView1);
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(
				"TEST_DEVICE_ID_PLACEHOLDER").build();//this is device for test
			adView.loadAd(adRequest);

			Button chooseFolder=(Button)findViewById(R.id.choose_project_folder);
			chooseFolder.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ApkMaker.this.chooseProjectFolder();
				}});

			Button newProject=(Button)findViewById(R.id.create_project);
			newProject.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ApkMaker.this.createProject();
				}});

			Button build=(Button)findViewById(R.id.build_project);
			build.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ApkMaker.this.build();
				}});

			Button install=(Button)findViewById(R.id.install_apk);
			install.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ApkMaker.this.install();
				}});

			SharedPreferences sp=getSP();
			String folderName=sp.getString(PROJECT_FOLDER, null);
			// On first run the folder defaults to the external storage root and is saved, so
			// getProjectFolder later finds a value.
			if (folderName==null)
			{
				folderName=Environment.getExternalStorageDirectory().toString();
				sp.edit().putString(PROJECT_FOLDER, folderName).commit();
			}
	
			updateViews();
		}
		catch (Throwable ex)
		{
			Log.e("MakeApk", "MakeApk", ex);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	@Override
	public void onPause()
	{
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		worker.removeListener(this);
		super.onDestroy();
	}

	private File getProjectFolder()
	{
		String folderName=getSP().getString(PROJECT_FOLDER, null);
		return new File(folderName);
	}

	private void updateViews()
	{
		// All view work is posted to the UI thread, so this method can be called from any thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				File pfolder=getProjectFolder();
				String folderName=pfolder.toString();
				String name=folderName;
				String prefix=Environment.getExternalStorageDirectory().toString();
				EditText tv=(EditText)findViewById(R.id.build_stdout);
				// Shows the path relative to external storage: "/storage/emulated/0/Hello" becomes
				// "/Hello", and the root itself becomes "/".
				if (folderName.startsWith(prefix))
				{
					name=folderName.substring(prefix.length());
					if (name.length()==0) name="/";
				}
				((TextView)findViewById(R.id.tv_project_folder)).setText(name);
				// A missing folder, an invalid folder name or a missing manifest leaves only
				// folder choice enabled; Install also stays enabled in the manifest case if an APK
				// exists.
				if (!pfolder.isDirectory())
				{
					setMessage("Folder does not exist");
					setButtons(true, false, false);
					tv.setText("");
				}
				else if (!isProjectNameValid(pfolder.getName()))
				{
					setMessage("Folder name is not a valid project name");
					setButtons(true, false, false);
					tv.setText("");
				}
				else
				{
					File manifest=new File(pfolder, "AndroidManifest.xml");
					if (!manifest.isFile())
					{
						setMessage("AndroidManifest.xml does not exist");
						setButtons(true, false, isApkPresent());
						tv.setText("");
					}
					else
					{
						boolean building=isBuilding();
						// While a build runs, Choose and Build are disabled, and the status line
						// follows the worker status.
						setButtons(!building, !building, isApkPresent());
						if (building)
						{
							setMessage(statusToMessage(worker.getStatus()));
						}
						else
						{
							// Shows the worker's last error, with specific text for a failed DNS
							// lookup and for a refused connection.
							Throwable e=worker.getError();
							if (e!=null)
							{
								if (e instanceof UnknownHostException)
								{
									setMessage("No connectivity to DNS service");
								}
								else if (e instanceof ConnectException)
								{
									setMessage("No connectivity to build server");
								}
								else
								{
									setMessage(e.toString());
								}
							}
						}
						File stdout=getStdoutFile();
						if (stdout.isFile())
						{
							String out;
							try
							{
								// A read failure is ignored and leaves the earlier output text;
								// setSelection moves the cursor to the end of the text.
								out=readFileToString(stdout);
								tv.setHorizontallyScrolling(true);
								tv.setText(out);
								tv.setSelection(out.length());
							}
							catch (IOException e)
							{
							}
						}
						else
						{
							tv.setText("");
						}
					}
				}}});
	}

	private boolean isApkPresent()
	{
		return getApkFile().isFile();
	}

	private boolean isBuilding()
	{
		return worker.isRunning();
	}

	private void setMessage(String text)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				((TextView)findViewById(R.id.tv_status_line)).setText(text);
			}});
	}

	private void setButtons(boolean chooseEnabled, boolean buildEnabled, boolean installEnabled)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				((Button)findViewById(R.id.choose_project_folder)).setEnabled(chooseEnabled);
				((Button)findViewById(R.id.build_project)).setEnabled(buildEnabled);
				((Button)findViewById(R.id.install_apk)).setEnabled(installEnabled);
			}});
	}

	/**
	 * Only the two-argument callback acts: it saves the chosen folder, clears the status line and
	 * refreshes the views.
	 */
	private void chooseProjectFolder()
	{
		final SharedPreferences sp=getSP();
		FileChooserDialog dialog=new FileChooserDialog(this);
		dialog.setFolderMode(true);
		FileChooserDialog.OnFileSelectedListener listener=new FileChooserDialog.OnFileSelectedListener()
		{
			@Override
			public void onFileSelected(Dialog source, File folder, String name)
			{
			}

			@Override
			public void onFileSelected(Dialog source, File folder)
			{
				source.hide();
				String folderName=folder.toString();
				sp.edit().putString(PROJECT_FOLDER, folderName).commit();
				setMessage(" ");
				updateViews();
			}
		};
		dialog.addListener(listener);
		dialog.show();
	}

	/**
	 * For the folder /sdcard/Hello this gives /sdcard/Hello/bin/Hello.apk.
	 */
	private File getApkFile()
	{
		File folder=getProjectFolder();
		String name=folder.getName();
		File binFolder=new File(folder, "bin");
		return new File(binFolder, name+".apk");
	}

	private File getStdoutFile()
	{
		File folder=getProjectFolder();
		File binFolder=new File(folder, "bin");
		return new File(binFolder, "stdout.txt");
	}

	/**
	 * The id is keyed by the full folder path, so a moved or renamed folder no longer finds its
	 * id.
	 */
	private void setProjectId(String id)
	{
		String pfname=getProjectFolder().toString();
		getSP().edit().putString(pfname, id).commit();
	}

	private String getProjectId()
	{
		String pfname=getProjectFolder().toString();
		return getSP().getString(pfname, null);
	}

	/**
	 * Deletes the old APK and output first, so the screen does not show old results during the new
	 * build; the call is ignored while the worker is running.
	 */
	private void build()
	{
		if (!worker.isRunning())
		{
			File apk=getApkFile();
			if (apk.isFile()) apk.delete();

			File stdout=getStdoutFile();
			if (stdout.isFile()) stdout.delete();

			worker.startBuild(getProjectFolder(), getProjectId());

			updateViews();
		}
	}

	/**
	 * Makes the new folder current, then starts the worker with whatever id is stored for that
	 * path; a fresh path normally has none.
	 */
	private void createProject(File folder)
	{
		if (!worker.isRunning())
		{
			folder.mkdirs();
			String pfname=folder.toString();
			getSP().edit().putString(PROJECT_FOLDER, pfname).commit();

			worker.startBuild(getProjectFolder(), getProjectId());

			updateViews();
		}
	}

	private void createProject()
	{
		// If the current folder is already a project, the new project is placed next to it in the
		// parent folder.
		File folder=getProjectFolder();
		if (new File(folder, "AndroidManifest.xml").exists())
			folder=folder.getParentFile();
		final File baseFolder=folder;

		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("Project Name");
		View view=getLayoutInflater().inflate(R.layout.new_project_dialog, null);
		final EditText ed=(EditText)view.findViewById(R.id.new_project_name);
		builder.setView(view);
		DialogInterface.OnClickListener onOK=new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				String name=ed.getText().toString();
				createProject(new File(baseFolder, name));
			}
		};
		builder.setPositiveButton("OK", onOK);

		DialogInterface.OnClickListener onCancel=new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		};
		builder.setNegativeButton("Cancel", onCancel);

		final AlertDialog dialog=builder.create();
		// OK is enabled only for a valid name that does not already exist under baseFolder.
		TextWatcher watcher=new TextWatcher()
		{

			@Override
			public void afterTextChanged(Editable edit)
			{
				String name=edit.toString();
				boolean enabled=false;
				if (isProjectNameValid(name))
				{
					File pf=new File(baseFolder, name);
					if (!pf.exists()) enabled=true;
				}
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}};

		dialog.show();

		// The watcher is added after show because the dialog's buttons exist only once it is
		// shown; setText("") then runs the watcher, so OK starts disabled.
		ed.addTextChangedListener(watcher);
		ed.setText("");
	}

	/**
	 * Allows letters and underscore anywhere, and digits everywhere except first: "my_app2"
	 * passes, while "2app" and "my-app" fail.
	 */
	private boolean isValidNameChar(char ch, boolean first)
	{
		return ((ch>='A' && ch<='Z') ||
			(ch>='a' && ch<='z') ||
			(ch=='_') ||
			(!first && (ch>='0') && (ch<='9')));
	}

	private boolean isProjectNameValid(String name)
	{
		boolean valid=false;
		int len=name.length();
		if (len!=0)
		{
			char ch=name.charAt(0);
			if (isValidNameChar(ch, true))
			{
				valid=true;
				for(int i=1;i<len;i++)
				{
					ch=name.charAt(i);
					if (!isValidNameChar(ch, false))
					{
						valid=false;
						break;
					}
				}
			}
		}
		return valid;
	}

	@Override
	public void onWorkerStop(final Throwable e)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				int action=ApkMaker.this.worker.getAction();
				String msg;
				if (e==null)
				{
					if (action==CmdWorker.ACTION_CREATE)
					{
						msg="Project created";
						String id=ApkMaker.this.worker.getProjectId();
						setProjectId(id);
					}
					else msg="Build finished";
				}
				else msg="Error: "+e.getMessage();
				ApkMaker.this.setMessage(msg);
				ApkMaker.this.updateViews();
			}});
	}

	@Override
	public void onWorkerStatusChange(int oldStatus, int newStatus)
	{
		updateViews();
	}

	private String readFileToString(File file) throws IOException
	{
		// A single read must return the whole file, or an exception is thrown.
		int len=(int)file.length();
		FileInputStream fis=new FileInputStream(file);
		byte [] buf=new byte[len];
		try
		{
			int n=fis.read(buf);
			if (n!=len)
			{
				throw new IOException("File length mismatch");
			}
		}
		finally
		{
			fis.close();
		}
		return new String(buf, "UTF-8");
	}

	/**
	 * Hands the APK to the system installer through ACTION_VIEW with the package-archive MIME type
	 * and a file URI.
	 */
	private void install()
	{
		Intent intent=new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(getApkFile()), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private String statusToMessage(int status)
	{
		// A status value that matches no case is shown as "???".
		String msg="???";
		switch(status)
		{
			case CmdWorker.IDLE:
				msg="Idle";
				break;
			case CmdWorker.STARTING:
				msg="Starting";
				break;
			case CmdWorker.CONNECTING_TO_SERVER:
				msg="Connecting to server";
				break;
			case CmdWorker.CREATING_PROJECT_ON_SERVER:
				msg="Creating project on server";
				break;
			case CmdWorker.SYNCHRONIZING_PROJECT_FILES:
				msg="Synchronizing project files";
				break;
			case CmdWorker.SENDING_FILES_TO_SERVER:
				msg="Sending files";
				break;
			case CmdWorker.BUILDING_PROJECT:
				msg="Building project";
				break;
		}
		return msg;
	}

	@Override
	public void onServerMessageReceived(String msg, int type)
	{
		setMessage(msg);
		updateViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.action_appbuilder:
				gotoAppBuilder();
				handled=true;
			break;
			default:
				handled=super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Opens a store listing through the market: URI scheme.
	 */
	private void gotoAppBuilder()
	{
		Intent intent=new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.norteren.appbuilder"));
		startActivity(intent);
	}
}
