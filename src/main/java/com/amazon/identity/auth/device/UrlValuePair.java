/*
 * Holds a url and a value. Each setter stores its argument only when StringUtils2.isNullOrEmpty is
 * false and returns whether it stored it; otherwise the field keeps its earlier value, which is
 * null on a new pair.
 */
package com.amazon.identity.auth.device;

/**
 * Holds value corresponding to an url.
 */
public class UrlValuePair {

	private String url;
	private String mValue;

	public boolean setUrl(final String url) {
		if (!StringUtils2.isNullOrEmpty(url)) {
			this.url = url;
			return true;
		}
		return false;
	}

	public boolean setValue(final String value) {
		if (!StringUtils2.isNullOrEmpty(value)) {
			this.mValue = value;
			return true;
		}
		return false;
	}

	public String getUrl(){
		return url;
	}

	public String getValue() {
		return mValue;
	}
}
