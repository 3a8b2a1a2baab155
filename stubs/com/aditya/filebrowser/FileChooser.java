// Stand-in for the file browser library's FileChooser (com.aditya.filebrowser), which no registry
// serves: a small file picker that lists the files and folders of external storage, opens a
// folder when tapped, and on a file tap finishes with RESULT_OK and that file's Uri.
package com.aditya.filebrowser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class FileChooser extends Activity {
	private ListView listView;
	private File[] files = new File[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = new ListView(this);
		setContentView(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(files[position]);
			}
		});
		open(Environment.getExternalStorageDirectory());
	}

	private void open(File file) {
		if (!file.isDirectory()) {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			finish();
			return;
		}
		File[] list = file.listFiles();
		files = list == null ? new File[0] : list;
		Arrays.sort(files);
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = files[i].getName() + (files[i].isDirectory() ? "/" : "");
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
