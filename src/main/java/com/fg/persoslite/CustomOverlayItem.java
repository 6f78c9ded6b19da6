package com.fg.persoslite;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class CustomOverlayItem extends OverlayItem {

	protected String mImageURL;
	protected String mPrecision;
	protected String mBattery;

	/**
	 * Precision and battery are kept as strings; precision is parsed as a float in metres when
	 * drawing.
	 */
	public CustomOverlayItem(GeoPoint point, String title, String snippet,
			String imageURL, String precision, String battery) {
		super(point,title,snippet);
		mImageURL=imageURL;
		mPrecision=precision;
		mBattery=battery;
	}

	public String getImageURL() {
		return mImageURL;
	}

	public void setImageURL(String imageURL) {
		this.mImageURL = imageURL;
	}

	public String getPrecision() {
		return mPrecision;
	}

	public String getBattery() {
		return mBattery;
	}

}
