package com.garnelix.shoppingaio.views.tabs.search;

import android.app.Dialog;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garnelix.shoppingaio.AppTestCase;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.engine.Settings;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

/** The steps that the search jobs share: menu tabs, a Home search, sign-in and location in Settings. */
public abstract class SearchJobCase extends AppTestCase {

    protected void menu(int tabId) {
        activity.onCreatePanelView(Window.FEATURE_OPTIONS_PANEL).findViewById(tabId).performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** Searches from Home; returns the search screen's list once it holds count rows. */
    protected ListView search(String words, int count) {
        menu(R.id.home_tab);
        type(R.id.home_search_field, words);
        click(R.id.home_search_btn);
        return rows(count);
    }

    protected ListView rows(final int count) {
        final ListView list = view(R.id.list);
        waitUntil(count + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count
                        && !view(R.id.progress).isShown();
            }
        });
        return list;
    }

    protected static String row(ListView list, int i) {
        return screenText(list.getAdapter().getView(i, null, list));
    }

    protected void waitForText(final int id, final String text) {
        waitUntil(text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(((TextView) view(id)).getText().toString());
            }
        });
    }

    protected void signIn(String email, String password) {
        menu(R.id.settings_tab);
        click(R.id.sign_in_at_thefind);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email_field)).setText(email);
        ((EditText) dialog.findViewById(R.id.password_field)).setText(password);
        dialog.findViewById(R.id.login_btn).performClick();
        waitUntil("signed in", new Callable<Boolean>() {
            public Boolean call() {
                return Settings.getInstance().isLoggedIn();
            }
        });
    }

    protected void setLocation(String place) {
        menu(R.id.settings_tab);
        EditText field = (EditText) view(R.id.location_field).findViewById(R.id.editText);
        field.setText(place);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil("location", new Callable<Boolean>() {
            public Boolean call() {
                return Settings.getInstance().getGeopoint() != null;
            }
        });
    }
}
