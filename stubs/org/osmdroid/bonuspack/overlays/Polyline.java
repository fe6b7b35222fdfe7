// Stand-in for osmbonuspack's Polyline overlay (org.osmdroid.bonuspack.overlays), built on osmdroid's
// PathOverlay, which already provides addPoint and the drawing.
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.views.overlay.PathOverlay;

import android.content.Context;
import android.graphics.Color;

public class Polyline extends PathOverlay {
	public Polyline(Context context) {
		super(Color.BLUE, context);
	}

	public void setWidth(float width) {
		mPaint.setStrokeWidth(width);
	}
}
