/*
 * Shows alert dialogs built from string or resource text, and gates some of them behind a boolean
 * stored in default shared preferences under the caller's key. isShown and setShown read and write
 * that flag, and the once-only and show-again variants check it before showing anything. Most
 * overloads turn resource ids into strings and end in createBuilder, which sets a single OK button
 * and makes the dialog non-cancelable.
 */
package com.lanleria.android.common.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanleria.android.common.R;

public class DialogHelper {
	
	public static boolean showDialogOnlyOnce(final Context context, final String prefixKey, int titleId, int textId){
		String title = context.getResources().getString(titleId);
		String text = context.getResources().getString(textId);
		return showDialogOnlyOnce(context, prefixKey, title, text);
	}
	
	public static boolean showDialogWithShowAgainOption(final Context context, final String prefixKey, int titleId, int textId){
		// Unlike showDialogOnlyOnce, showing does not set the flag here; only toggling the
		// checkbox writes it, so a user who closes with the box unchecked sees the dialog again
		// next time.
		final boolean neverShowAgain = isShown(context, prefixKey);
		if (!neverShowAgain) {
			final Dialog dialog = new Dialog(context, android.R.style.Theme_Dialog);
			dialog.setContentView(R.layout.dialog_layout);
			dialog.setTitle(titleId);
			
			// The dialog layout must contain text, dialogOkButton and dontShowAgain views, because
			// each lookup is used without a null check.
			TextView text = (TextView) dialog.findViewById(R.id.text);
			text.setText(textId);

			Button okButton = (Button) dialog.findViewById(R.id.dialogOkButton);
			okButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}				
			});

			CheckBox dontShowAgain = (CheckBox) dialog.findViewById(R.id.dontShowAgain);
			dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Unchecking writes false, so checking and then unchecking the box before
					// closing leaves the dialog enabled.
					setShown(context, prefixKey, isChecked);
				}
			});
			dialog.show();
			return true;
		}
		return false;
	}
	
	public static boolean showDialogOnlyOnce(final Context context, final String prefixKey, String title, String text) {
		boolean neverShowAgain = isShown(context, prefixKey);
		if (!neverShowAgain) {
			// The flag is committed before the dialog appears, so the dialog counts as shown even
			// if it is dismissed at once or the app stops while it is open.
			setShown(context, prefixKey, true);
			showDialog(context, title, text);
			return true;
		}
        return false;
	}

	public static void showDialog(final Context context, final String title, final String message) {
		showDialog(context, title, message, null);
	}
	
	public static void showDialog(final Context context, final String title, final String message, DialogInterface.OnClickListener onClickLiistener) {
		createBuilder(context, title, message, onClickLiistener).show();
	}

	public static void showDialog(final Context context, final String key, final int titleId, final int messageId) {
		showDialog(context, key, titleId, messageId, null);
	}

	
	public static void showDialog(final Context context, final String key, final int titleId, final int messageId, 
			DialogInterface.OnClickListener onClickListener) {
		String title = context.getResources().getString(titleId);
		String message = context.getResources().getString(messageId);
		showDialog(context, title, message, onClickListener);
	}
	

	public static AlertDialog.Builder createBuilder(Context context, int titleId, int messageId) {
		String title = context.getResources().getString(titleId);
		String message = context.getResources().getString(messageId);
		return createBuilder(context, title, message);
	}

	public static AlertDialog.Builder createBuilder(final Context context, final String title, final String message) {
		return createBuilder(context, title, message, null);
	}
	
	/**
	 * With a null listener the OK button just closes the dialog; callers can chain further setters
	 * on the returned builder to replace the button or re-enable cancel.
	 */
	public static AlertDialog.Builder createBuilder(final Context context, final String title, final String message, DialogInterface.OnClickListener okClickListener) {
		return new AlertDialog.Builder(context).
				setTitle(title).
				setMessage(message).
				setCancelable(false).
				setPositiveButton(R.string.dialogOk, okClickListener);
	}
	
	public static boolean isShown(final Context context, final String prefixKey) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// An unknown key reads false, so every dialog starts as not yet shown.
		return preferences.getBoolean(prefixKey, false);
	}
	
	public static void setShown(Context context, String prefixKey, Boolean isShown) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(prefixKey, isShown);
        // commit writes synchronously, so an isShown call made right after sees the new value.
        editor.commit();
	}
}
