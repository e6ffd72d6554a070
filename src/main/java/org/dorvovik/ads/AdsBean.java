/*
 * AdsBean holds an ads configuration: index values, a global frequency, a time interval and two ad
 * arrays, one for first ads and one for videos. Its only logic, getAllUrls, lists the image
 * strings of the first ads.
 */
package org.dorvovik.ads;

import java.util.ArrayList;
import java.util.List;

public class AdsBean {

	private int idxAC;
	private int idxVC;
	private int idxAR;
	private int idxVR;
	private int globalFrequence;

	private int timeInterval;

	/**
	 * Both arrays stay null until they are set.
	 */
	private Ad[] firstAds = null;
	private Ad[] videos = null;

	/**
	 * Collects the image strings of firstAds only, skipping ads that have no image. Videos are not
	 * included, and a null firstAds gives an empty array.
	 */
	public String[] getAllUrls() {
		List<String> allUrls = new ArrayList<String>();
		if (firstAds != null) {
			for (Ad ad : firstAds) {
				if (ad.getImage() != null) {
					allUrls.add(ad.getImage());
				}
			}
		}
		return allUrls.toArray(new String[allUrls.size()]);
	}

	public Ad[] getFirstAds() {
		return firstAds;
	}

	public int getGlobalFrequence() {
		return globalFrequence;
	}

	public int getIdxAC() {
		return idxAC;
	}

	public int getIdxAR() {
		return idxAR;
	}

	public int getIdxVC() {
		return idxVC;
	}

	public int getIdxVR() {
		return idxVR;
	}

	public int getTimeInterval() {
		return timeInterval;
	}

	public Ad[] getVideos() {
		return videos;
	}

	public void setFirstAds(Ad[] firstAds) {
		this.firstAds = firstAds;
	}

	public void setGlobalFrequence(int globalFrequence) {
		this.globalFrequence = globalFrequence;
	}

	public void setIdxAC(int idxAC) {
		this.idxAC = idxAC;
	}

	public void setIdxAR(int idxAR) {
		this.idxAR = idxAR;
	}

	public void setIdxVC(int idxVC) {
		this.idxVC = idxVC;
	}

	public void setIdxVR(int idxVR) {
		this.idxVR = idxVR;
	}

	public void setTimeInterval(int timeInterval) {
		this.timeInterval = timeInterval;
	}

	public void setVideos(Ad[] videos) {
		this.videos = videos;
	}

}
