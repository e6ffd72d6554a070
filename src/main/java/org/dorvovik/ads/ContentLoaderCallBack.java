/*
 * Receives, on the UI thread, the AdsBean that ContentLoader was given.
 */
package org.dorvovik.ads;

/**
 * Told by ContentLoader once the images of the ads are in the app folder.
 */
public interface ContentLoaderCallBack {

	void onFinish(AdsBean data);

}
