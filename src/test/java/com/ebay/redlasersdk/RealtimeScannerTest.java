package com.ebay.redlasersdk;

import static com.garnelix.shoppingaio.views.tabs.scan.ScanTestCase.CANON;
import static com.garnelix.shoppingaio.views.tabs.scan.ScanTestCase.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ebay.redlasersdk.scanner.BarcodeTypeHints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RealtimeScannerTest {

    @Test
    public void formatsTheHintsLeaveOffAreNotDecoded() throws Exception {
        BarcodeTypeHints hints = new BarcodeTypeHints();
        hints.setQRCode(true);
        hints.setCode128(true);
        RealtimeScanner scanner = new RealtimeScanner("com.garnelix.shoppingaio", hints);
        assertNull(scanner.ProcessFrame(frame("0013803123456"), 640, 480, null));
        hints.setEan13(true);
        assertEquals(CANON, scanner.ProcessFrame(frame("0013803123456"), 640, 480, null).EAN);
    }
}
