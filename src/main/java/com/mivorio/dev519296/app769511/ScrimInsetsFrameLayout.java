/*
 * Frame layout that paints a drawable over the window insets it receives, such as the areas behind
 * system bars. Drawing is off after construction and turns on only when fitSystemWindows supplies
 * insets and a drawable exists. draw then fills four strips around the content, and the attach and
 * detach hooks link the drawable to this view.
 */
package com.mivorio.dev519296.app769511;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome
 * (status and navigation bars, overlays).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

	/**
	 * Read from the insetForeground attribute; null when the attribute is unset, and then nothing
	 * is drawn.
	 */
	private Drawable scrimDrawable;

	/**
	 * Null until fitSystemWindows runs, which keeps draw from painting anything before then.
	 */
	private Rect insets;
	private ScrimInsetsFrameLayout.OnInsetsCallback insetsCallback;
	/**
	 * Reused by each draw call to avoid allocating a Rect every frame.
	 */
	private Rect tempBounds = new Rect();

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}
	
	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	/**
	 * insetForeground is the scrim drawable. Drawing stays off until fitSystemWindows supplies
	 * insets.
	 */
	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (attributes == null) {
			return;
		}
		scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		attributes.recycle();
		// Skips onDraw work until insets arrive; fitSystemWindows decides whether to turn drawing
		// on.
		setWillNotDraw(true);
	}

	@Override
    public void draw(Canvas c) {
		super.draw(c);
		
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int sc = c.save();
			// Translating by the scroll offset keeps the scrim fixed over the visible area when
			// the content scrolls; restoreToCount undoes this.
			c.translate(getScrollX(), getScrollY());

			// Top
			tempBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(c);

			// Bottom
			tempBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(c);

			// Left
			tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(c);

			// Right
			tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(c);

			c.restoreToCount(sc);
		}
	}

	@SuppressWarnings("deprecation")
    @Override
	protected boolean fitSystemWindows(Rect insets) {
		// A copy is kept so later changes to the caller's Rect do not alter the stored insets.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// super is not called, so the insets are not applied as padding; returning true reports
		// them as consumed.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    if (scrimDrawable != null) {
	    	// Registers this view as the drawable's callback so an animated or changing drawable
	    	// can invalidate it; this is cleared on detach.
	    	scrimDrawable.setCallback(this);
	    }
	}

	@Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    if (scrimDrawable != null) {
	    	scrimDrawable.setCallback(null);
	    }
	}
	
    public interface OnInsetsCallback {
    }

	public void setOnInsetsCallback(ScrimInsetsFrameLayout.OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
}
