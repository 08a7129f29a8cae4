/*
 * Draws up to three labeled buttons along one edge of the canvas, each a platform default button
 * background with centered white text. setButtonText stores the labels and counts the non-null
 * ones. onDraw rotates the canvas so each button spans one third of the height. The public static
 * bounds methods give each button's rectangle in that rotated space.
 */
package com.ebay.redlasersdk.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ebay.redlasersdk.DensityMetricAccessor;

/**
 * This view is overlaid on top of the camera preview. It adds up to three
 * optional labeled buttons.
 */

public final class ViewfinderButtonsView extends View {
	private String button1text = null;
	private String button2text = null;
	private String button3text = null;
	private static final float BUTTON_HEIGHT = 60.0f;
	private Drawable buttonbg = null;

	private int mButtonCount;

	public ViewfinderButtonsView(Context context) {
		super(context);
		// Set default background of View to transparent.
		setBackgroundColor(Color.TRANSPARENT);
		buttonbg = context.getResources().getDrawable(
				android.R.drawable.btn_default);

		// Initialize these once for performance rather than calling them every
		// time in onDraw().
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
	}

	private final Paint textPaint;

	public void setButtonText(String button1text, String button2text,
			String button3text) {
		this.button1text = button1text;
		this.button2text = button2text;
		this.button3text = button3text;
		// Only null leaves a button out, so an empty label still counts. For example, ("Scan",
		// null, "Done") gives 2.
		mButtonCount = (button1text == null ? 0 : 1)
				+ (button2text == null ? 0 : 1)
				+ (button3text == null ? 0 : 1);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Get real canvas dimensions
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// Scales relative to 160 dpi. For example, 240 dpi gives 1.5, so the text is 27 px and the
		// buttons are 90 px tall.
		float densityMultiplier = DensityMetricAccessor.getInstance()
				.getDensityDpi(canvas)
				/ 160.f;

		// Set text size for text, default is nice and 'normal'
		final float normalTextSize = 18f;
		textPaint.setTextSize(normalTextSize * densityMultiplier);

		// After this rotation, a point drawn at (x, y) lands at screen (y, -x). So x from -height
		// to 0 runs down the screen, and y near width lies at the right edge.
		canvas.rotate(270f); // we will draw this rotated

		final int leftMargin = 5;
		// The baseline sits half a button in from the edge plus a scaled 5. With width 800 and
		// multiplier 1, this gives 770 and then 775.
		float yOffsetFrom = width - BUTTON_HEIGHT / 2 * densityMultiplier;
		float textYOrigin = yOffsetFrom + leftMargin * densityMultiplier;
		// Draw the buttons

		if (button1text != null) {
			buttonbg.setBounds(getButton1Bounds(width, height,
					densityMultiplier));
			buttonbg.draw(canvas);
			// -0.83333 * height centres the text in the first third; the other labels use -0.5 and
			// -0.16666.
			canvas.drawText(button1text, -0.83333f * height, textYOrigin, textPaint);
		}
		if (button2text != null) {
			buttonbg.setBounds(getButton2Bounds(width, height,
					densityMultiplier));
			buttonbg.draw(canvas);
			canvas.drawText(button2text, -height / 2f, textYOrigin, textPaint);
		}
		if (button3text != null) {
			buttonbg.setBounds(getButton3Bounds(width, height,
					densityMultiplier));
			buttonbg.draw(canvas);
			canvas.drawText(button3text, -0.16666f * height, textYOrigin, textPaint);
		}

		// Brings the total rotation to 360, restoring the orientation.
		canvas.rotate(90.f);
	}

	public static final Rect getButton1Bounds(int width, int height,
			float densityMultiplier) {
		// With width 480, height 800 and multiplier 1, this gives Rect(-800, 420, -528, 480).
		// Adjacent bounds share the same truncated edges.
		return new Rect(-height, (int) (width - BUTTON_HEIGHT
				* densityMultiplier), (int) (-height * 0.66f), width);
	}

	public static final Rect getButton2Bounds(int width, int height,
			float densityMultiplier) {
		return new Rect((int) (-height * 0.66f), (int) (width - BUTTON_HEIGHT
				* densityMultiplier), (int) (-height * 0.33f), width);
	}

	public static final Rect getButton3Bounds(int width, int height,
			float densityMultiplier) {
		return new Rect((int) (-height * 0.33f), (int) (width - BUTTON_HEIGHT
				* densityMultiplier), 0, width);
	}

	public int buttonCount() {
		return mButtonCount;
	}
}
