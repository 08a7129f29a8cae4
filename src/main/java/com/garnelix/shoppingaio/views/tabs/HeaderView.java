/*
 * Custom FrameLayout that inflates the header layout into itself when constructed, so it works
 * both when declared in XML and when created in code.
 */
package com.garnelix.shoppingaio.views.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.garnelix.shoppingaio.R;

public class HeaderView extends FrameLayout {

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeaderView(Context context) {

        this(context, null);
    }

    private void init() {
        LayoutInflater li = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this with attachToRoot true makes the inflated views direct children of this
        // frame.
        li.inflate(R.layout.header, this, true);
    }

}
