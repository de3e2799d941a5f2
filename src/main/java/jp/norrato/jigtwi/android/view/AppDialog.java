package jp.norrato.jigtwi.android.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.util.DebugLog;

/**
 * The app's message dialog: title, message, optional links and hide checkbox, and a row of
 * buttons. Only DialogFactory builds it. The buttons come with their own click handlers, which
 * report the choice by the button's id and tag and then dismiss the dialog.
 */
public final class AppDialog extends Dialog {
	private final LinearLayout buttonLayout;
	private final LinearLayout linkLayout;

	public AppDialog(final Context context, final String title, final String message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_app);
		((TextView) findViewById(R.id.dialog_app_title)).setText(title);
		((TextView) findViewById(R.id.dialog_app_message)).setText(message);
		buttonLayout = (LinearLayout) findViewById(R.id.dialog_app_buttons);
		linkLayout = (LinearLayout) findViewById(R.id.dialog_app_links);
	}

	/**
	 * Stacks the buttons one per line instead of side by side, for dialogs with many buttons.
	 * Must run before setButtons.
	 */
	public void prepareLayout() {
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * Places the buttons in the given order: sharing one row equally, or one per line after
	 * prepareLayout.
	 */
	public void setButtons(final Button[] buttons) {
		final boolean stacked = buttonLayout.getOrientation() == LinearLayout.VERTICAL;
		for (Button button : buttons) {
			if (stacked) {
				buttonLayout.addView(button, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				buttonLayout.addView(button, new LinearLayout.LayoutParams(
						0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
			}
		}
	}

	/**
	 * Adds an underlined line under the message for each link; tapping texts[i] opens urls[i] in
	 * the browser.
	 */
	public void setLinks(final String[] texts, final String[] urls) {
		for (int i = 0; i < texts.length; i++) {
			final TextView link = new TextView(getContext());
			link.setText(texts[i]);
			link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			link.setTextColor(link.getLinkTextColors());
			final Uri uri = Uri.parse(urls[i]);
			link.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					try {
						getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch (ActivityNotFoundException e) {
						DebugLog.logException(e);
					}
				}
			});
			linkLayout.addView(link);
		}
		linkLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the hide checkbox. Its note (hide_dialog_checkbox_text) stays hidden; DialogFactory
	 * shows it while the box is checked.
	 */
	public void showHideCheckbox() {
		findViewById(R.id.hide_dialog_checkbox).setVisibility(View.VISIBLE);
	}

	public void showDialog() {
		show();
	}
}
