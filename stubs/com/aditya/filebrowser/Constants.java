// Stand-in for the file browser library's constants (com.aditya.filebrowser), which no registry
// serves: only the selection mode that MainActivity passes to FileChooser.
package com.aditya.filebrowser;

public class Constants {
	public enum SELECTION_MODES {
		SINGLE_SELECTION
	}
}
