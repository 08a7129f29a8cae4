/*
 * Holds three mutable strings with preset defaults (two scan prompt texts and an app code), each
 * read and replaced through a plain getter and setter.
 */
package com.ebay.redlasersdk.scanner;

public class RedLaserSettings {
	
	private String holdStill = "Hold still for scan";
	private String alignBarcode = "Align barcode inside box";
	private String appCode = "sdk";

	public String getHoldStill() {
		return holdStill;
	}

	public void setHoldStill(String val) {
		this.holdStill = val;
	}

	public String getAlignBarcode() {
		return alignBarcode;
	}

	public void setAlignBarcode(String val) {
		this.alignBarcode = val;
	}
	
	public String getAppCode(){
		return appCode;
	}
	
	public void setAppCode(String _appCode)
	{
		this.appCode = _appCode;
	}
}
