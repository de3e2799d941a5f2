/*
 * Builds and runs the dialog that writes and sends one direct message from an account to a
 * recipient. The constructor restores the account's saved draft and fills in the recipient header
 * and the sender icon, each from the image cache or by a queued download. It then wires the
 * listener classes of this package for typing, focus, editor actions, send, show, dismiss and
 * cancel. Every text change runs updateCharacterCount, which also stores the text as the account's
 * draft. sendMessage clears the draft, sets sendInProgress and starts an asynchronous task;
 * SendResultHandler later clears the flag, and the flag decides whether dismissing returns the
 * host to its menu.
 */
package jp.norrato.jigtwi.android.compose;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.coloring.ColoringCache;
import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.dl_img.ImageDownloadManager;
import jp.norrato.jigtwi.android.dl_img.ImageLoadCallback;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.AppInfo;
import jp.norrato.jigtwi.android.util.LengthMode;
import jp.norrato.jigtwi.android.util.TextUtil;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogFactory;

import twitter4j.User;

/**
 * 
 * This module is for sending direct messages.
 *
 */
public final class DirectMessageDialog extends BaseDialog {

    /** The recipient. */
    protected User recipient;
    
    /** The account. */
    Account account;
    
    /** The message input. */
    EditText messageInput;
    
    /** The send button. */
    Button sendButton;
    
    /** The char counter. */
    private TextView charCounter;
    
    /** The send in progress. */
    boolean sendInProgress;
    
    /** The error dialog. */
    AppDialog errorDialog;
    
    /**
     * Instantiates a new direct message dialog.
     *
     * @param context the context
     * @param owner the owner
     * @param account the account
     * @param rec the rec
     */
    public DirectMessageDialog(Context context, TabViewHost owner, final Account account, final User rec) {
        super(context, owner);
        
        this.account = account;
        this.recipient = rec;
        String content = null;
        {
            // The draft is read into a local before any view exists, because updateCharacterCount
            // overwrites the account's draft with whatever the input holds, including the empty
            // text set further down.
            content = this.account.getDmCursor();
            // Device info is only offered for this one recipient, and only when no draft is saved.
            if ((content == null || "".equals(content))
                    && recipient.getScreenName().equals("jigtwi_android")) {
                content = AppInfo.getDeviceInfo(this.context);
            }
        }
        // Every findViewById below looks inside this layout, so the content view has to be set
        // first.
        setContentView(R.layout.dialog_dm_sending);
        View layout = findViewById(R.id.dialog_direct_message_sending_layout);
        AppPreferences.applyTextSize(this.context, layout);
        initLayout();

        initViews();

        String user = recipient.getScreenName();

        // タイトル表示
        {
            TextView to = (TextView)findViewById(R.id.new_dm_send_to_text);
            String text = this.context.getString(R.string.new_dm_to_user, user);
            to.setText(text);

            ImageView tv = (ImageView)findViewById(R.id.icon_inreply_to);
            String url = null;
            if (recipient != null) {
                // A recipient without a profile image URL leaves url null, and that takes the
                // branch below that hides the icon frame.
                url = recipient.getProfileImageURL() == null ? null : recipient.getProfileImageURL().toString();
                tv.setTag(url);
                // A cached bitmap is shown at once. Otherwise a placeholder is shown and
                // ProfileImageCallback replaces it once the download has put the bitmap in the
                // cache.
                Bitmap bitmap = ImageCache.getImageCache(this.context, url);
                if (bitmap != null) {
                    tv.setImageBitmap(bitmap);
                } else {
                    if (url != null) {
                        tv.setImageResource(R.drawable.noimage);
                        try {
                            ImageLoadCallback callback = new ProfileImageCallback(this, url, tv);
                            ImageDownloadManager.enqueueSource(this.context, callback, url);
                        } catch (Exception e) {
                            // If queueing the download throws, an error icon replaces the
                            // placeholder and no callback is left waiting.
                            tv.setImageResource(R.drawable.error_icon);
                        }
                    } else {
                        // 取得できなかった
                        View iconLayout = findViewById(R.id.user_icon_frame_layout_inreply_to);
                        View text2 = findViewById(R.id.new_dm_send_to_text);
                        // アイコン分左にずらす
                        Resources res = this.context.getResources();
                        int iconWidth = res.getDimensionPixelSize(R.dimen.new_dm_dialog_in_reply_to_icon_width);
                        // The left padding shrinks by the icon width so the title moves into the
                        // space of the hidden icon. For example, 60px of padding with a 48px icon
                        // becomes 12px.
                        text2.setPadding(text2.getPaddingLeft() - iconWidth, text2.getPaddingTop(),
                                text2.getPaddingRight(), text2.getPaddingBottom());                            
                        // アイコンを隠す
                        iconLayout.setVisibility(View.GONE);                            
                    }
                }
            }
        }
        
        // メッセージ呟く
        messageInput = (EditText) findViewById(R.id.new_dm_edit_text);
        // The text is cleared before the watcher is attached at the addTextChangedListener call,
        // so this does not yet touch the saved draft.
        messageInput.setText("");
        // Both sizes are in pixels, and the text is aligned to the top of that box.
        messageInput.setWidth(500);
        messageInput.setHeight(300);
        messageInput.setGravity(Gravity.TOP);

        // ヒントを動的に変更
        {
            String hint = this.context.getString(R.string.dm_detail_hint, user);
            messageInput.setHint(hint);
            // This is the same theme colour lookup that updateCharacterCount uses for the counter
            // while it is within the limit.
            int color = ColoringCache.getAttrResourceId(this.context, 78);
            Resources res = this.context.getResources();
            messageInput.setHintTextColor(res.getColor(color));
        }
        charCounter = (TextView) findViewById(R.id.new_dm_characters_remaining_text_view);
        messageInput.addTextChangedListener(new ReplyTextWatcher(this));
        // This first count runs on the empty input and so also saves an empty draft, which is why
        // the draft was copied to content beforehand.
        updateCharacterCount();

        messageInput.setOnFocusChangeListener(new FocusChangeListener(this));
        messageInput.setOnEditorActionListener(new EditorActionListener(this));

        // Setting the draft fires the watcher, which saves the draft again. The cursor is then
        // placed after the last character, and the counter is refreshed for the restored text.
        if (content != null) {
        	messageInput.setText(content);
            int length = content.length();
            messageInput.setSelection(length);
            updateCharacterCount();
        }

        sendButton = (Button) findViewById(R.id.new_dm_send_button);
        sendButton.setOnClickListener(new SendClickListener(this));
        // The dismiss listener returns the host to its menu only when no send is running; the
        // cancel listener always does.
        setOnDismissListener(new DismissListener(this));
        setOnCancelListener(new CancelListener(this));
        ImageView icon = (ImageView) findViewById(R.id.icon);

        // The sender's own icon follows the same cache-or-download path as the recipient's, using
        // IconImageCallback.
        final String profileImageUrl = this.account.getProfileImageUrl();
        icon.setTag(profileImageUrl);
        Bitmap bitmap = ImageCache.getImageCache(this.context, profileImageUrl);
        if (bitmap != null) {
            icon.setImageBitmap(bitmap);
        } else {
            icon.setImageResource(R.drawable.noimage);
            try {
                ImageLoadCallback callback = new IconImageCallback(this, profileImageUrl, icon);
                ImageDownloadManager.enqueueSource(this.context, callback, profileImageUrl);
            } catch (Exception e) {
                icon.setImageResource(R.drawable.error_icon);
            }

        }
        // ShowListener raises the soft keyboard for the message input each time the dialog is
        // shown.
        setOnShowListener(new ShowListener(this));
    }

