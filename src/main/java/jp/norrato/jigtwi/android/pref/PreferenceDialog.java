package jp.norrato.jigtwi.android.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.norrato.jigtwi.android.R;

/**
 * Editors of the settings rows. Each dialog is returned unshown, and the value picked is passed
 * to the listener as onPreferenceChanged(item, value); cancel reports nothing.
 */
final class PreferenceDialog {

	/** Range of the text size editor, in dip. */
	static final int MIN_TEXT_SIZE = 8;
	static final int MAX_TEXT_SIZE = 32;

	/**
	 * One row per value of the item's option enum, the current one checked. A tap reports that
	 * option and closes the dialog.
	 */
	static AlertDialog newChoiceDialog(final Context context,
			final PreferenceItem item, final LabelledOption current,
			final PreferenceChangeListener listener) {
		final LabelledOption[] choices = item.choices;
		final String[] labels = new String[choices.length];
		int checked = -1;
		for (int i = 0; i < choices.length; i++) {
			labels[i] = context.getString(choices[i].getLabelResId());
			if (choices[i] == current) {
				checked = i;
			}
		}
		return new AlertDialog.Builder(context)
				.setTitle(item.titleResId)
				.setSingleChoiceItems(labels, checked,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								listener.onPreferenceChanged(item, choices[which]);
							}
						})
				.setNegativeButton(R.string.dialog_cancel, null)
				.create();
	}

	/**
	 * The item's on and off labels, the current one checked; a tap reports Boolean.TRUE or
	 * Boolean.FALSE.
	 */
	static AlertDialog newBooleanDialog(final Context context,
			final PreferenceItem item, final boolean checked,
			final PreferenceChangeListener listener) {
		final String[] labels = new String[] {
				context.getString(item.trueLabelResId),
				context.getString(item.falseLabelResId) };
		return new AlertDialog.Builder(context)
				.setTitle(item.titleResId)
				.setSingleChoiceItems(labels, checked ? 0 : 1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								listener.onPreferenceChanged(item, Boolean.valueOf(which == 0));
							}
						})
				.setNegativeButton(R.string.dialog_cancel, null)
				.create();
	}

	/**
	 * A sample number drawn at the chosen size above a slider from MIN_TEXT_SIZE to
	 * MAX_TEXT_SIZE; OK reports the size as an Integer.
	 */
	static AlertDialog newTextSizeDialog(final Context context,
			final PreferenceItem item, final int textSize,
			final PreferenceChangeListener listener) {
		final TextView sample = new TextView(context);
		sample.setGravity(Gravity.CENTER);
		final SeekBar seekBar = new SeekBar(context);
		seekBar.setMax(MAX_TEXT_SIZE - MIN_TEXT_SIZE);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				final int size = MIN_TEXT_SIZE + progress;
				sample.setText(String.valueOf(size));
				sample.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		// A stored size outside the range is shown at the nearest end.
		final int start = Math.max(MIN_TEXT_SIZE, Math.min(MAX_TEXT_SIZE, textSize));
		seekBar.setProgress(start - MIN_TEXT_SIZE);
		sample.setText(String.valueOf(start));
		sample.setTextSize(TypedValue.COMPLEX_UNIT_DIP, start);

		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(sample);
		layout.addView(seekBar);
		return new AlertDialog.Builder(context)
				.setTitle(item.titleResId)
				.setView(layout)
				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								listener.onPreferenceChanged(item,
										Integer.valueOf(MIN_TEXT_SIZE + seekBar.getProgress()));
							}
						})
				.setNegativeButton(R.string.dialog_cancel, null)
				.create();
	}

	/**
	 * A one-line text box holding the current text; OK reports what it holds, which may be empty.
	 */
	static AlertDialog newTextDialog(final Context context,
			final PreferenceItem item, final String text,
			final PreferenceChangeListener listener) {
		final EditText editText = new EditText(context);
		editText.setSingleLine(true);
		editText.setText(text);
		return new AlertDialog.Builder(context)
				.setTitle(item.titleResId)
				.setView(editText)
				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								listener.onPreferenceChanged(item,
										editText.getText().toString());
							}
						})
				.setNegativeButton(R.string.dialog_cancel, null)
				.create();
	}
}
