package com.garnelix.shoppingaio.views.tabs.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.provider.ListType;
import com.garnelix.shoppingaio.provider.TheFindServiceManager;
import com.garnelix.shoppingaio.widgets.AsyncDrawable;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ScanBarcodeTest extends ScanTestCase {

    @Test
    public void scanShowsTheProductItsOffersAndTheirGroups() throws Exception {
        // a returning user's kept location, which the app geocodes at start
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("LOCATION", "Palo Alto, CA").commit();
        launch();
        waitForGeopoint();
        signIn(view(R.id.myfinds_view), "alice@example.com", "secret1");

        click(R.id.home_scan_btn);
        assertEquals(CANON, scan("0013803123456"));
        waitForResults();
        assertEquals("Canon PowerShot A1200 Digital Camera", text(R.id.item_title));
        assertEquals(CANON, text(R.id.item_upc));
        assertEquals("http://api.catalog.example/img/p/1.png",
                ((AsyncDrawable) ((ImageView) view(R.id.item_image)).getDrawable()).getUrl());

        // the 7 offers, then 9 similar items, 1 Google and 1 web result, each group after its header
        final ListView list = view(R.id.list);
        assertEquals(Arrays.asList("Similar items", "Google product search", "Web search"), headers(list.getAdapter()));
        assertEquals(7 + 10 + 2 + 2, list.getAdapter().getCount());

        View add = list.getAdapter().getView(8, null, list).findViewById(R.id.add_btn);
        final String key = ((JSONObject) add.getTag()).getString("product_ddkey");
        add.performClick();
        waitUntil("the saved product", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return TheFindServiceManager.INSTANCE.loadMyFindsList(ListType.SAVED_PRODUCTS).toString()
                        .contains("\"itemid\":\"" + key + "\"");
            }
        });

        tab(R.id.nearby_tab, 3);
        tab(R.id.from_my_stores_tab, 1);
        assertEquals("ShopSite", text(list.getAdapter().getView(0, null, list), R.id.item_store));

        tab(R.id.web_tab, 21);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        assertNotNull(view(R.id.visit_store_details));
        assertEquals("Canon PowerShot A1200 Digital Camera", text(R.id.item_title));
    }

    private void tab(int id, final int rows) {
        click(id);
        waitUntil("the tab's rows", new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) view(R.id.list)).getAdapter().getCount() == rows;
            }
        });
    }
}
