/*
 * OperatorConfigBean holds phone-number settings for an operator, and extend lets one config fall
 * back on another for any value it leaves unset.
 */
package org.dorvovik.ads;

public class OperatorConfigBean {

	private int mobileLength;

	private String countryPrefix;
	private String mobilePrefix;
	private String mobileZero;

	/**
	 * Fills only the unset values from config: a length of 0 or a null string counts as unset, and
	 * values already present are kept.
	 */
	public void extend(OperatorConfigBean config) {
		if (mobileLength == 0) {
			mobileLength = config.getMobileLength();
		}
		if (countryPrefix == null) {
			countryPrefix = config.getCountryPrefix();
		}
		if (mobilePrefix == null) {
			mobilePrefix = config.getMobilePrefix();
		}
		if (mobileZero == null) {
			mobileZero = config.getMobileZero();
		}
	}

	public String getCountryPrefix() {
		return countryPrefix;
	}

	public int getMobileLength() {
		return mobileLength;
	}

	public String getMobilePrefix() {
		return mobilePrefix;
	}

	/**
	 * Splits mobilePrefix on commas, so "6,7" gives ["6", "7"]. A null or blank value gives the
	 * one-element array {"x"}, so the result is never empty.
	 */
	public String[] getMobilePrefixs() {
		return (mobilePrefix == null || mobilePrefix.trim().equals("") ? new String[] { "x" } : mobilePrefix.split(","));
	}

	public String getMobileZero() {
		return mobileZero;
	}

	public void setCountryPrefix(String countryPrefix) {
		this.countryPrefix = countryPrefix;
	}

	public void setMobileLength(int mobileLength) {
		this.mobileLength = mobileLength;
	}

	public void setMobilePrefix(String mobilePrefix) {
		this.mobilePrefix = mobilePrefix;
	}

	public void setMobileZero(String mobileZero) {
		this.mobileZero = mobileZero;
	}

}
