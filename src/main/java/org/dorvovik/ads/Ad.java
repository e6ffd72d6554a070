/*
 * Ad models one ad read from JSON by Gson, with launch-count, show-count, frequency and
 * date-window rules that decide when it may appear. The static helpers parse, merge, filter and
 * key arrays of ads: getValidAds and getValidCarosel choose what may be shown, and shouldBeDeleted
 * flags ads whose limits have run out. An image starting with "__" names a bundled drawable. Any
 * other image is resolved to a file in the app folder by its last path segment, so filtering
 * depends on Utils.getAppFolder and on the files already present there.
 */
package org.dorvovik.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class Ad {

	/**
	 * Gson fills these fields by their names, so renaming a field changes the JSON key it is read
	 * from.
	 */
	private String title;
	private String image;
	private String url;

	/**
	 * Compared with the caller's launch count; a maxLaunchs of 0 means there is no upper bound.
	 */
	private int minLaunchs;
	private int maxLaunchs;

	/**
	 * With a maxShowTimes of 0, isValid accepts the ad only while showTimes is still 0.
	 */
	private int showTimes;
	private int maxShowTimes;

	/**
	 * A value of 0 allows every launch; a value n above 0 allows only launches divisible by n, so
	 * 3 passes launches 3, 6 and 9.
	 */
	private int frequence;

	/**
	 * Dates in dd/MM/yyyy form, checked by Utils.inThisPeriod; either one may be blank.
	 */
	private String from;
	private String to;

	public Ad(String title, String image, String url, String from, String to) {
		super();
		this.title = title;
		this.image = image;
		this.url = url;
		this.from = from;
		this.to = to;
	}

	/**
	 * Returns the ad itself when its image file exists on disk, and null otherwise, so callers
	 * only test the result for null.
	 */
	private static Ad checkIfLocalImageExist(Ad ad) {
		if (ad == null || ad.getImage() == null || !ad.localImageExist()) {
			return null;
		} else {
			return ad;
		}
	}

	/**
	 * Null arrays count as empty, and the items of ads1 come before those of ads2, so [a] and null
	 * give [a].
	 */
	public static Ad[] concat(Ad[] ads1, Ad[] ads2) {
		if (ads1 == null) {
			ads1 = new Ad[] {};
		}
		if (ads2 == null) {
			ads2 = new Ad[] {};
		}
		List<Ad> ads = new ArrayList<Ad>(ads1.length + ads2.length);
		Collections.addAll(ads, ads1);
		Collections.addAll(ads, ads2);
		return ads.toArray(new Ad[ads.size()]);
	}

	/**
	 * Keeps the non-null ads that pass isValid(launchs), in input order, and returns null rather
	 * than an empty array when none pass.
	 */
	public static Ad[] getValidAds(Ad[] ads, int launchs) {
		if (ads == null) {
			return null;
		}
		List<Ad> newAds = new ArrayList<Ad>();
		for (Ad ad : ads) {
			if (ad != null && ad.isValid(launchs)) {
				newAds.add(ad);
			}
		}
		return newAds.isEmpty() ? null : newAds.toArray(new Ad[newAds.size()]);
	}

	/**
	 * Detects if a list of logos is valid, using the rules of its first item.
	 */
	public static Ad[] getValidCarosel(Ad[] carosel, int launchs) {
		if (carosel == null || carosel.length == 0) {
			return null;
		}
		// Launch, period, show and frequency rules come only from the first item, read as isValid
		// reads them (0 is no upper bound, and every launch). The remaining items are checked just
		// for their local image.
		Ad item = carosel[0];
		if (launchs < item.getMinLaunchs() || (item.getMaxLaunchs() > 0 && launchs > item.getMaxLaunchs())) {
			return null;
		} else if (!Utils.inThisPeriod(item.getFrom(), item.getTo())) {
			return null;
		} else if (item.getShowTimes() > item.getMaxShowTimes()) {
			return null;
		} else if (item.getShowTimes() > item.getMaxShowTimes()) {
			return null;
		} else if (item.getFrequence() > 0 && launchs % item.getFrequence() != 0) {
			return null;
		} else {
			// Every item, the first one included, must have its image file on disk, or the whole
			// carousel is rejected.
			for (Ad ad : carosel) {
				if (checkIfLocalImageExist(ad) == null) {
					return null;
				}
			}
		}
		return carosel;
	}

	/**
	 * Parses a JSON array of ad objects; malformed JSON prints the stack trace and yields null.
	 */
	public static Ad[] toAds(String ads) {
		Gson gson = new Gson();
		Ad[] ads1 = null;
		try {
			ads1 = gson.fromJson(ads, Ad[].class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ads1;
	}

	/**
	 * Values come out in the map's key order, which is ascending local image path; a null or empty
	 * map gives null rather than an empty array.
	 */
	public static Ad[] toArray(SortedMap<String, Ad> map) {
		if (map == null || map.isEmpty()) {
			return null;
		}
		Ad[] ads = new Ad[map.size()];
		int i = 0;
		for (Iterator<Ad> iterator = map.values().iterator(); iterator.hasNext();) {
			Ad ad = iterator.next();
			ads[i] = ad;
			i++;
		}
		return ads;
	}

	public static SortedMap<String, Ad> toMap(Ad[] initialAds) {
		SortedMap<String, Ad> map = new TreeMap<String, Ad>();
		if (initialAds != null && initialAds.length != 0) {
			for (Ad ad : initialAds) {
				// Keyed by local image path, so ads sharing a file name collapse and the later one
				// wins. An ad with no image has no path and is left out.
				if (ad.getLocalImage() != null) {
					map.put(ad.getLocalImage(), ad);
				}
			}
		}
		return map;
	}

	/**
	 * An image of "__logo" loads the drawable named "logo" from the app resources; any other image
	 * is decoded from its local file, which gives null when the decode fails.
	 */
	public Bitmap getBitmapImage() {
		Bitmap bitmapOrg = null;
		if (image == null) {
			return null;
		}
		if (image.startsWith("__")) {
			int id = Utils.getDrawableId(image.replaceFirst("__", ""));
			bitmapOrg = BitmapFactory.decodeResource(Utils.getResources(), id);
			return bitmapOrg;
		}
		return BitmapFactory.decodeFile(getLocalImage());
	}

	public int getFrequence() {
		return frequence;
	}

	public String getFrom() {
		return from;
	}

	public String getImage() {
		return image;
	}

	/**
	 * Only the last path segment is kept, so "img/banner.png" maps to the app folder plus
	 * "/banner.png", and two ads with the same file name share one local file. A blank or null
	 * image gives null.
	 */
	public String getLocalImage() {
		return image == null || image.trim().equals("") ? null : Utils.getAppFolder() + File.separator + Utils.getFileName(image);
	}

	public int getMaxLaunchs() {
		return maxLaunchs;
	}

	public int getMaxShowTimes() {
		return maxShowTimes;
	}

	public int getMinLaunchs() {
		return minLaunchs;
	}

	public int getShowTimes() {
		return showTimes;
	}

	public String getTitle() {
		return title;
	}

	public String getTo() {
		return to;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Checks run in order and the first failure returns false: image present, image loadable or
	 * local file present, launch window, show limit, frequency, then date window. With minLaunchs
	 * 2, maxLaunchs 10 and frequence 2, launch 8 passes, while launch 9 fails because 9 % 2 is 1.
	 */
	public boolean isValid(int launchs) {
		if (image == null) {
			return false;
		}
		if (getBitmapImage() == null && (getLocalImage() == null || !localImageExist())) {
			return false;
		}
		if (maxLaunchs > 0 && launchs > maxLaunchs) {
			return false;
		}
		if (launchs < minLaunchs) {
			return false;
		}
		if (maxShowTimes > 0 && showTimes > maxShowTimes) {
			return false;
		}
		if (maxShowTimes == 0 && showTimes > 0) {// one shot
			return false;
		}
		if (frequence > 0 && launchs % frequence > 0) {
			return false;
		}
		if (!Utils.inThisPeriod(from, to)) {
			return false;
		}
		return true;
	}

	/**
	 * Checks the path built by getLocalImage; callers such as checkIfLocalImageExist and isValid
	 * first make sure that an image is set.
	 */
	public boolean localImageExist() {
		return new File(getLocalImage()).exists();
	}

	public void setFrequence(int frequence) {
		this.frequence = frequence;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setMaxLaunchs(int maxLaunchs) {
		this.maxLaunchs = maxLaunchs;
	}

	public void setMaxShowTimes(int maxShowTimes) {
		this.maxShowTimes = maxShowTimes;
	}

	public void setMinLaunchs(int minLaunchs) {
		this.minLaunchs = minLaunchs;
	}

	public void setShowTimes(int showTimes) {
		this.showTimes = showTimes;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** same as !isValid but less strict */
	public boolean shouldBeDeleted(int launchs) {
		// Bundled "__" drawables have no downloaded file and are never flagged.
		if (image != null && image.startsWith("__")) {
			return false;
		}
		// Date expiry waits a full week past the to date; a null or unparsable to date never
		// expires here.
		if (Utils.apres1SemaineDeTo(to)) {
			return true;
		}
		if (launchs > maxLaunchs && maxLaunchs > 0) {
			return true;
		}
		// The show limit is reached one show earlier than in isValid: maxShowTimes 5 with
		// showTimes 5 is flagged here but is still valid there. A maxShowTimes of 0 flags the ad
		// after its first show.
		if ((maxShowTimes > 0 && showTimes >= maxShowTimes) || (maxShowTimes == 0 && showTimes > maxShowTimes)) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "title:" + title + " , image:" + image + ", url:" + url + ", from:" + from + ", to:" + to + ", minLaunchs:" + minLaunchs + ", maxLaunchs:"
				+ maxLaunchs + ", showTimes:" + showTimes + ", maxShowTimes:" + maxShowTimes + ", frequence:" + frequence;
	}

}
