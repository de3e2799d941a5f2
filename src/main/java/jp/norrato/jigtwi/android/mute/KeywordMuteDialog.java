/*
 * Lets the user type a keyword and pick a mute duration, then hands a keyword MuteEntry to the
 * MuteCreatedListener. The time button opens a SubMenuDialog of the options from
 * TabMute.buildDurationOptions, and a choice there lands in selectedTime and relabels the button.
 * The create button runs buildMuteEntry, which checks the text and reports problems in an error
 * dialog. Only a valid entry reaches the callback and closes this dialog. Showing and dismissing
 * also scroll the host tab view to its top and bottom.
 */
package jp.norrato.jigtwi.android.mute;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.TextUtil;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.BaseDialog;
import jp.norrato.jigtwi.android.view.DialogFactory;

public final class KeywordMuteDialog extends BaseDialog {

    MuteCreatedListener callback;
    protected TabViewHost account;
    /**
     * Owner account id copied into every entry this dialog builds.
     */
    protected long muteOwnerId;
    protected EditText keywordField;
    protected Button timeButton;
    protected Button createButton;
    protected SubMenuDialog timePopup;
    protected AppDialog errorDialog;
    protected MuteOption selectedTime;

    public KeywordMuteDialog(Context context, TabViewHost tabHost, long userId, MuteCreatedListener callback) {
        super(context, R.style.theme_dialog_fall_scroll);
        // Defaults to endless, so a keyword created without touching the time button gets
        // expiresAt -1.
        selectedTime = MuteOption.SET_TIME_ENDLESS;
        
        DebugLog.verboseMark();

        muteOwnerId = userId;
        this.callback = callback;
        this.account = tabHost;
        // The layout must be set before the findViewById calls below, or they would find no views.
        setContentView(R.layout.dialog_mute_keyword_create);
        initLayout();
        initViews();

        keywordField = (EditText) findViewById(R.id.dialog_mute_keyword_create_text);
        timeButton = (Button) findViewById(R.id.dialog_mute_keyword_create_time);
        timeButton.setOnClickListener(new View.OnClickListener() {
        	 
        	@Override
        	public final void onClick(View view) {
                // The item listener reads from this same list, so a popup position indexes the
                // option that was shown, and each item's payload is a MuteOption.
                List options = TabMute.buildDurationOptions(KeywordMuteDialog.this.context);
                AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                    @SuppressWarnings("unchecked")
                    @Override
					public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                        onTimeSelected(((MuteOption) ((SubMenuItem) options.get(position)).getPayload()));
                    }
                };

                // Only one SubMenuDialog is opened at a time, so a click while one is showing does
                // nothing.
                if (!SubMenuDialog.isShown()) {
                    timePopup = new SubMenuDialog(KeywordMuteDialog.this.context,
                    		KeywordMuteDialog.this.context.getString(R.string.mute_submenu_title), 
                    		options, listener, timeButton);
                    timePopup.show();
                }
            }

        });

        createButton = (Button) findViewById(R.id.dialog_mute_keyword_create_create_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public final void onClick(View view) {
            	MuteEntry entry = buildMuteEntry();
                // A null result means an error dialog is already showing, so this dialog stays
                // open for the user to edit the text.
                if (entry != null) {
                    KeywordMuteDialog.this.callback.onMuteCreated(entry);
                    dismiss();
                }
            }
        });
    }

    protected final void onTimeSelected(MuteOption option) {
        selectedTime = option;
        timeButton.setText(selectedTime.titleResId);
        // timePopup is null only if the duration popup was never opened.
        if (timePopup != null) {
            timePopup.dismiss();
        }
    }

	/**
	 * Normalises the text before checking it: trim, then CRLF to LF, then every LF to a space, so
	 * "a\r\nb" becomes "a\nb" and then "a b". Replacing LF first would leave a stray CR. The
	 * length limit applies after this step: empty text is refused, 51 or more characters are
	 * refused, and exactly 50 is accepted.
	 */
	protected final MuteEntry buildMuteEntry() {
        String keyword = keywordField.getText().toString().trim();
        keyword = TextUtil.replaceAllOccurrences(keyword, "\r\n", "\n");
        keyword = TextUtil.replaceAllOccurrences(keyword, "\n", " ");

        // 0 stands for no error here because Android resource ids are never 0.
        int errorTitle = 0;
        if (keyword.length() == 0) {
            errorTitle = R.string.dialog_mute_keyword_create_error_empty;
        } else if (keyword.length() > 50) {
            errorTitle = R.string.dialog_mute_keyword_create_error_too_long;
        }

        if (errorTitle != 0) {
            String title = context.getString(errorTitle);
            errorDialog = DialogFactory.newErrorDialog(context, title, null);
            errorDialog.show();
            return null;
        } else {
        	// Endless keeps the -1 sentinel; any other choice becomes an absolute time in epoch
        	// milliseconds, the current time plus that option's durationMillis.
        	long expiresAt = (selectedTime == MuteOption.SET_TIME_ENDLESS) ? -1 : System.currentTimeMillis()
                    + selectedTime.durationMillis;
            return new MuteEntry(muteOwnerId, keyword, expiresAt);
        }
    }

    @Override
    public final void show() {
        // Paired with dismiss, which scrolls the host back to the bottom.
        account.scrollToTop();
        super.show();
    }

    @Override
    public final void dismiss() {
        account.scrollToBottom();
        super.dismiss();
    }
}
