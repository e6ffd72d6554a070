package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's CallbackManager: the login, share and invite dialogs register here
 * what reads their answer, by request code; the activity's onActivityResult hands the result on.
 */
public class CallbackManager {

	/** Reads the answer the Facebook side put in an activity result. */
	public interface ResultReader {
		void read(int resultCode, Intent data);
	}

	private final Map<Integer, ResultReader> readers = new HashMap<Integer, ResultReader>();

	public void register(int requestCode, ResultReader reader) {
		readers.put(requestCode, reader);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		ResultReader reader = readers.get(requestCode);
		if (reader == null) {
			return false;
		}
		reader.read(resultCode, data);
		return true;
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
