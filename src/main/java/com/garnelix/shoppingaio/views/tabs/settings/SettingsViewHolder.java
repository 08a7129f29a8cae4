/*
 * Builds the settings tab, which has sign-in, logout, register, invite and feedback buttons, a
 * location field, and a footer with two clickable labels. Each button either posts a numbered
 * message to the shared handler or calls a LauncherUtil action. show reloads the location and
 * login state from the Settings singleton each time the tab appears. setLoggedIn switches which
 * buttons are enabled. Location changes reported through onChanged are written back to Settings
 * and saved on the UI thread. initialize must run first, since every other method uses the views
 * or ctx it sets.
 */
package com.garnelix.shoppingaio.views.tabs.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.utils.GeoCodingHelper;
import com.garnelix.shoppingaio.utils.InternalURLSpan;
import com.garnelix.shoppingaio.utils.LauncherUtil;
import com.garnelix.shoppingaio.views.DefaultViewHolder;
import com.garnelix.shoppingaio.widgets.LocationEditText;

public class SettingsViewHolder extends DefaultViewHolder implements View.OnClickListener, Settings.IGeoPointLocationChanged {

	private View settingsView;
	private LocationEditText locationField;
	private TextView signInText;
	private Button signInFacebookBtn;
	private Button signInTheFindBtn;
	private Button logoutBtn;
	private Button registerBtn;
	private Button inviteBtn;
	private Button sendUsBtn;

	private AlertDialog.Builder warnDialog;

	private String welcomeStr;
	private Activity ctx;

	@Override
	public boolean isRoot() {
		return true;
	}

	public SettingsViewHolder(Handler handler) {
		super(handler);
	}

	@Override
	public boolean isShowMyFinds() {
		return false;
	}

	@Override
	public View getView() {
		return settingsView;
	}

