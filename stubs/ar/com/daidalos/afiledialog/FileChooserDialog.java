/*
 * Stand-in for aFileDialog's FileChooserDialog, a library that no reachable registry serves. A
 * small working dialog: it lists the folders (and, out of folder mode, the files) of its current
 * folder, starting at external storage; ".." goes up, a folder goes into it, and the Select button
 * hands the current folder to each listener's onFileSelected(Dialog, File).
 */
package ar.com.daidalos.afiledialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserDialog extends Dialog {

	public interface OnFileSelectedListener {
		void onFileSelected(Dialog source, File file);

		void onFileSelected(Dialog source, File folder, String name);
	}

	private static final String UP = "..";

	private final List<OnFileSelectedListener> listeners = new ArrayList<OnFileSelectedListener>();
	private final ArrayAdapter<String> adapter;
	private File current = Environment.getExternalStorageDirectory();
	private boolean folderMode;

	public FileChooserDialog(Context context) {
		super(context);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = adapter.getItem(position);
				File file = name.equals(UP) ? current.getParentFile() : new File(current, name);
				if (file.isDirectory())
					open(file);
				else
					select(file);
			}
		});
		Button select = new Button(context);
		select.setText("Select");
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select(current);
			}
		});
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(select);
		layout.addView(list);
		setContentView(layout);
		open(current);
	}

	public void setFolderMode(boolean folderMode) {
		this.folderMode = folderMode;
		open(current);
	}

	public void addListener(OnFileSelectedListener listener) {
		listeners.add(listener);
	}

	private void open(File folder) {
		current = folder;
		setTitle(folder.toString());
		adapter.clear();
		if (folder.getParentFile() != null)
			adapter.add(UP);
		File[] files = folder.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files)
			if (f.isDirectory() || !folderMode)
				adapter.add(f.getName());
	}

	private void select(File file) {
		for (OnFileSelectedListener l : listeners)
			l.onFileSelected(this, file);
	}
}
