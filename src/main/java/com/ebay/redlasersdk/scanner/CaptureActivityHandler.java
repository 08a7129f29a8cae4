package com.ebay.redlasersdk.scanner;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ebay.redlasersdk.BarcodeResult;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
public final class CaptureActivityHandler extends Handler {

	private final BarcodeScanActivity activity;
	private final DecodeThread decodeThread;
	private State state;

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	CaptureActivityHandler(BarcodeScanActivity activity, boolean enableCheat,
			BarcodeTypeHints hints) {
		this.activity = activity;
		decodeThread = new DecodeThread(activity, hints);
		decodeThread.start();
		// The state starts at SUCCESS so that the guard in restartPreviewAndDecode passes on its
		// first call. Without enableCheat, no frame is requested until a restart message arrives.
		state = State.SUCCESS;

		// Start ourselves capturing previews and decoding.
		CameraManager.get().startPreview();
		if (enableCheat) {
			restartPreviewAndDecode();
		}
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 7751744: // barcode in range
			activity.handleInRange(true);
			break;

		case 7751745: // barcode not in range
			activity.handleInRange(false);
			break;

		case 7747653: // restart preview
			restartPreviewAndDecode();
			break;
		case 7747648: // decode succeeded
			state = State.SUCCESS;
			Bitmap barcode = null;
			Log.e("CaptureActivityHandler", "activity = " + activity);
			activity.handleDecode((BarcodeResult) message.obj, barcode);
			break;
		case 7747649: // decode failed
			// We're decoding as fast as possible, so when one decode fails,
			// start another.
			state = State.PREVIEW;
			// Each requested frame yields exactly one success or failure message, so only one
			// frame is in flight at a time.
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(),
					7747652);
			break;
		case 7747650: // auto focus
			// Auto-focus is re-requested only while in PREVIEW, so the focus loop stops after a
			// success or a quit.
			if (state == State.PREVIEW) {
				CameraManager.get().requestAutoFocus(this,
						7747650);
			}
			break;
		}
	}

	public void quitSynchronously() {
		state = State.DONE;
		CameraManager.get().stopPreview();
		Message quit = Message.obtain(decodeThread.getHandler(),
				7747651);
		quit.sendToTarget();
		try {
			// Join before clearing the queue so the decode thread cannot post a result after the
			// removal.
			decodeThread.join();
		} catch (InterruptedException e) {
			// continue
		}

		// Be absolutely sure we don't send any queued up messages
		removeMessages(7747648);
		removeMessages(7747649);
	}

	private void restartPreviewAndDecode() {
		// Only the SUCCESS state restarts, so repeated restart messages do not request a second
		// frame.
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(),
					7747652);
			CameraManager.get().requestAutoFocus(this,
					7747650);
			activity.drawViewfinder();
		}
	}

}
