/*
 * Task that removes the product with the given id from the MyFinds list of the given ListType
 * through the shared TheFindServiceManager instance; nothing is sent unless a user is logged in.
 */
package com.garnelix.shoppingaio.tasks.myfinds;

import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.provider.ListType;
import com.garnelix.shoppingaio.provider.TheFindServiceManager;
import com.garnelix.shoppingaio.tasks.DefaultTask;

public class RemoveMyFindsTask extends DefaultTask {

	private final ListType listType;

	private final String productId;

	public RemoveMyFindsTask(ListType listType, String productId) {
		this.listType = listType;
		this.productId = productId;
	}

	@Override
	protected void performaTask() throws Exception {
		if (Settings.getInstance().isLoggedIn()) {
			TheFindServiceManager.INSTANCE.getMyFinds().remove(listType, productId);
		}
	}

}
