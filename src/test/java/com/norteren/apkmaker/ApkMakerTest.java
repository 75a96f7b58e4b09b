/*
 * Drives the ApkMaker activity under Robolectric through its real launcher intent and checks what
 * it shows for each state of the chosen project folder. The helpers store preferences in the file
 * the activity reads before it launches, read view text, and encode the three buttons' enabled
 * states as a string. The tests cover the default folder, the status and buttons for missing,
 * misnamed, manifest-less and valid folders, picking a folder in the chooser, the install intent
 * and the market link.
 */
package com.norteren.apkmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApkMakerTest {

	/** Starts ApkMaker with the intent the launcher sends for this package. */
	static ApkMaker launch() {
		// Resolving the launcher intent checks that the manifest declares ApkMaker as the launcher
		// activity. setup() then takes it through create, start, resume and visible.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.norteren.apkmaker");
		assertNotNull("no launcher activity", intent);
		assertEquals(ApkMaker.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ApkMaker.class, intent).setup().get();
	}

	/** Saves a preference as ApkMaker keeps it, before the app starts. */
	static void save(String key, String value) {
		// commit() stores the value before returning, so a launch right after sees it.
		RuntimeEnvironment.getApplication().getSharedPreferences(ApkMaker.TAG, Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}

	static ApkMaker launch(File folder) {
		save("appmaker.project.folder", folder.toString());
		return launch();
	}

	static String text(ApkMaker app, int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	/**
	 * Gives one character per button, in the order choose, build, install. "101" means choose and
	 * install are enabled and build is disabled.
	 */
	static String buttons(ApkMaker app) {
		String s = "";
		for (int id : new int[] { R.id.choose_project_folder, R.id.build_project, R.id.install_apk })
			s += app.findViewById(id).isEnabled() ? "1" : "0";
		return s;
	}

	static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/**
	 * Searches depth-first, including the root, with children in index order. Gives the first
	 * instance of type, or null.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	@Test
	public void opensOnExternalStorageWithViewsAndBanner() {
		ApkMaker app = launch();
		for (int id : new int[] { R.id.adView1, R.id.create_project, R.id.build_stdout })
			assertNotNull(app.findViewById(id));
		// The banner leaves room for the rest of the screen.
		assertTrue(app.findViewById(R.id.build_stdout).getHeight() > 0);
		// With no saved folder, the app falls back to external storage and saves that.
		assertEquals(Environment.getExternalStorageDirectory().toString(),
				app.getSP().getString("appmaker.project.folder", null));
		// Folders are shown relative to external storage, so its root reads "/" and
		// root/NoManifest reads "/NoManifest".
		assertEquals("/", text(app, R.id.tv_project_folder));
	}

	@Test
	public void statusTellsWhatTheFolderLacks() throws IOException {
		File root = Environment.getExternalStorageDirectory();
		ApkMaker app = launch(new File(root, "Missing"));
		assertEquals("Folder does not exist", text(app, R.id.tv_status_line));
		assertEquals("100", buttons(app));

		// A name starting with a digit is refused. "My_App2" below, with an underscore and a digit
		// after the first letter, passes.
		File bad = new File(root, "1bad");
		bad.mkdirs();
		app = launch(bad);
		assertEquals("Folder name is not a valid project name", text(app, R.id.tv_status_line));
		assertEquals("100", buttons(app));

		File noManifest = new File(root, "NoManifest");
		// An apk at bin/<folder name>.apk enables install even without a manifest, hence "101".
		write(new File(noManifest, "bin/NoManifest.apk"), "apk");
		app = launch(noManifest);
		assertEquals("/NoManifest", text(app, R.id.tv_project_folder));
		assertEquals("AndroidManifest.xml does not exist", text(app, R.id.tv_status_line));
		assertEquals("101", buttons(app));

		File project = new File(root, "My_App2");
		write(new File(project, "AndroidManifest.xml"), "<manifest/>");
		// The saved log fills build_stdout at launch. Without an apk, install stays off, hence
		// "110".
		write(new File(project, "bin/stdout.txt"), "log line");
		app = launch(project);
		assertEquals("110", buttons(app));
		assertEquals("log line", text(app, R.id.build_stdout));
	}

	@Test
	public void chooseFolderSavesAndShowsIt() {
		new File(Environment.getExternalStorageDirectory(), "Chosen").mkdirs();
		ApkMaker app = launch();
		app.findViewById(R.id.choose_project_folder).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
		// Has the ListView build its rows before they are searched and clicked. pos stays -1 if
		// "Chosen" is not listed.
		shadowOf(list).populateItems();
		int pos = -1;
		for (int i = 0; i < list.getCount(); i++)
			if ("Chosen".equals(list.getItemAtPosition(i))) pos = i;
		shadowOf(list).performItemClick(pos);
		// The first Button in the dialog is the chooser's Select button. It passes the opened
		// folder to the app, which must save and show it and dismiss the dialog.
		find(dialog.getWindow().getDecorView(), Button.class).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Chosen").toString(),
				app.getSP().getString("appmaker.project.folder", null));
		assertEquals("/Chosen", text(app, R.id.tv_project_folder));
	}

	@Test
	public void installViewsTheApk() throws IOException {
		File project = new File(Environment.getExternalStorageDirectory(), "Inst");
		write(new File(project, "AndroidManifest.xml"), "<manifest/>");
		File apk = write(new File(project, "bin/Inst.apk"), "apk");
		ApkMaker app = launch(project);
		app.findViewById(R.id.install_apk).performClick();
		// getNextStartedActivity gives null when nothing was started, so a missing intent fails on
		// the next line.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(apk), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void appBuilderMenuItemOpensTheMarketPage() {
		ApkMaker app = launch();
		// The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill, so the item
		// can be looked up by id.
		Menu menu = new PopupMenu(app, app.findViewById(R.id.install_apk)).getMenu();
		app.onCreateOptionsMenu(menu);
		assertTrue(app.onOptionsItemSelected(menu.findItem(R.id.action_appbuilder)));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.norteren.appbuilder", intent.getDataString());
	}
}
