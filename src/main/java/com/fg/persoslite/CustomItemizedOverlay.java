package com.fg.persoslite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;

public class CustomItemizedOverlay<Item extends OverlayItem> extends
BalloonItemizedOverlay<CustomOverlayItem> {

	public CustomItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenterBottom(defaultMarker), mapView);
		// Both context fields hold the same map context.
		this.c = mapView.getContext();
		this.ctx = mapView.getContext();
	}

	private ArrayList<CustomOverlayItem> m_overlays = new ArrayList<CustomOverlayItem>();
	private Context c;
	private static final String TAG = "MobSOS - CustomItemizedOverlay";
	private Context ctx;
	private SharedPreferences prefs;

	public void addOverlay(CustomOverlayItem overlay) {

		m_overlays.add(overlay);
		// populate() must follow each add so the base overlay re-reads size() and createItem().
		populate();

	}

	@Override
	protected CustomOverlayItem createItem(int i) {

		return m_overlays.get(i);
	}

	public int size() {

		return m_overlays.size();
	}

	@Override
	protected boolean onBalloonTap(int index, CustomOverlayItem item) {
		
		
		return(true);
	}

	@Override
	protected  BalloonOverlayView<CustomOverlayItem> createBalloonOverlayView() {

		return new CustomBalloonOverlayView<CustomOverlayItem>(getMapView().getContext(),
				getBalloonBottomOffset());

	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {

		// All drawing happens in the shadow pass; the non-shadow pass is skipped entirely.
		if (!shadow) {
			return;
		}

		for (int i = 0; i < m_overlays.size(); i++) {

			Projection projection = mapView.getProjection();
			GeoPoint newGeos = m_overlays.get(i).getPoint();

			Point circleCenterPoint = new Point();

			projection.toPixels(newGeos, circleCenterPoint);

			// Accuracy radius around the reported position
			float circleRadius = mapView.getProjection()
					.metersToEquatorPixels(
							Float.parseFloat(this.m_overlays.get(i).getPrecision()));


			Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);


			// Translucent fill first, then a more opaque outline with the same radius.
			circlePaint.setColor(0x330066B3);
			circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

			canvas.drawCircle(circleCenterPoint.x, circleCenterPoint.y,
					circleRadius, circlePaint);

			circlePaint.setColor(0x990066B3);
			circlePaint.setStyle(Paint.Style.STROKE);

			canvas.drawCircle(circleCenterPoint.x, circleCenterPoint.y,
					circleRadius, circlePaint);


			// Decoded again for every item on every draw.
			Bitmap bmpImage = BitmapFactory.decodeResource(ctx.getResources(),
					R.drawable.marcador);

			// Anchored at bottom-centre so the marker tip sits on the point.
			canvas.drawBitmap(bmpImage, circleCenterPoint.x - bmpImage.getWidth() / 2,
					circleCenterPoint.y - bmpImage.getHeight(), null);

			// Passing false draws the base markers without re-entering this shadow branch.
			super.draw(canvas, mapView, false);

		}
	}

}
