// Replacement for the RedLaser SDK's DensityMetricAccessor: the density (dpi) that the viewfinder
// views draw with.
package com.ebay.redlasersdk;

import android.content.res.Resources;
import android.graphics.Canvas;

public class DensityMetricAccessor {
	private static final DensityMetricAccessor instance = new DensityMetricAccessor();

	public static DensityMetricAccessor getInstance() {
		return instance;
	}

	public int getDensityDpi(Canvas canvas) {
		int dpi = canvas.getDensity();
		// A hardware canvas has no density.
		if (dpi == 0) {
			dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
		}
		return dpi;
	}
}
