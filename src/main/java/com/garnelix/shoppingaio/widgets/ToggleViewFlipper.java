/*
 * A ViewFlipper in which each toggleViews call reverses direction: first a step forward, then a
 * step back. With two children this swaps between them on every call.
 */
package com.garnelix.shoppingaio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

public class ToggleViewFlipper extends ViewFlipper {

	/**
	 * True when the next toggle moves forward. It is inverted after every toggle.
	 */
	private boolean showNext = true;
	
	private Animation slideLeftInAnimation;
	private Animation slideLeftOutAnimation;
	private Animation slideRightInAnimation;
	private Animation slideRightOutAnimation;
	
	public ToggleViewFlipper(Context context) {
		super(context);
	}

	public ToggleViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

	}

	/**
	 * showNextView and showPrevView can be called directly, but they leave showNext unchanged. A
	 * later toggle therefore keeps its own alternation.
	 */
	public void showNextView() {
		setInAnimation(slideRightInAnimation);
		setOutAnimation(slideLeftOutAnimation);
		showNext();

	}

	public void showPrevView() {
		setInAnimation(slideLeftInAnimation);
		setOutAnimation(slideRightOutAnimation);
		showPrevious();

	}

	public void toggleViews() {
		if (showNext) {
			showNextView();
		} else {
			showPrevView();
		}
		showNext = !showNext;
	}
}
