package com.garnelix.shoppingaio.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.garnelix.shoppingaio.AppTestCase;
import com.garnelix.shoppingaio.MainActivity;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.engine.Settings;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Conscrypt off: as the first security provider it breaks the JDK's TLS that the server and client use. */
public class EmailLoginTest extends AppTestCase {

    @Test
    public void wrongPasswordKeepsTheDialogAndGoodOneSignsIn() throws Exception {
        launch();
        View settings = openSettings(activity);
        settings.findViewById(R.id.sign_in_at_thefind).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        submit(dialog, "alice@example.com", "wrong");
        waitUntil("the login-failed alert", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.login_failed_bad_username_password), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());

        submit(dialog, "alice@example.com", "secret1");
        awaitText(settings, R.id.sign_in_text, "Welcome Alice");
        assertFalse(dialog.isShowing());
        assertTrue(settings.findViewById(R.id.logout_settings_button).isEnabled());
        assertEquals(Settings.getInstance().getSessionId(),
                activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("SESSION_ID", null));
        // the user's lists load in My Finds (MyFindsTest)
        assertEquals(View.VISIBLE, ((MyFindsView) view(R.id.myfinds_view)).getContent().findViewById(R.id.myfinds_content).getVisibility());
    }

    /** Opens Settings from the options menu and returns its screen. */
    public static View openSettings(MainActivity activity) {
        activity.onCreatePanelView(Window.FEATURE_OPTIONS_PANEL).findViewById(R.id.settings_tab).performClick();
        idle();
        return ((ViewGroup) activity.findViewById(R.id.mainframe)).getChildAt(0);
    }

    /** Types into the open login dialog and taps its login button. */
    public static void submit(Dialog dialog, String email, String password) {
        ((EditText) dialog.findViewById(R.id.email_field)).setText(email);
        ((EditText) dialog.findViewById(R.id.password_field)).setText(password);
        dialog.findViewById(R.id.login_btn).performClick();
    }

    public static void awaitText(View screen, int id, final String text) {
        final TextView view = (TextView) screen.findViewById(id);
        waitUntil(text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(view.getText().toString());
            }
        });
    }

    /** Reads a page or an answer from the server, as a client other than the app. */
    public static String read(URL url) throws Exception {
        InputStream in = url.openStream();
        String s = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return s;
    }
}
