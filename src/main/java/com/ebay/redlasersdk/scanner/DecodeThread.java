package com.ebay.redlasersdk.scanner;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ebay.redlasersdk.BarcodeResult;
import com.ebay.redlasersdk.RealtimeScanner;

import java.util.concurrent.CountDownLatch;

/**
 * This thread does all the heavy lifting of decoding the images.
 */
final class DecodeThread extends Thread {

	private final BarcodeScanActivity activity;
	private Handler handler;
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private final RealtimeScanner mScanner;
	private static final String TAG = "DecodeThread";

	DecodeThread(BarcodeScanActivity activity, BarcodeTypeHints hints) {
		this.activity = activity;
		mScanner = new RealtimeScanner(activity.packName, hints);
	}

	/**
	 * Waits until run() has created the handler on the new thread.
	 */
	Handler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
			// continue
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		// Created after Looper.prepare so it binds to this thread's looper, which keeps decoding
		// off the caller's thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case 7747652: // decode a preview frame
					decode((byte[]) message.obj, message.arg1, message.arg2);
					break;
				case 7747651: // quit
					// Quitting the looper ends run(), which lets a join on this thread return.
					Looper.myLooper().quit();
					break;
				}
			}
		};
		handlerInitLatch.countDown();
		Looper.loop();
	}

	/**
	 * Decode the data from within the viewfinder rectangle, and time how long
	 * it took. The same scanner object is reused from one decode to the next.
	 * 
	 * @param data
	 *            The preview frame.
	 * @param width
	 *            The width of the preview frame.
	 * @param height
	 *            The height of the preview frame.
	 */
	private void decode(byte[] data, int width, int height) {
		Log.v(TAG, "Attempting barcode decode");
		long start = System.currentTimeMillis();
		Rect activeRect;

		CameraManager cm = CameraManager.get();
		// The framing rect is in screen coordinates and is converted to camera coordinates to
		// match the frame data.
		activeRect = cm.getCameraRectFromScreenRect(cm.getFramingRect());
		mScanner.setHandler(activity.getHandler());
		BarcodeResult rawResult = mScanner.ProcessFrame(data, width, height,
				activeRect);
		// Every frame is answered with exactly one message, either 7747648 with the result or
		// 7747649, and the receiver uses it to request the next frame.
		if (rawResult != null) {
			long end = System.currentTimeMillis();
			Log.v(TAG, "Found barcode (" + (end - start) + " ms):\n"
					+ rawResult.toString());
			Message message = Message.obtain(activity.getHandler(),
					7747648, rawResult);
			message.sendToTarget();
		} else {
			Message message = Message.obtain(activity.getHandler(),
					7747649);
			message.sendToTarget();
		}

	}

}
