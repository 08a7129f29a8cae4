/*
 * Full-screen barcode scanner built on the RedLaser SDK scan activity: it turns on a set of
 * symbologies, passes null for all three SDK buttons, and uses setResult to hand back either the
 * scanned code or the id of an item chosen from a custom options menu. Both result intents reuse
 * the launching intent's action and carry RESULT_OK, so the caller tells them apart by which extra
 * is present.
 */
package com.garnelix.shoppingaio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ebay.redlasersdk.BarcodeResult;
import com.ebay.redlasersdk.scanner.BarcodeScanActivity;
import com.ebay.redlasersdk.scanner.RedLaserSettings;
import com.garnelix.shoppingaio.widgets.CustomMenuContainer;

public class RedLaserScanActivity extends BarcodeScanActivity {
	public static final String RESULT = "scan_result_code";
	public static final String ON_MENU_ITEM_SELECTED = "on_menu_item_selected";

	private CustomMenuContainer menuPanel;

	@Override
	public void onCreate(Bundle icicle) {
		RedLaserSettings settings = new RedLaserSettings();
		settings.setAppCode("YOUR_APP_CODE");
		super.onCreate(icicle, settings);

		hints.setUpce(true);
		hints.setEan8(true);
		hints.setEan13(true);
		hints.setQRCode(true);

		hints.setCode128(true);
		hints.setCode39(true);
		hints.setCode93(true);
		hints.setDataMatrix(true);
		hints.setITF(true);

		hints.setRSS14(true);
		hints.setSticky(true);

		// Null for all three buttons; the three button click callbacks below are left empty to
		// match.
		setButtons(null, null, null);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Inflated once here and returned as the options panel from onCreatePanelView.
		menuPanel = (CustomMenuContainer) View.inflate(RedLaserScanActivity.this, R.layout.menu, null);
		
		menuPanel.setHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Message 309 carries the chosen menu item id in obj; any other what value is
				// ignored.
				switch (msg.what) {
				// menu item selected
				case 309:
					Intent intent = new Intent(getIntent().getAction());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					// The cast requires obj to be an Integer; any other type throws
					// ClassCastException here.
					intent.putExtra(ON_MENU_ITEM_SELECTED, (Integer) msg.obj);
					setResult(RESULT_OK, intent);
					RedLaserScanActivity.this.finish();
					break;

				}
			}
		});		
	}

	@Override
	public View onCreatePanelView(int featureId) {
		// Only the options panel is replaced; every other feature keeps the default panel view.
		return (featureId == Window.FEATURE_OPTIONS_PANEL) ? menuPanel : super.onCreatePanelView(featureId);
	}

	@Override
	protected int getLogoResource() {
		return R.drawable.overlay_logo;
	}

	@Override
	protected int getBeepResource() {
		return R.raw.beep;
	}

	@Override
	protected final void onButton1Click() {
	}

	@Override
	protected final void onButton2Click() {
	}

	@Override
	protected final void onButton3Click() {
	}

	@Override
	protected void onBarcodeScanned(BarcodeResult result) {
		Intent intent = new Intent(getIntent().getAction());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		// Only the EAN field of the scan result is returned, under the RESULT key.
		intent.putExtra(RESULT, result.EAN);
		setResult(RESULT_OK, intent);
		finish();
	}
}
