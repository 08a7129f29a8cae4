package com.ebay.redlasersdk.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.ebay.redlasersdk.DensityMetricAccessor;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder
 * rectangle and partial transparency outside it, as well as a tip text.
 */
public final class ViewfinderView extends View {

	private static final int COLOR_GREEN = 0xFF00FF00;
	private static final int COLOR_MASK = 0x60000000;
	private static final int COLOR_RESULT = 0xB0000000;
	private static final int COLOR_WHITE = 0xFFFFFFFF;
	private static final int OPAQUE = 0xFF;

	private final Paint paint;
	private final Paint textPaint;
	private Bitmap resultBitmap;
	private String holdStill;
	private String alignBarcode;
	private boolean inRange = false;

	public ViewfinderView(Context context, String holdStill, String alignBarcode) {
		super(context);

		this.holdStill = holdStill;
		this.alignBarcode = alignBarcode;

		// Initialize these once for performance rather than calling them every
		// time in onDraw().
		paint = new Paint();
		textPaint = new Paint();

		textPaint.setColor(COLOR_WHITE);
		textPaint.setAntiAlias(true);
		setBackgroundColor(Color.TRANSPARENT);

		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void onDraw(Canvas canvas) {
		final Rect frame = CameraManager.get().getFramingRect();
		// Nothing is drawn until the camera has a framing rect.
		if (frame == null) {
			return;
		}

		// Get real canvas dimensions
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		float densityMultiplier = DensityMetricAccessor.getInstance()
				.getDensityDpi(canvas)
				/ 160.f;

		// Darken everything outside the framing rectangle
		paint.setColor(resultBitmap != null ? COLOR_RESULT : COLOR_MASK);
		// The scanning outline below leaves the shared paint stroked.
		paint.setStyle(Paint.Style.FILL);
		// Four bands cover everything outside the frame. The +1 offsets also leave column
		// frame.right and row frame.bottom unshaded.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1,
				paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);

		// The text is centred at -0.5 * height along the screen height, 100 * density from the
		// left edge.
		canvas.rotate(270f); // we will draw this rotated

		// Set text size for text, default is nice and 'normal'
		final float normalTextSize = 20f;
		textPaint.setTextSize(normalTextSize * densityMultiplier);

		final String text = inRange ? holdStill : alignBarcode;
		canvas.drawText(text, -0.5f * height, 100.0f * densityMultiplier,
				textPaint);

		// This makes the net rotation 360 degrees, so the frame below is drawn unrotated.
		canvas.rotate(90.f);

		if (resultBitmap != null) {
			// Draw the opaque result bitmap over the scanning rectangle
			paint.setAlpha(OPAQUE);
			canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
		} else {

			// Draw the scanning rectangle, green when a barcode is in range
			if (inRange) {
				paint.setColor(COLOR_GREEN);
			} else {
				paint.setColor(COLOR_WHITE);
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4.f);
			// This must come after setColor, which replaces the alpha.
			paint.setAlpha(200);

			// The outline is 80% of the frame height and centred vertically. For example, with top
			// 100 and bottom 300: height 160, top 120, bottom 280.
			float newHeight = frame.height() * 0.8f;
			int newTop = (int) (frame.exactCenterY() - newHeight * 0.5f);
			int newBottom = (int) (newTop + newHeight);
			Rect newFrame = new Rect(frame.left, newTop, frame.right, newBottom);

			canvas.drawRect(newFrame, paint);
			
		}
	}

	public void drawViewfinder() {

		resultBitmap = null;
		invalidate();
	}

	/**
	 * Draw a bitmap instead of the live scanning display.
	 * 
	 * @param barcode
	 *            An image of the decoded barcode.
	 */
	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}

	public void setInRange(boolean inRange) {
		this.inRange = inRange;
		// postInvalidate can be called from any thread, unlike invalidate used by the other
		// setters.
		this.postInvalidate();
	}

}
