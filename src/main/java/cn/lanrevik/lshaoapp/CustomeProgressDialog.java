package cn.lanrevik.lshaoapp;

import android.app.ProgressDialog;
import android.content.Context;

// The app's progress dialog: the spinner while a page loads, the bar of an update download
public class CustomeProgressDialog extends ProgressDialog {
	public CustomeProgressDialog(Context context) {
		super(context);
	}
}
