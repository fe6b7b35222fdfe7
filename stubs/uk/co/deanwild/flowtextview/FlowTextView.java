// Stand-in for the FlowTextView library (uk.co.deanwild.flowtextview): a RelativeLayout that draws
// its text flowing around its child views.
package uk.co.deanwild.flowtextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

public class FlowTextView extends RelativeLayout {
	private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private CharSequence text = "";

	public FlowTextView(Context context) {
		this(context, null);
	}

	public FlowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		paint.setColor(Color.BLACK);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
	}

	public void setText(CharSequence text) {
		this.text = text == null ? "" : text;
		requestLayout();
		invalidate();
	}

	public void setTextSize(float pixels) {
		paint.setTextSize(pixels);
		requestLayout();
		invalidate();
	}

	/**
	 * Lays the text out in the given width, line by line; a line beside a child gets only the room
	 * left of or right of it. Draws the lines when canvas is not null. Returns the text's height.
	 */
	private int flow(int width, Canvas canvas) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		float lineHeight = fm.descent - fm.ascent + fm.leading;
		if (lineHeight <= 0) { // hosts without font metrics
			lineHeight = paint.getTextSize();
		}
		int gap = Math.round(paint.getTextSize() / 2);
		String s = text.toString();
		float y = getPaddingTop();
		int i = 0, n = s.length();
		while (i < n) {
			int left = getPaddingLeft(), right = width - getPaddingRight();
			boolean beside = false;
			for (int c = 0; c < getChildCount(); c++) {
				View child = getChildAt(c);
				if (child.getVisibility() != GONE && child.getTop() < y + lineHeight && child.getBottom() > y) {
					beside = true;
					if (child.getLeft() + child.getRight() < width) {
						left = Math.max(left, child.getRight() + gap);
					} else {
						right = Math.min(right, child.getLeft() - gap);
					}
				}
			}
			int end = s.indexOf('\n', i);
			if (end < 0) {
				end = n;
			}
			int stop = Math.min(end, i + paint.breakText(s, i, end, true, Math.max(0, right - left), null));
			if (stop < end) {
				int space = s.lastIndexOf(' ', stop);
				if (space > i) {
					stop = space;
				} else if (beside) { // the word does not fit beside the child: go further down
					y += lineHeight;
					continue;
				} else if (stop == i) {
					stop = i + 1;
				}
			}
			if (canvas != null) {
				canvas.drawText(s, i, stop, left, y - fm.ascent, paint);
			}
			y += lineHeight;
			i = stop;
			if (i < n && (s.charAt(i) == ' ' || s.charAt(i) == '\n')) {
				i++;
			}
		}
		return (int) Math.ceil(y) + getPaddingBottom();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		// RelativeLayout works out its children's places while measuring; placing them now lets
		// the text flow around them before the first layout.
		super.onLayout(false, 0, 0, getMeasuredWidth(), getMeasuredHeight());
		int height = Math.max(getMeasuredHeight(), flow(getMeasuredWidth(), null));
		setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		flow(getWidth(), canvas);
	}
}
