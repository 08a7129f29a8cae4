// Replacement for the RedLaser SDK's BarcodeResult: the code that RealtimeScanner decoded.
package com.ebay.redlasersdk;

public class BarcodeResult {
	public String EAN;

	BarcodeResult(String ean) {
		EAN = ean;
	}

	@Override
	public String toString() {
		return EAN;
	}
}
