/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a renderer that is not served.
 * Plain replacement with only the members the app calls; it draws no map tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a live overlay list, a centre and a zoom; a plain projection (256 px tiles, no Mercator
 * stretch) goes both ways; overlays are drawn shadow pass first and taps go to Overlay.onTap.
 */
public class MapView extends FrameLayout {

	private static final double EARTH_CIRCUMFERENCE_M = 40075016.686;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 15;
	private float downX, downY;

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double ppd = pixelsPerDegree();
			out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) / 1e6 * ppd);
			out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - center.getLatitudeE6()) / 1e6 * ppd);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double ppd = pixelsPerDegree();
			int lon = (int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2.0) / ppd * 1e6);
			int lat = (int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2.0) / ppd * 1e6);
			return new GeoPoint(lat, lon);
		}

		public float metersToEquatorPixels(float meters) {
			return (float) (meters * 256 * Math.pow(2, zoom) / EARTH_CIRCUMFERENCE_M);
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
	}

	private double pixelsPerDegree() {
		return 256 * Math.pow(2, zoom) / 360.0;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay o : new ArrayList<Overlay>(overlays)) {
			o.draw(canvas, this, true);
			o.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP
				&& Math.abs(event.getX() - downX) < 20 && Math.abs(event.getY() - downY) < 20) {
			GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this)) {
					break;
				}
			}
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
