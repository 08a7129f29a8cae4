/*
 * Shows an image that loads in the background. loadImage queues an ImageLoaderTask with the app.
 * Until a bitmap arrives, draw shows a shared progress drawable that turns a little every 100 ms.
 * The loader's callback stores the bitmap only if it matches the latest url, and an error shows a
 * shared placeholder bitmap instead. With scaleBitmap the bitmap is drawn through a matrix that
 * centres it; otherwise it is stretched to the requested width and height.
 */
package com.garnelix.shoppingaio.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.garnelix.shoppingaio.MainActivity;
import com.garnelix.shoppingaio.MainApp;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.tasks.ImageLoaderTask;

public class AsyncDrawable extends Drawable
	implements ImageLoaderTask.IImageLoaderCallback{

	/**
	 * Steps per spinner turn. The counter runs from 0 to 23, and each step turns the spinner by
	 * 14.4 degrees.
	 */
	private static final float maxSteps = 25.0f;

	/**
	 * Shared by all instances and created by the first constructor call. Its bounds come from the
	 * placeholder size.
	 */
	private static Drawable progressCircular;
	
	private int currentStep = 0;

	private int height = 0;
	private int width = 0;

	private Bitmap imageBitmap;
	/**
	 * Placeholder bitmap, decoded once and shared by all instances. It is also the bitmap used
	 * when loading fails.
	 */
	private static Bitmap noImage;

	private Matrix matrix;
	private MainApp app;

	private ImageLoaderTask imgFetchTask;

	private boolean scaleBitmap = false;
	
	/**
	 * Url of loading image
	 */
	private String url;

	public AsyncDrawable(Context context, boolean scaleBitmap) {
		this(context);
		this.scaleBitmap = scaleBitmap;
	}

	private void setBaseMatrix() {
		matrix.reset();
		if (imageBitmap != null) {
			float widthScale, heightScale;

			// Each axis uses the whole-number ratio of target size to bitmap size, never below 1,
			// and the smaller ratio wins. For example, a 300x200 target and a 100x100 bitmap give
			// ratios 3 and 2, so the scale is 2 and the offset is (50, 0).
			widthScale = Math.max(width / imageBitmap.getWidth(), 1.0f);
			heightScale = Math.max(height / imageBitmap.getHeight(), 1.0f);
			float scale = Math.min(widthScale, heightScale);
			matrix.postScale(scale, scale);
			matrix.postTranslate((width - (imageBitmap.getWidth() * scale))/2F,
					(height - (imageBitmap.getHeight() * scale))/2F);
		}

	}

	public AsyncDrawable(Context context) {
		super();

		matrix = new Matrix();

		// The context must be a MainActivity, or this cast throws.
		app = (MainApp) ((MainActivity)context).getApplication();

		// Only the instance that decodes the placeholder takes its size as width and height. Later
		// instances keep 0 until loadImage sets a size.
		if (noImage == null) {
			noImage = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.no_photo);
			width = noImage.getWidth();
			height = noImage.getHeight();
		}
		
		if (progressCircular == null) {
			progressCircular = context.getResources().
					getDrawable(R.drawable.progress_circle_small);
			
			// The placeholder must already be decoded, because the spinner is sized to it.
			progressCircular.setBounds(new Rect(0, 0,
					noImage.getWidth(), noImage.getHeight()));
		}

	}

	@Override
	public void draw(Canvas canvas) {

		Paint paint;

		if (imageBitmap != null) {

			paint = new Paint();

			paint.setAntiAlias(true);

			
			if (scaleBitmap) {
				canvas.drawBitmap(imageBitmap, matrix, paint);
			}
			else {
				canvas.drawBitmap(imageBitmap,
						new Rect(0, 0, imageBitmap.getWidth(),
								imageBitmap.getHeight()),
						new Rect(0, 0, width, height),
								paint);
			}

		}
		else {

			if (currentStep == maxSteps - 1) {
				currentStep = 0;
			}
			float rotateDegree = 360.0f * (currentStep++ / maxSteps);
			canvas.save();
			// Rotates about the centre of the drawable area, then shifts the spinner so that it
			// sits centred.
			canvas.rotate(rotateDegree, width / 2, height / 2);

			canvas.translate((width - progressCircular.getIntrinsicWidth())/2,
					(height - progressCircular.getIntrinsicHeight())/2);

			progressCircular.draw(canvas);
			canvas.restore();
			// Each spinner frame schedules the next redraw, so the loop stops by itself once a
			// bitmap is set.
			scheduleSelf(new Runnable() {

				@Override
				public void run() {

					invalidateSelf();

				}
			}, 100L);
		}
	}

	@Override
	public int getOpacity() {

		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	public void loadImage(String url, int height, int width) {

		if (url == null) {
			imageBitmap = null;
			// Forgets the url and cancels its fetch, so a late result is dropped and the url loads
			// again when it is asked for next.
			this.url = null;
			if (imgFetchTask != null) {
				imgFetchTask.cancel();
			}
		} else {
			// A repeated url only updates size and bounds. A new url drops the old bitmap, cancels
			// the pending task and queues a new one.
			boolean need2reload = false;
			if (this.url == null || !this.url.equals(url)) {
				need2reload = true;
			}
			
			this.url = url;
			this.width = width;
			this.height = height;
			setBounds(0, 0, width, height);

			if (need2reload) {
				imageBitmap = null;
				if (imgFetchTask != null) {
					imgFetchTask.cancel();
				}

				imgFetchTask = new ImageLoaderTask(url, this, height, width);
				app.addTask(imgFetchTask);
			}
		}

	}

	@Override
	public void onError(String url) {
		// Goes through the success path with the placeholder, so the spinner stops just as it
		// would for a loaded image.
		onImageLoaded(url, noImage);
	}

	@Override
	public void onImageLoaded(String url, Bitmap b) {
		// Results for any url other than the latest are ignored, so a replaced task that still
		// reports has no effect. No redraw is requested here; the next draw, such as the one the
		// spinner scheduled, shows the bitmap.
		if (url.equals(this.url) && b != null) {
			imageBitmap = b;
			if (scaleBitmap) {
				setBaseMatrix();
			}
		}

	}

	public String getUrl() {
		return url;
	}

}
