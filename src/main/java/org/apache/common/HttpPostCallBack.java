/*
 * Receives an HttpPostAsync result on the UI thread, with the extras passed back unchanged.
 */
package org.apache.common;

public interface HttpPostCallBack {

	/** response is the reply's text, or null when the request failed. */
	public void finshed(String response, Object... params);
}
