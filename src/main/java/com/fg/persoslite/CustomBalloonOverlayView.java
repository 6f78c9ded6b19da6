package com.fg.persoslite;

import android.content.Context;

import com.google.android.maps.OverlayItem;

/**
 * The balloon of a received alert: the victim's name as title, the date, battery and speed as
 * snippet.
 */
public class CustomBalloonOverlayView<Item extends OverlayItem> extends BalloonOverlayView<CustomOverlayItem> {

	public CustomBalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context, balloonBottomOffset);
	}
}
