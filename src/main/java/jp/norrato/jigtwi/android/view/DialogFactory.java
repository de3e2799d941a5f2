/*
 * Builds AppDialog instances with a title, a message and a row of buttons, each inflated from one
 * shared white-button layout. Each button gets a DialogButton ordinal as its view id and the
 * constant's name as its tag. Its click listener first passes the button to the caller's optional
 * listener and then dismisses the dialog, so the caller tells choices apart by id or tag. Thin
 * wrappers supply standard titles from resources and delegate to the yes/no or OK builders. Apart
 * from newOkDialogShown, every dialog is returned unshown and the caller must show it.
 */
package jp.norrato.jigtwi.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.version.VersionCheckTask;
import jp.norrato.jigtwi.android.version.VersionInfo;
import jp.norrato.jigtwi.android.util.AppInfo;

/**
 * Stateless holder of static builders; every method uses the given context both to inflate buttons
 * and to resolve string resources.
 */
public final class DialogFactory {

	/**
	 * Two-button dialog with a caller-supplied title; the handler receives the yes or no button,
	 * whose id is YES.ordinal() or NO.ordinal(), so comparing getId() against the enum tells which
	 * was pressed.
	 */
	public static AppDialog newYesNoDialog(final Context context, String title,
			String message,
			final View.OnClickListener onClickEventHandler) {
		// The inflater is obtained from the supplied context, so inflated buttons take that
		// context's theme.
		final LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final AppDialog dlg = new AppDialog(context, title, message);

		// Inflated with no parent, so the root view of button_white is returned and cast; that
		// layout's root must therefore be a Button.
		final Button yesBtn = (Button) li.inflate(R.layout.button_white,
				null);
		yesBtn.setId(DialogButton.YES.ordinal());
		yesBtn.setText(context.getString(R.string.dialog_yes));
		yesBtn.setTag(DialogButton.YES.toString());
		// The handler runs before dismiss, so an exception thrown by it leaves the dialog open;
		// with a null handler a click only dismisses.
		yesBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != onClickEventHandler) {
					onClickEventHandler.onClick(yesBtn);
				}
				dlg.dismiss();
			}
		});

		final Button noBtn = (Button) li.inflate(R.layout.button_white, null);
		noBtn.setId(DialogButton.NO.ordinal());
		noBtn.setText(context.getString(R.string.dialog_no));
		noBtn.setTag(DialogButton.NO.toString());
		noBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != onClickEventHandler) {
					onClickEventHandler.onClick(noBtn);
				}
				dlg.dismiss();
			}
		});

		// Array order is the order handed to setButtons: yes first, then no.
		dlg.setButtons(new Button[] { yesBtn, noBtn });
		return dlg;
	}

	/**
	 * Yes/no dialog with the standard confirmation title; behaviour is otherwise identical to
	 * newYesNoDialog.
	 */
	public static AppDialog newConfirmDialog(final Context context,
			String message, final View.OnClickListener onClickEventHandler) {

		return newYesNoDialog(context,
				context.getString(R.string.dialog_title_confirm), message,
				onClickEventHandler);
	}

	/**
	 * OK/cancel confirmation that also shows the dialog's hide checkbox; the OK button carries the
	 * YES id and tag, so a handler shared with newConfirmDialog treats an OK press and a yes press
	 * alike.
	 */
	public static AppDialog newOkCancelDialog(final Context context,
			String message, final View.OnClickListener onClickEventHandler) {

		String title = context.getString(R.string.dialog_title_confirm);

		final LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final AppDialog dlg = new AppDialog(context, title, message);

		final Button okBtn = (Button) li.inflate(R.layout.button_white,
				null);
		okBtn.setId(DialogButton.YES.ordinal());
		okBtn.setText(context.getString(R.string.dialog_ok));
		okBtn.setTag(DialogButton.YES.toString());
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != onClickEventHandler) {
					onClickEventHandler.onClick(okBtn);
				}
				dlg.dismiss();
			}
		});

		final Button cancelBtn = (Button) li.inflate(R.layout.button_white,
				null);
		cancelBtn.setId(DialogButton.CANCEL.ordinal());
		cancelBtn.setText(context.getString(R.string.dialog_cancel));
		cancelBtn.setTag(DialogButton.CANCEL.toString());
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != onClickEventHandler) {
					onClickEventHandler.onClick(cancelBtn);
				}
				dlg.dismiss();
			}
		});

		dlg.setButtons(new Button[] { okBtn, cancelBtn });

		dlg.showHideCheckbox();
		// The checkbox is looked up only after showHideCheckbox, and box is final so the listener
		// below can read its checked state on each click.
		final CheckBox box = (CheckBox) dlg
				.findViewById(R.id.hide_dialog_checkbox);
		// The hint text is only visible while the checkbox is checked
		box.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The hint view is looked up again on every click rather than cached; GONE removes
				// it from layout instead of leaving blank space as INVISIBLE would.
				TextView tv = (TextView) dlg
						.findViewById(R.id.hide_dialog_checkbox_text);
				if (box.isChecked()) {
					tv.setVisibility(View.VISIBLE);
				} else {
					tv.setVisibility(View.GONE);
				}
			}
		});

		return dlg;
	}

	/**
	 * OK dialog with the standard error title; the handler receives the OK button.
	 */
	public static AppDialog newErrorDialog(final Context context,
			String message, final View.OnClickListener onClickEventHandler) {

		return newOkDialog(context, context.getString(R.string.dialog_title_error), message, onClickEventHandler);
	}

	/**
	 * Single OK button with id OK.ordinal() and tag "OK"; the dialog is returned unshown.
	 */
	public static AppDialog newOkDialog(final Context context, String title,
			String message, final View.OnClickListener onClickEventHandler) {
		final LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final AppDialog dlg = new AppDialog(context, title, message);

		final Button okBtn = (Button) li.inflate(R.layout.button_white,
				null);
		okBtn.setId(DialogButton.OK.ordinal());
		okBtn.setText(context.getString(R.string.dialog_ok));
		okBtn.setTag(DialogButton.OK.toString());
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != onClickEventHandler) {
					onClickEventHandler.onClick(okBtn);
				}
				dlg.dismiss();
			}
		});

		dlg.setButtons(new Button[] { okBtn });
		return dlg;
	}
	/**
	 * Same as newOkDialog, but the screen behind is not dimmed, so the control the guide points at
	 * stays visible.
	 */
	public static AppDialog newGuideDialog(final Context context, String title,
			String message, final View.OnClickListener onClickEventHandler) {
		final AppDialog dlg = newOkDialog(context, title, message, onClickEventHandler);
		// Clearing the flag on this dialog's window affects only this dialog, and the dialog is
		// still returned unshown.
		dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		return dlg;
	}

	/**
	 * Same build as newOkDialog but calls showDialog before returning, so the caller receives a
	 * dialog already on screen.
	 */
	public static AppDialog newOkDialogShown(final Context context, String title,
			String message, final View.OnClickListener onClickEventHandler) {
		final LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final AppDialog dlg = new AppDialog(context, title, message);

		final Button okBtn = (Button) li.inflate(R.layout.button_white,
				null);
		okBtn.setId(DialogButton.OK.ordinal());
		okBtn.setText(context.getString(R.string.dialog_ok));
		okBtn.setTag(DialogButton.OK.toString());
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != onClickEventHandler) {
					onClickEventHandler.onClick(okBtn);
				}
				dlg.dismiss();
			}
		});

		dlg.setButtons(new Button[] { okBtn });
		dlg.showDialog();
		return dlg;
	}

	/**
	 * Inquiry dialog offering tweet, mail or close, plus one link whose label and target come from
	 * setLinks.
	 */
	public static AppDialog newInquiryDialog(final Context context,
			final View.OnClickListener onClickEventHandler) {
		final LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The message resource is formatted with a fixed argument through getString's format
		// variant.
		final AppDialog dlg = new AppDialog(context,
				context.getString(R.string.dialog_title_inquiry),
				context.getString(R.string.dialog_message_inquiry,
						"example_app"));

		final Button tweetBtn = (Button) li.inflate(R.layout.button_white,
				null);

		// prepareLayout is called before buttons and links are set, here and in the settings and
		// update builders.
		dlg.prepareLayout();

		tweetBtn.setId(DialogButton.TWEET.ordinal());
		tweetBtn.setText(context.getString(R.string.dialog_tweet));
		tweetBtn.setTag(DialogButton.TWEET.toString());
		tweetBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != onClickEventHandler) {
					onClickEventHandler.onClick(tweetBtn);
				}
				dlg.dismiss();
			}
		});

		final Button mailBtn = (Button) li.inflate(R.layout.button_white,
				null);
		mailBtn.setId(DialogButton.MAIL.ordinal());
		mailBtn.setText(context.getString(R.string.dialog_mail));
		mailBtn.setTag(DialogButton.MAIL.toString());
		mailBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != onClickEventHandler) {
					onClickEventHandler.onClick(mailBtn);
				}
				dlg.dismiss();
			}
		});

		final Button closeBtn = (Button) li.inflate(R.layout.button_white,
				null);
		// Close reuses the OK id and tag, so handlers see it as an OK press.
		closeBtn.setId(DialogButton.OK.ordinal());
		closeBtn.setText(context.getString(R.string.dialog_close));
		closeBtn.setTag(DialogButton.OK.toString());
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != onClickEventHandler) {
					onClickEventHandler.onClick(closeBtn);
				}
				dlg.dismiss();
			}
		});

		dlg.setButtons(new Button[] { tweetBtn, mailBtn, closeBtn });
		// Link labels and targets are parallel arrays: element i of the first is paired with
		// element i of the second.
		dlg.setLinks(new String[] { context
				.getString(R.string.dialog_message_inquiry_link) },
				new String[] { "http://app.example/sp/faq.html" });
		return dlg;
	}

	/**
	 * Five buttons: a version button whose role depends on stored version records, then terms,
	 * privacy, license and close.
	 */
	public static AppDialog newSettingsDialog(final Context context,
			String title, String message,
			final View.OnClickListener onClickEventHandler) {
		final LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final AppDialog dlg = new AppDialog(context, title, message);

		dlg.prepareLayout();

		final Button verBtn = (Button) li.inflate(R.layout.button_white,
				null);
		// Compares the first saved record's version code with the installed app's; only a strictly
		// greater code selects the version-up button, e.g. stored 12 against installed 11 gives
		// JIGTWI_VER_UP while 11 against 11 gives JIGTWI_VER_CHECK. The array must hold at least
		// one element or the indexing throws.
		VersionInfo[] latest = VersionCheckTask.loadVersionRecords(context);

		int currentVer = AppInfo.getAppVersionCode(context);
		if (latest[0].getVersionCode() > currentVer) {
			verBtn.setId(DialogButton.JIGTWI_VER_UP.ordinal());
			verBtn.setText(context.getString(R.string.dialog_now_versionup));
			verBtn.setTag(DialogButton.JIGTWI_VER_UP.toString());
		} else {
			verBtn.setId(DialogButton.JIGTWI_VER_CHECK.ordinal());
			verBtn.setText(context.getString(R.string.dialog_version_check));
			verBtn.setTag(DialogButton.JIGTWI_VER_CHECK.toString());
		}

		verBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != onClickEventHandler) {
					onClickEventHandler.onClick(verBtn);
				}
				dlg.dismiss();
			}
		});

		final Button jigTwiBtn = (Button) li.inflate(R.layout.button_white,
				null);

		jigTwiBtn.setId(DialogButton.JIGTWI_TERMS.ordinal());
		jigTwiBtn.setText(context.getString(R.string.dialog_terms));
		jigTwiBtn.setTag(DialogButton.JIGTWI_TERMS.toString());
		jigTwiBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != onClickEventHandler) {
					onClickEventHandler.onClick(jigTwiBtn);
				}
				dlg.dismiss();
			}
		});

		final Button twPolicyBtn = (Button) li.inflate(R.layout.button_white,
				null);

		twPolicyBtn.setId(DialogButton.JIGTWI_PRIVACY.ordinal());
		twPolicyBtn.setText(context.getString(R.string.dialog_privacy));
		twPolicyBtn.setTag(DialogButton.JIGTWI_PRIVACY.toString());
		twPolicyBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != onClickEventHandler) {
					onClickEventHandler.onClick(twPolicyBtn);
				}
				dlg.dismiss();
			}
		});

		final Button license = (Button) li.inflate(R.layout.button_white,
				null);

		// Its id equals the privacy button's while its tag is LICENSE, so only the tag tells these
		// two buttons apart.
		license.setId(DialogButton.JIGTWI_PRIVACY.ordinal());
		license.setText(context.getString(R.string.dialog_license));
		license.setTag(DialogButton.LICENSE.toString());
		license.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != onClickEventHandler) {
					onClickEventHandler.onClick(license);
				}
				dlg.dismiss();
			}
		});

		final Button closeButton = (Button) li.inflate(R.layout.button_white,
				null);

		// As in the inquiry dialog, close maps to the OK id and tag.
		closeButton.setId(DialogButton.OK.ordinal());
		closeButton.setText(context.getString(R.string.dialog_close));
		closeButton.setTag(DialogButton.OK.toString());
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != onClickEventHandler) {
					onClickEventHandler.onClick(closeButton);
				}
				dlg.dismiss();
			}
		});
		dlg.setButtons(new Button[] { verBtn, jigTwiBtn, twPolicyBtn, license,
				closeButton });
		return dlg;
	}

	/**
	 * params is positional: params[1] and params[2] are inserted via String.valueOf, so a null
	 * element prints as "null", and the array needs at least three elements.
	 */
	public static AppDialog newUpdateDialog(Context context,
			final View.OnClickListener onClickEventHandler, Object[] params) {

		final LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		StringBuilder message = new StringBuilder();
		message.append(context.getString(R.string.dialog_update_message_1));
		message.append(String.valueOf(params[1]));
		message.append("\n");
		message.append(context.getString(R.string.dialog_update_message_2));
		message.append(String.valueOf(params[2]));
		message.append("\n\n");
		message.append(context.getString(R.string.dialog_update_message_3));
		message.append("\n");
		message.append(context.getString(R.string.dialog_update_message_4));

		final AppDialog dlg = new AppDialog(context,
				context.getString(R.string.dialog_title_VersionUpNotiry),
				message.toString());
		dlg.prepareLayout();
		final Button updateNowBtn = (Button) li.inflate(R.layout.button_white,
				null);

		// Each of the three choices takes its id and tag from the matching UPDATE_* constant, so
		// the handler can branch on now, later or skip.
		updateNowBtn.setId(DialogButton.UPDATE_NOW.ordinal());
		updateNowBtn.setText(context.getString(R.string.dialog_update_now));
		updateNowBtn.setTag(DialogButton.UPDATE_NOW.toString());
		updateNowBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != onClickEventHandler) {
					onClickEventHandler.onClick(updateNowBtn);
				}
				dlg.dismiss();
			}
		});

		final Button laterBtn = (Button) li.inflate(R.layout.button_white,
				null);

		laterBtn.setId(DialogButton.UPDATE_LATER.ordinal());
		laterBtn.setText(context.getString(R.string.dialog_update_later));
		laterBtn.setTag(DialogButton.UPDATE_LATER.toString());
		laterBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != onClickEventHandler) {
					onClickEventHandler.onClick(laterBtn);
				}
				dlg.dismiss();
			}
		});

		final Button skipBtn = (Button) li.inflate(R.layout.button_white,
				null);

		skipBtn.setId(DialogButton.UPDATE_SKIP.ordinal());
		skipBtn.setText(context.getString(R.string.dialog_update_skip));
		skipBtn.setTag(DialogButton.UPDATE_SKIP.toString());
		skipBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != onClickEventHandler) {
					onClickEventHandler.onClick(skipBtn);
				}
				dlg.dismiss();
			}
		});
		
		// Returned unshown, like the other builders apart from newOkDialogShown; the caller must
		// show it.
		dlg.setButtons(new Button[] { updateNowBtn, laterBtn, skipBtn });
		return dlg;
	}
}
