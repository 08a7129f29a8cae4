/*
 * Task that adds the product with the given id to the MyFinds list of the given ListType through
 * the shared TheFindServiceManager instance, skipping the call when no user is logged in.
 */
package com.garnelix.shoppingaio.tasks.myfinds;

import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.provider.ListType;
import com.garnelix.shoppingaio.provider.TheFindServiceManager;
import com.garnelix.shoppingaio.tasks.DefaultTask;

public class AddMyFindsTask extends DefaultTask {

	private final ListType listType;

	private final String productId;

	public AddMyFindsTask(ListType listType, String productId) {
		this.listType = listType;
		this.productId = productId;
	}

	@Override
	protected void performaTask() throws Exception {
		if (Settings.getInstance().isLoggedIn()) {
			TheFindServiceManager.INSTANCE.getMyFinds().add(listType, productId);
		}
	}
}
