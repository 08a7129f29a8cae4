package com.garnelix.shoppingaio.views.tabs.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ebay.redlasersdk.scanner.CameraManager;
import com.garnelix.shoppingaio.AppTestCase;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.RedLaserScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Running the scanner that the app started, and reading the scan screen. */
public abstract class ScanTestCase extends AppTestCase {
    /** The Canon's EAN-13 as the scanner returns it: with a leading 0, a 12-digit UPC-A. */
    public static final String CANON = "013803123456";

    private ShadowActivity.IntentForResult started;

    protected ActivityController<RedLaserScanActivity> scanner() {
        started = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<RedLaserScanActivity> controller =
                Robolectric.buildActivity(RedLaserScanActivity.class, started.intent).setup();
        idle();
        return controller;
    }

    /** Hands the finished scanner's answer to MainActivity. */
    protected Intent answer(ActivityController<RedLaserScanActivity> controller) {
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        Intent result = shadowOf(controller.get()).getResultIntent();
        // finish() does not pause it here, and its decode thread runs until it is paused
        controller.pause();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
        return result;
    }

    /**
     * A frame without a barcode, then frames with the EAN-13 until the scanner finishes. Frames get
     * through only when asked for, so the code comes back only if scanning went on after the blank.
     */
    protected String scan(String ean13) throws Exception {
        ActivityController<RedLaserScanActivity> controller = scanner();
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        shadowOf(camera).invokePreviewCallback(frame(null));
        byte[] frame = frame(ean13);
        for (int i = 0; i < 200 && !controller.get().isFinishing(); i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(20);
            idle();
        }
        return answer(controller).getStringExtra(RedLaserScanActivity.RESULT);
    }

    /** A white 640x480 NV21 preview frame with the EAN-13, if any, in black in the middle. */
    public static byte[] frame(String ean13) throws Exception {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        if (ean13 != null) {
            BitMatrix m = new EAN13Writer().encode(ean13, BarcodeFormat.EAN_13, 300, 100);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    if (m.get(x, y))
                        nv21[(190 + y) * 640 + 170 + x] = 0;
        }
        return nv21;
    }

    protected void waitForResults() {
        waitUntil("the scan results", new Callable<Boolean>() {
            public Boolean call() {
                return view(R.id.scan_results_container).getVisibility() == View.VISIBLE;
            }
        });
    }

    protected static List<String> headers(ListAdapter adapter) {
        List<String> headers = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView title = (TextView) adapter.getView(i, null, null).findViewById(R.id.list_header_title);
            if (title != null)
                headers.add(title.getText().toString());
        }
        return headers;
    }

    protected String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
