/*
 * Static helpers that build, show and return themed AlertDialog instances: two delete
 * confirmations, a single-choice list and a dialog that wraps a view supplied by the caller. Each
 * dialog is already on screen when it is returned, so callers get a live dialog they can dismiss,
 * and all of them take the shared holo dark theme from one static field.
 */
package com.norretro.ralvator.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;

import com.opcom.carev2.R;

public class PublicDialog {

	/**
	 * Theme passed to every builder below, so changing it restyles all four dialogs at once.
	 */
	private static int mTheme = AlertDialog.THEME_HOLO_DARK;
	private final static String COLOR_WHITE = "#FFFFFF";

	public static AlertDialog showDeleteDialog(Context context,String title, String message,
			DialogInterface.OnClickListener onDelete,
			DialogInterface.OnClickListener onCancel) {
		// The delete action sits on the negative button and cancel on the positive one.
		return new AlertDialog.Builder(context, mTheme)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton(R.string.delete, onDelete)
				.setPositiveButton(R.string.cancel, onCancel).show();
	}

	public static AlertDialog showDeleteDialog(Context context, String message,
			DialogInterface.OnClickListener onDelete,
			DialogInterface.OnClickListener onCancel) {
		// Same button layout as the titled variant, but the title always comes from the warning
		// string resource.
		return new AlertDialog.Builder(context, mTheme)
				.setTitle(R.string.warning)
				.setMessage(message)
				.setNegativeButton(R.string.delete, onDelete)
				.setPositiveButton(R.string.cancel, onCancel).show();
	}

	public static AlertDialog showSingleChoiceDialog(Context context,
			int titleID, String[] mArray,
			DialogInterface.OnClickListener listener) {
		// A checked index of -1 preselects nothing; with no buttons and cancelling disabled, the
		// listener is the only way out, and it must dismiss the dialog itself because choosing an
		// item does not close it.
		return new AlertDialog.Builder(context, mTheme)
				.setTitle(titleID)
				.setSingleChoiceItems(mArray, -1, listener)
				.setCancelable(false).show();
	}

	public static AlertDialog showCustomViewDialog(Context context, View v,
			String title, String btn1Txt, String btn2Txt,
			DialogInterface.OnClickListener Positive,
			DialogInterface.OnClickListener Negative) {
		// The passed view itself is repainted white before it is attached, so the change stays on
		// the caller's view.
		v.setBackgroundColor(Color.parseColor(COLOR_WHITE));
		return new AlertDialog.Builder(context, mTheme)
				.setTitle(title).setView(v)
				.setPositiveButton(btn1Txt, Positive)
				.setNegativeButton(btn2Txt, Negative).setCancelable(false)
				.show();
	}
}
