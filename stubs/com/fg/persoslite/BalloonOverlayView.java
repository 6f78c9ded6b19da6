/*
 * Stand-in for the balloon view of the map-balloons library (outside code, not served by a registry).
 * A small working replacement: a box above a marker that shows the item's title and snippet.
 */
package com.fg.persoslite;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {

	protected final LinearLayout layout;
	protected final TextView title;
	protected final TextView snippet;
	private final int balloonBottomOffset;

	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		this.balloonBottomOffset = balloonBottomOffset;
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(10, 10, 10, 10);
		title = new TextView(context);
		title.setTextColor(Color.BLACK);
		snippet = new TextView(context);
		snippet.setTextColor(Color.DKGRAY);
		layout.addView(title);
		layout.addView(snippet);
		addView(layout);
	}

	public int getBalloonBottomOffset() {
		return balloonBottomOffset;
	}

	/** Shows the item's title and snippet. */
	public void setData(Item item) {
		title.setText(item.getTitle());
		snippet.setText(item.getSnippet());
	}
}
