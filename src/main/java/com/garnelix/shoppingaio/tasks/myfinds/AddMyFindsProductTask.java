/*
 * Background task that, only when Settings reports a logged-in user, passes the stored product
 * JSON to the MyFinds service's addProduct; when logged out it does nothing.
 */
package com.garnelix.shoppingaio.tasks.myfinds;

import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.provider.TheFindServiceManager;
import com.garnelix.shoppingaio.tasks.DefaultTask;

import org.json.JSONObject;

public class AddMyFindsProductTask extends DefaultTask {

	private final JSONObject productItem;

	public AddMyFindsProductTask(JSONObject productItem) {
		this.productItem = productItem;
	}

	@Override
	protected void performaTask() throws Exception {
		if (Settings.getInstance().isLoggedIn()) {
			TheFindServiceManager.INSTANCE.getMyFinds().addProduct(productItem);
		}
	}
}
