package com.garnelix.shoppingaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startShowsHomeMenuTabsSwitchAndBackReturns() {
        launch();
        ViewGroup frame = view(R.id.mainframe);
        assertNotNull(frame.findViewById(R.id.home_search_field));
        assertEquals(View.GONE, view(R.id.header).getVisibility());

        menu(R.id.settings_tab);
        assertEquals(activity.getString(R.string.not_signed_in), ((TextView) frame.findViewById(R.id.sign_in_text)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.header).getVisibility());

        TextView footer = view(R.id.footer_text);
        Spanned text = (Spanned) footer.getText();
        int at = text.toString().indexOf(activity.getString(R.string.disclaimers));
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(footer);
        idle();
        assertNotNull(frame.findViewById(R.id.done_button));

        activity.onBackPressed();
        idle();
        assertNotNull(frame.findViewById(R.id.sign_in_text));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
