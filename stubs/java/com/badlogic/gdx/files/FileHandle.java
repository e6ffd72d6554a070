package com.badlogic.gdx.files;

import java.io.File;

/**
 * Replacement for libGDX's FileHandle (outside code that can't be had): an absolute file path.
 */
public class FileHandle {

	protected File file;

	public FileHandle(String fileName) {
		// A plain path here; libGDX also resolves a name by file type.
		file = new File(fileName);
	}

	public File file() {
		return file;
	}

	public boolean exists() {
		return file.exists();
	}
}
