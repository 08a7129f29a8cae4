/*
 * Static helpers that start other activities from a Context: email chooser intents for support
 * feedback and friend invites, a warning dialog whose OK button opens the site in a browser, and
 * the barcode scan activity. Subject and body text come from string resources. A static flag
 * records whether a scan has been started in this process.
 */
package com.garnelix.shoppingaio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.garnelix.shoppingaio.MainActivity;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.RedLaserScanActivity;

public class LauncherUtil {

	private static boolean scanWasLaunched = false;

	/**
	 * Sends email to support
	 * 
	 * @param ctx
	 */
	public static void sendEmail(Context ctx) {
		Resources res = ctx.getResources();
		String[] mailto = { res.getString(R.string.email_support) };
		String[] mailCC = new String[] {};
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailto);
		sendIntent.putExtra(android.content.Intent.EXTRA_CC, mailCC);
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, res.getString(R.string.email_subject));
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, res.getString(R.string.email_feedback));
		sendIntent.setType("text/plain");
		// createChooser shows the app picker on every call instead of using a remembered default.
		ctx.startActivity(Intent.createChooser(sendIntent, "Storefront send comments"));
	}

	/**
	 * Creates mail intent window to invite friends.
	 * 
	 * @param ctx
	 */
	public static void inviteFriend(Context ctx) {
		Resources res = ctx.getResources();
		// Empty recipient and CC arrays leave the addresses for the user to fill in.
		String[] to = new String[] {};
		String[] CC = new String[] {};
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
		sendIntent.putExtra(android.content.Intent.EXTRA_CC, CC);
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, res.getString(R.string.invite_friend_subj));
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, res.getString(R.string.invite_friend_email));
		sendIntent.setType("text/plain");
		ctx.startActivity(Intent.createChooser(sendIntent, res.getString(R.string.choose_a_method)));
	}

	/**
	 * Creates dialog to warn user that registration account will be carried out on site
	 * 
	 * @param warnDialog
	 * @param ctx
	 * @return
	 */
	public static AlertDialog.Builder redirect2TheFind(AlertDialog.Builder warnDialog, final Context ctx) {
		// The builder is configured only when null; a caller that keeps the returned builder and
		// passes it back reuses the same title, message and button.
		if (warnDialog == null) {
			warnDialog = new AlertDialog.Builder(ctx);
			warnDialog.setCancelable(true);
			warnDialog.setTitle(R.string.creating_an_account);
			warnDialog.setMessage(R.string.create_account_warn);
			warnDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.storefront.example"));
					ctx.startActivity(browserIntent);
				}
			});

		}
		// Each call creates and shows a new dialog, whether the builder was just built or passed
		// in.
		warnDialog.create().show();
		return warnDialog;
	}

	/**
	 * Runs the scanner activity for result.
	 * 
	 * @param ctx
	 */
	public static void launchScan(Activity ctx) {

		// The flag is never reset, so after the first launch it stays true.
		if(!scanWasLaunched)
			scanWasLaunched = true;

		Intent intent = new Intent(ctx.getBaseContext(), RedLaserScanActivity.class);

		// The result arrives in the calling activity's onActivityResult with
		// MainActivity.SCAN_REQUEST as request code.
		ctx.startActivityForResult(intent, MainActivity.SCAN_REQUEST);

	}
	
	public static boolean isScanWasLaunched() {
		return scanWasLaunched;
	}

}
