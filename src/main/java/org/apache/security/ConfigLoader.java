/*
 * Keys are stored under "P." plus the key, which is where PHelper and validateEnumOnDevMode read
 * them. Security.init must have run first. Any error, such as malformed JSON, stops the loop, and
 * the keys copied so far stay.
 */
package org.apache.security;

import org.dorvovik.ads.Utils;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Loads the bundled configuration (res/raw/config, one JSON object) into the store. An entry is
 * loaded when nothing is stored for it yet or a new version was seen; stored values are kept
 * otherwise.
 */
public class ConfigLoader {

	public static final String PREFIX = "P.";

	public static void init(boolean newVersion) {
		try {
			JSONObject config = new JSONObject(Utils.rd(Utils.getRawId("config")));
			for (Iterator<String> names = config.keys(); names.hasNext();) {
				String name = names.next();
				if (newVersion || Security.readPlainString(PREFIX + name) == null) {
					Security.storePlainString(PREFIX + name, config.getString(name));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