	@Override
	public void initialize(Activity ctx) {
		this.ctx = ctx;
		// Subscribes under id 12 before the views are built; onChanged touches only ctx and
		// Settings, so it does not depend on the views.
		Settings.getInstance().addGeoLocationSubscriber(getViewId(), this);

		settingsView = LayoutInflater.from(ctx).inflate(R.layout.settings_tab, null);
		signInText = (TextView) settingsView.findViewById(R.id.sign_in_text);
		signInFacebookBtn = (Button) settingsView.findViewById(R.id.sign_in_with_facebook);
		signInTheFindBtn = (Button) settingsView.findViewById(R.id.sign_in_at_thefind);
		logoutBtn = (Button) settingsView.findViewById(R.id.logout_settings_button);
		registerBtn = (Button) settingsView.findViewById(R.id.register_button);
		inviteBtn = (Button) settingsView.findViewById(R.id.invite_button);
		sendUsBtn = (Button) settingsView.findViewById(R.id.send_us);

		signInFacebookBtn.setOnClickListener(this);
		signInTheFindBtn.setOnClickListener(this);
		logoutBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		inviteBtn.setOnClickListener(this);
		sendUsBtn.setOnClickListener(this);

		TextView sign_in_message = (TextView) settingsView.findViewById(R.id.sign_in_message);
		sign_in_message.setText(Html.fromHtml(ctx.getResources().getString(R.string.sign_in_message)));

		TextView dont_have_account_message = (TextView) settingsView.findViewById(R.id.dont_have_account_message);
		dont_have_account_message.setText(Html.fromHtml(ctx.getResources().getString(
				R.string.dont_have_account_message)));

		TextView footer = (TextView) settingsView.findViewById(R.id.footer_text);
		String privacy = ctx.getString(R.string.privacy);
		String disclaimer = ctx.getString(R.string.disclaimers);
		// The footer pattern is filled with the version string and the privacy and disclaimer
		// labels, in that order.
		String footerText = String.format(ctx.getString(R.string.footer_text), ctx.getString(R.string.version),
				privacy, disclaimer);

		SpannableString text = new SpannableString(footerText);
		// The first occurrence of the privacy label in the formatted footer, from start to start
		// plus the label length, becomes clickable; the label must appear in the footer text.
		int start = footerText.indexOf(privacy);
		text.setSpan(new InternalURLSpan(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// open Privacy URL
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.store-search.example/main/PrivacyPolicy.fhtml"));
				SettingsViewHolder.this.ctx.startActivity(browserIntent);
			}
		}), start, (start + privacy.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		start = footerText.indexOf(disclaimer);
		text.setSpan(new InternalURLSpan(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// open disclaimers
				// message for VIEW CHANGE
				Message msg = handler.obtainMessage(300, 101);
				handler.sendMessage(msg);
			}

		}), start, (start + disclaimer.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		footer.setText(text);

		footer.setLinksClickable(true);
		MovementMethod m = footer.getMovementMethod();
		// Clickable spans react to taps only under LinkMovementMethod; it is set only when the
		// TextView does not already use one.
		if ((m == null || !(m instanceof LinkMovementMethod)) && footer.getLinksClickable()) {
			footer.setMovementMethod(LinkMovementMethod.getInstance());
		}

		locationField = (LocationEditText) settingsView.findViewById(R.id.location_field);
		locationField.setGlobalNotification(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_us: {
			LauncherUtil.sendEmail(ctx);
		}
			break;
		case R.id.sign_in_with_facebook: {
			handler.obtainMessage(305).sendToTarget();
		}
			break;
		case R.id.sign_in_at_thefind: {
			handler.obtainMessage(308).sendToTarget();
		}
			break;
		case R.id.logout_settings_button: {
			// Logout posts 312 and then an empty 320; the handler gets them in that order.
			handler.obtainMessage(312).sendToTarget();
			handler.sendEmptyMessage(320);
		}
			break;
		case R.id.register_button: {
			// The builder returned is stored and passed back in on the next tap, so repeated taps
			// reuse it.
			warnDialog = LauncherUtil.redirect2TheFind(warnDialog, ctx);
		}
			break;
		case R.id.invite_button: {
			LauncherUtil.inviteFriend(ctx);
		}			
			break;
		}
	}

	@Override
	public void onHide() {
	}

	@Override
	public void show() {
		// show reads both the location and the login state fresh from Settings on every call.
		locationField.setGeoPointData(Settings.getInstance().createGeoPointData());
		setLoggedIn(Settings.getInstance().isLoggedIn());
	}

	@Override
	public void onFailed() {
	}

	@Override
	public int getViewId() {
		return 12;
	}

	@Override
	public void setLoggedIn(boolean loggedIn) {
		super.setLoggedIn(loggedIn);

		// The sign-in and register buttons are enabled only when logged out; logout is enabled
		// only when logged in.
		signInFacebookBtn.setEnabled(!loggedIn);
		signInTheFindBtn.setEnabled(!loggedIn);
		logoutBtn.setEnabled(loggedIn);
		registerBtn.setEnabled(!loggedIn);

		if (loggedIn) {
			// The welcome text is read once, on the first logged-in call, then reused. For
			// example, a welcome string "Welcome" and the user name "Sam" give "Welcome Sam".
			if (welcomeStr == null) {
				welcomeStr = ctx.getResources().getString(R.string.welcome_str);
			}
			signInText.setText(welcomeStr + " " + Settings.getInstance().getUserName());
		} else {
			signInText.setText(R.string.not_signed_in);
		}
	}

	@Override
	public void onChanged(final GeoCodingHelper.GeoPointData data, String request) {
		// The callback may come from another thread, so the updates run on the UI thread.
		ctx.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A null location name keeps the stored name, but the geopoint is always replaced
				// and the settings are saved.
				if (data.locationName != null) {
					Settings.getInstance().setLocation(data.locationName);
				}
				Settings.getInstance().setGeopoint(data.geopoint);
				Settings.getInstance().saveSettings();
			}
		});
	}

}
