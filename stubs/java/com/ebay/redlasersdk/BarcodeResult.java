// Replacement for the RedLaser SDK's BarcodeResult: the code that a licensed decode returns.
package com.ebay.redlasersdk;

public class BarcodeResult {
	public String EAN;

	public BarcodeResult(String ean) {
		EAN = ean;
	}

	@Override
	public String toString() {
		return EAN;
	}
}
