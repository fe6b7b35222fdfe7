// Stand-in for osmbonuspack's Marker overlay (org.osmdroid.bonuspack.overlays), built on osmdroid's Overlay.
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.Toast;

public class Marker extends Overlay {
	public static final float ANCHOR_CENTER = 0.5f;
	public static final float ANCHOR_BOTTOM = 1.0f;

	private GeoPoint position;
	private float anchorU = ANCHOR_CENTER, anchorV = ANCHOR_BOTTOM;
	private String title;
	private Drawable icon;

	public Marker(MapView mapView) {
		super(mapView.getContext());
	}

	public void setPosition(GeoPoint position) {
		this.position = position;
	}

	public GeoPoint getPosition() {
		return position;
	}

	/** Fractions of the icon's width and height that sit on the position. */
	public void setAnchor(float u, float v) {
		anchorU = u;
		anchorV = v;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	private Drawable icon() {
		if (icon == null) {
			icon = mResourceProxy.getDrawable(ResourceProxy.bitmap.marker_default);
		}
		return icon;
	}

	/** Screen rectangle of the icon, with its anchor point on the position's pixel. */
	private Rect bounds(MapView mapView) {
		Point p = mapView.getProjection().toPixels(position, new Point());
		int w = icon().getIntrinsicWidth(), h = icon().getIntrinsicHeight();
		int left = p.x - Math.round(w * anchorU), top = p.y - Math.round(h * anchorV);
		return new Rect(left, top, left + w, top + h);
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || position == null) {
			return;
		}
		icon().setBounds(bounds(mapView));
		icon().draw(canvas);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		// A tap on the icon only shows the title as a Toast here, where osmbonuspack's Marker
		// opens its info window instead.
		if (position == null || !bounds(mapView).contains((int) event.getX(), (int) event.getY())) {
			return false;
		}
		if (title != null && title.length() > 0) {
			Toast.makeText(mapView.getContext(), title, Toast.LENGTH_SHORT).show();
		}
		return true;
	}
}