	/**
	 * 文字数のカウントを更新します。
	 */
    protected void updateCharacterCount() {
        String content = messageInput.getText().toString();
        // Each keystroke saves the full text as the account's draft, so closing the dialog without
        // sending keeps what was typed.
        account.setDmCursor(content);
        // TextUtil returns the remaining count against 140 in WITH_SHORT_URL mode. A negative
        // result, such as -10, switches the counter to the over-limit colour.
        int count = TextUtil.remainingCount(context, content, 140, LengthMode.WITH_SHORT_URL);
        final Resources res = context.getResources();
        if(count<0){
            charCounter.setTextColor(res.getColor(R.color.character_remaining_over));
        }else{
            int color = ColoringCache.getAttrResourceId(context, 78);
            charCounter.setTextColor(res.getColor(color));
        }
        // The count is shown through a format string, so a negative number appears as it is.
        charCounter.setText(context.getString(R.string.new_dm_characters_remaining_text_view, count));
    }

	/**
	 * メッセージを送信します。
	 */
    public void sendMessage() {
        String content = messageInput.getText().toString();
        // Empty text shows an error whose OK only closes that error. The method returns before
        // dismiss, so the dialog stays open.
        if(content==null||content.length()==0){
            String str = context.getString(R.string.new_dm_characters_remaining_alert_no_text);
            errorDialog = DialogFactory.newErrorDialog(context, str,
                    new ErrorDialogOkListener(this));
            errorDialog.show();
            return;
        }
        // The draft is cleared before the task starts, so a failed send does not come back as a
        // draft. A retry reuses this dialog, whose input still holds the text.
        account.clearDmCursor();
        SendCallback replyResultNotifier = new SendResultHandler(this);

        // The flag must be set before dismiss below, so that neither dismiss nor DismissListener
        // returns the host to its menu while the send runs. SendResultHandler clears it.
        sendInProgress = true;
        ((TabViewActivity)context).showTitleProgress(context.getString(R.string.new_dm_sending_header));
        SendDirectMessageTask task = new SendDirectMessageTask(account, replyResultNotifier);
        task.execute(new DirectMessageRequest[] {new DirectMessageRequest(recipient, messageInput.getText().toString())});
        this.dismiss();
    }

	/**
	 * DMダイアログを終了します。
	 */
    @Override
    public void dismiss() {
        // The host always scrolls to the bottom. Its menu comes back here only when no send is
        // pending; after a send, SendResultHandler restores it on success.
        owner.scrollToBottom();
        if (!sendInProgress) {
            owner.showMenu2();
        }
        super.dismiss();
    }
    
}
