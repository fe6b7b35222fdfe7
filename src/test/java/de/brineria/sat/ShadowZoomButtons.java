package de.brineria.sat;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's shadow leaves ZoomButtonsController's constructor empty, so the calls osmdroid's
 * MapView makes on it would fail; they keep only the visibility here.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {
	private boolean visible;

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Implementation
	protected boolean isVisible() {
		return visible;
	}

	@Implementation
	protected boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
