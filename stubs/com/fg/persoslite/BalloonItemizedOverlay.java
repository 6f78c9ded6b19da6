/*
 * Stand-in for the itemized overlay of the map-balloons library (outside code, not served by a registry).
 * A small working replacement: a tapped item shows a balloon view above its marker, kept inside the
 * map view, and a tap on the balloon calls onBalloonTap.
 */
package com.fg.persoslite;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final MapView mapView;
	private BalloonOverlayView<Item> balloonView;
	private int balloonBottomOffset;
	private int currentIndex = -1;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
		this.balloonBottomOffset = defaultMarker == null ? 0 : defaultMarker.getIntrinsicHeight();
	}

	protected MapView getMapView() {
		return mapView;
	}

	public int getBalloonBottomOffset() {
		return balloonBottomOffset;
	}

	public void setBalloonBottomOffset(int pixels) {
		balloonBottomOffset = pixels;
	}

	public BalloonOverlayView<Item> getBalloonView() {
		return balloonView;
	}

	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	protected BalloonOverlayView<Item> createBalloonOverlayView() {
		return new BalloonOverlayView<Item>(mapView.getContext(), getBalloonBottomOffset());
	}

	@Override
	protected final boolean onTap(int index) {
		currentIndex = index;
		final Item item = getItem(index);
		if (balloonView == null) {
			balloonView = createBalloonOverlayView();
			balloonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBalloonTap(currentIndex, getItem(currentIndex));
				}
			});
			mapView.addView(balloonView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		balloonView.setData(item);
		int width = mapView.getWidth();
		balloonView.measure(View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.UNSPECIFIED);
		Point p = mapView.getProjection().toPixels(item.getPoint(), null);
		// Centred over the marker, but pushed back inside the map near an edge
		float x = p.x - balloonView.getMeasuredWidth() / 2f;
		float y = p.y - balloonBottomOffset - balloonView.getMeasuredHeight();
		balloonView.setX(Math.max(0, Math.min(x, width - balloonView.getMeasuredWidth())));
		balloonView.setY(Math.max(0, Math.min(y, mapView.getHeight() - balloonView.getMeasuredHeight())));
		balloonView.setVisibility(View.VISIBLE);
		return true;
	}

	public void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}
}
