/*
 * Runs the compose dialog: it builds the starting text from the account's saved drafts and the
 * tweet mode, keeps a remaining-character display in step with every edit, and posts the text
 * asynchronously with an optional footer suffix, image and reply target. The constructor wires all
 * views and listeners. setInReplyTo and setImage can then adjust the draft before the user presses
 * send. The account's home and mentions cursors are rewritten on each recount and cleared by send.
 * imageFile changes both the count and the request. The sending flag is read by every dismiss path
 * to decide whether owner.showProgress runs, and the single alertDialog field holds whichever
 * confirmation or error is currently open.
 */
package jp.norrato.jigtwi.android.compose;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.UriCallback;
import jp.norrato.jigtwi.android.coloring.ColoringCache;
import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.dl_img.ImageDownloadManager;
import jp.norrato.jigtwi.android.dl_img.ImageLoadCallback;
import jp.norrato.jigtwi.android.imgview.SimpleImageViewDialog;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.menu.SubMenuPayload;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.pref.MediaUploadTarget;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.twitter.AutoLinkEntity;
import jp.norrato.jigtwi.android.twitter.ShortUrlConfig;
import jp.norrato.jigtwi.android.twitter.TwitterHelper;
import jp.norrato.jigtwi.android.util.ActivityLifecycleHook;
import jp.norrato.jigtwi.android.util.AppInfo;
import jp.norrato.jigtwi.android.util.BitmapUtils;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.FileStorage;
import jp.norrato.jigtwi.android.util.ImageCompressor;
import jp.norrato.jigtwi.android.util.LengthMode;
import jp.norrato.jigtwi.android.util.TextUtil;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogButton;
import jp.norrato.jigtwi.android.view.DialogFactory;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.TwitterException;

/**
 * 投稿画面ダイアログ
 */
public final class TweetSendingDialog extends BaseDialog {

    /** ハッシュタグボタン用サブメニュー */
    protected SubMenuDialog hashtagMenu;
    /** ダイアログメニュー：返信履歴ボタン用コンテキストメニュー */
    protected SubMenuDialog replyHistoryMenu;
    /** ダイアログメニュー：画像添付ボタン用コンテキストメニュー */
    protected SubMenuDialog imageMenu;

    /**
     * Returned by getImageListener and passed by the image menu to owner.addItem for the camera
     * actions and to owner.removeItem for the gallery actions; any URI it receives goes straight
     * to setImage.
     */
    UriCallback imageListener;

    /**
     * Holds the two draft cursors this dialog reads at construction and rewrites on every recount;
     * send clears both, and the account id scopes the reply history.
     */
    Account account;
    /** 添付する画像ファイル */
    File imageFile;
    /** アラートダイアログ */
    protected AppDialog alertDialog;
    /** 送信中ステータス */
    boolean sending;
    /** 返信先ツイート */
    protected TimelineElement inReplyTo;
    /** 即席ツイート種別 */
    private TweetType mode;
    /** 編集テキストエディタ */
    EditText editText;
    /** 残り文字数テキスト */
    private TextView charactersRemaining;
    /**
     * Each of these buttons is also passed to its SubMenuDialog as the anchor view.
     */
    private ImageButton hashtagButton;
    private ImageButton replyHistoryButton;
    /**
     * Its icon shows the attachment state: the plain camera icon while imageFile is null, the
     * picture icon after setImage attaches a file.
     */
    ImageButton mediaButton;
    /**
     * Besides taps, the editor's Enter handling calls performClick on it, so both routes go
     * through the same length checks before send.
     */
    Button sendButton;
    /** サフィックスを付与するかどうか */
    boolean appendSuffix;
    /** サフィックス文字列 */
    String suffix;

    /**
     * ダイアログを作成する。<br>
     * <br>
     * @param context コンテキスト
     * @param host ホスト
     * @param account 投稿するアカウント情報
     * @param text 編集内容
     * @param tweetType 即席ツイート種別
     */
    public TweetSendingDialog(final Context context, final TabViewHost host,
            final Account account, String text,
            final TweetType tweetType) {
        // Initialisation order matters: the starting text and cursors are settled first, then the
        // layout is inflated, and only after that are views looked up and listeners attached.
        super(context, host);
        this.account = account;
        // The mode decides which cursor is read and written, whether the caret starts at the
        // beginning or the end, and is returned by getMode.
        this.mode = tweetType;

        // Only a non-empty text is treated as input aid; an empty or null one falls through to the
        // NEW check, which loads the home cursor instead.
        if (text != null && text.length() != 0) {
            // 入力補助文字列がある場合

            // リプライ時に本文に応じてリプライカーソルに文字を追加する
            String cursor = account.getHomeCursor();
            // Replies keep their draft in the mentions cursor, separate from the home cursor used
            // by ordinary tweets.
            if (mode == TweetType.REPLY) {
                cursor = account.getMentionsCursor();
            }
            // 入力補助文字列がサポートアカウント宛ての場合には、バージョンを付加する
            if (text != null && text.equals("@sample_support ")) {
                // When the text is exactly the fixed mention string, trailing space included,
                // device information from AppInfo is appended before anything else uses it.
                text += AppInfo.getDeviceInfo(context);
            }
            // Merging happens only for REPLY mode with a stored mentions cursor; any other case
            // keeps the passed text as it is.
            if (tweetType == TweetType.REPLY && cursor != null) {
                // リプライの処理
                final String[] mentions = AutoLinkEntity.toTexts(AutoLinkEntity
                        .extract(text, null, false));

                // An empty cursor skips the merge, so the incoming text is kept unchanged.
                if (cursor != null && cursor.length() > 0) {
                    String additionalMentions = "";
                    // Each extracted mention is kept only when the cursor does not already contain
                    // it followed by a space; with mentions "x" and "y" and a cursor of "y hello",
                    // only "x " is collected.
                    for (int i = 0; mentions != null && i < mentions.length; i++) {
                        if (cursor.indexOf(mentions[i] + " ") < 0) {
                            additionalMentions += mentions[i] + " ";
                        }
                    }
                    // The collected mentions go in front of the saved draft, which replaces the
                    // incoming text; in the example above the result is "x y hello".
                    text = additionalMentions + cursor;
                }
            }
        } else if (mode == TweetType.NEW) {
            // ツイートボタンからの場合（入力補助文字列がない場合）
            text = account.getHomeCursor();
        }
        // カーソル位置を保持する
        if (mode == TweetType.REPLY) {
            // 編集内容はリプライカーソルによって引き継がれる
            account.setMentionsCursor(text);
        } else {
            // The chosen cursor is written back at once so it matches the editor's starting text;
            // QT, RT, TWEET_URL and SHARE leave the home cursor alone so a one-off text does not
            // overwrite a saved draft.
            if (mode == TweetType.QT || mode == TweetType.RT
                    || mode == TweetType.TWEET_URL || mode == TweetType.SHARE) {
                // QTとRTはホームカーソルを変更しない
                // TWEET_URLとSHAREはホームカーソルを変更しない
            } else {
                // QTとRT・TWEET_URL・SHARE以外の場合、編集内容はホームカーソルに引き継がれる
                account.setHomeCursor(text);
            }
        }

        // サフィックスを付与するかどうかを取得する
        appendSuffix = AppPreferences.isFooterEnabled();
        // サフィックス文字列を取得する
        suffix = AppPreferences.getFooterText();
        // When TextUtil.isNotIndented reports true a space is prepended, so a footer "via app"
        // becomes " via app" and never joins the last word; that space is also counted whenever
        // the suffix length is measured.
        if (TextUtil.isNotIndented(suffix)) {
            // インデントされていない場合、半角スペースを付加する
            suffix = " " + suffix;
        }
        // ダイアログコンテントビューを設定する
        setContentView(R.layout.dialog_tweet_sending);

        // ダイアログレイアウトのテキストサイズをアプリ設定値に応じて適用する
        View mainLayout = findViewById(R.id.dialog_tweet_sending_layout);
        // The preferred text size is applied to the whole layout before any view below is looked
        // up.
        AppPreferences.applyTextSize(context, mainLayout);

        // These base-class initialisers run after setContentView and before the views of this
        // class are fetched.
        initLayout();
        initViews();

        // Measured on the final text, after any reply merge or cursor load, and used below to
        // place the caret at the end.
        final int length = text.length();

        // ----------------------------------------------------------
        // 編集テキストエディタを初期化する
        // ----------------------------------------------------------
        editText = (EditText) findViewById(R.id.tweet_sending_edit_text);
        // The text is set before TextChangeListener is attached, so the first count comes from the
        // explicit updateCharacterCount call further down.
        editText.setText(text);
        // Fixed pixel size with top gravity, so the text starts at the top of the box rather than
        // being centred vertically.
        editText.setWidth(500);
        editText.setHeight(300);
        editText.setGravity(Gravity.TOP);

        // 編集テキストにテキストが既に入力されていたら、
        // 入力されていたテキストの末尾にカーソルを置く
        // ただし、「RT」「QT」「URL」「共有」モードの場合は
        // テキストを未選択状態にし、カーソルは先頭に置く
        if (mode == TweetType.RT || mode == TweetType.QT
                || mode == TweetType.TWEET_URL || mode == TweetType.SHARE) {
            // Selecting the whole text and then collapsing the selection to 0 leaves nothing
            // selected and the caret at the start, so typing adds a comment before a quoted or
            // shared text.
            editText.setSelection(0, text.length());
            editText.setSelection(0);
        } else {
            // Other modes put the caret after the last character; for a 12-character draft it sits
            // at position 12.
            editText.setSelection(length);
        }

        // 残り文字数テキストを取得する
        this.charactersRemaining = (TextView) findViewById(R.id.tweet_sending_characters_remaining_text_view);
        // 残り文字数テキストの表示を更新するテキスト変更リスナーを設定する
        editText.addTextChangedListener(new TextChangeListener(this));
        // 残り文字数の表示を更新する
        updateCharacterCount();
        // 編集テキストにフォーカスが移った場合に既定のソフトキーボード表示制御をかける
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                DebugLog.verbose(hasFocus);
                // On gaining focus the window asks for the keyboard to be visible and resizes
                // itself to make room instead of being covered.
                if (hasFocus) {
                    Window win = getWindow();
                    win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }
        });
        // 設定が有効な場合、Enterキーの押下で送信する
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Editor actions that arrive without a KeyEvent are not handled here and keep
                // their default behaviour.
                if (event == null) {
                    return false;
                }
                final int action = event.getAction();

                // Sending requires preferenceFlag to be set, the action to be IME_NULL and the key
                // to be down, so a single press sends once; returning true consumes that press.
                if (preferenceFlag
                        && actionId == EditorInfo.IME_NULL
                        && action == KeyEvent.ACTION_DOWN) {
                    sendButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // ダイアログメニュー：ハッシュタグボタンを取得する
        hashtagButton = (ImageButton) findViewById(R.id.tweet_sending_hashtag_button);
        // ダイアログメニュー：ハッシュタグボタンのクリック操作時イベントを設定する
        hashtagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // ハッシュタグのメニューを表示する
                showHashtagMenu();
            }
        });

        // ダイアログメニュー：返信履歴ボタンを取得する
        replyHistoryButton = (ImageButton) findViewById(R.id.tweet_sending_reply_history_button);
        // ダイアログメニュー：返信履歴ボタンのクリック操作時イベントを設定する
        replyHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // 返信履歴のメニューを表示する
                showReplyHistoryMenu();
            }
        });

        // ダイアログメニュー：添付画像ボタンを取得する
        mediaButton = (ImageButton) findViewById(R.id.tweet_sending_media_button);
        // ダイアログメニュー：添付画像ボタンのクリック操作時イベントを設定する
        mediaButton.setOnClickListener(new View.OnClickListener() {
            // With any upload target other than TWITTER the button does nothing; for TWITTER a
            // confirmation is shown first until the account records approval.
            @Override
            public void onClick(final View v) {
                // 画像の添付先が TWITTER の場合のみ処理する
                if (AppPreferences.getUploadMedia() == MediaUploadTarget.TWITTER) {
                    // Twitter 画像添付の確認を一度もしていない場合にはメニューを表示せず
                    // ダイアログを表示する。
                    if (!account.isTwitterConfirmOk()) {
                        // Twitter 画像添付の確認メッセージを設定する
                        String message = context.getString(R.string.dialog_message_twitter);
                        // 確認ダイアログを作成する
                        alertDialog = DialogFactory.newOkDialog(context,
                                context.getString(R.string.dialog_title_confirm),
                                message, new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View view) {
                                        // Only the OK button records approval, stores it through
                                        // updateIfStored so this account is not asked again,
                                        // closes the confirmation and then opens the menu.
                                        if (view.getTag()
                                                .equals(DialogButton.OK.toString())) {
                                            // Twitter 画像添付の確認を OK にする
                                            account.setTwitterConfirmOk(true);
                                            // アカウント情報をストレージに保存する
                                            account.updateIfStored(context);
                                            // 確認ダイアログを閉じる
                                            alertDialog.dismiss();
                                            // メニューを表示する
                                            showImageMenu();
                                        }
                                    }
                                });
                        // 確認ダイアログを表示する
                        alertDialog.show();
                        // Returning here keeps the menu closed until the user has confirmed.
                        return;
                    }
                    // メニューを表示する
                    showImageMenu();
                }
            }
        });

        // ダイアログメニュー：編集初期化（クリア）ボタンを設定する
        Button clearButton = (Button) findViewById(R.id.tweet_sending_clear_button);
        // ダイアログメニュー：編集初期化（クリア）ボタンのクリック操作時イベントを設定する
        clearButton.setOnClickListener(new View.OnClickListener() {
            // The keyboard is hidden first so it does not cover the confirmation.
            @Override
            public void onClick(final View v) {
                // ソフトキーボードを隠す
                hideInputMethod(v);

                // クリア確認メッセージを取得する
                String message = context.getString(R.string.tweet_sending_aleart_clear);
                // クリア確認ダイアログを作成する
                alertDialog = DialogFactory.newConfirmDialog(context, message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                // Only YES runs clear, which drops the text, the reply target and
                                // the image; any other button keeps the draft.
                                if (view.getTag().equals(DialogButton.YES.toString())) {
                                    // 編集初期化（クリア）処理を行う
                                    clear();
                                }
                            }
                        });
                // クリア確認ダイアログを表示する
                alertDialog.show();
            }
        });

        // ダイアログメニュー：送信ボタンを取得する
        sendButton = (Button) findViewById(R.id.tweet_sending_send_button);
        // ダイアログメニュー：送信ボタンのクリック操作時イベントを設定する
        sendButton.setOnClickListener(new View.OnClickListener() {
            // The check below uses the same counting rules as updateCharacterCount: the suffix is
            // included and an image adds a fixed character cost.
            @Override
            public void onClick(final View v) {
                // ツイートテキストを取得する
                String tweet = editText.getText().toString();
                // サフィックスを付加すべきか判断する
                if (shouldAppendSuffix(tweet)) {
                    // 一度取得したツイートテキストに対してサフィックスを付加する
                    tweet += suffix;
                }
                // ツイートテキストの文字数を算出する
                int length = TextUtil.countLength(context, tweet, LengthMode.DEFAULT);

                // 添付する画像の反映文字数を加算する
                if (imageFile != null) {
                    if (AppPreferences.getUploadMedia() == MediaUploadTarget.TWITTER) {
                        // An attached image costs the reserved per-media count for the TWITTER
                        // target, otherwise the short URL length plus one; with a short URL length
                        // of 23, a 117-character text plus an image reaches 141 and goes to the
                        // over-limit branch.
                        length += ShortUrlConfig.getCharactersReservedPerMedia(context);
                    } else {
                        length += ShortUrlConfig.getShortUrlLength(context) + 1;
                    }
                }

                // 140字より多い場合はダイアログを表示する
                if (length > 140) {
                    // サフィックスを付加すべきか判断する
                    if (shouldAppendSuffix(tweet)) {
                        // ツイートテキストの文字数からサフィックスの文字数を引く
                        int remaining = length
                                - TextUtil.countLength(context, suffix, LengthMode.DEFAULT);
                        // サフィックスを除外すれば140字以下になる場合
                        if (remaining <= 140) {
                            // サフィックスを付加しないですすめるかどうかの確認ダイアログを表示する
                            alertDialog = DialogFactory.newConfirmDialog(context,
                                    context.getResources()
                                            .getText(
                                                    R.string.tweet_sending_characters_remaining_alert_footer_message)
                                            .toString(),
                                    new View.OnClickListener() {
                                        // Reached when the text with suffix is over 140 but fits
                                        // without it; for example 138 characters plus a
                                        // 5-character suffix is 143, and removing the suffix gives
                                        // 138, so the user is asked. At 150 plus 5 the remainder
                                        // is still 150 and only the warning is shown.
                                        @Override
                                        public void onClick(final View view) {
                                            // YESならそのまま送信、NOならキャンセル
                                            if (view.getTag()
                                                    .equals(DialogButton.YES.toString())) {
                                                // サフィックスを付加しない
                                                appendSuffix = false;
                                                // 編集エリアの残り文字数を再計算する
                                                updateCharacterCount();
                                                // 送信処理を続行する
                                                send();
                                            }
                                        }
                                    });
                            // 残り文字数アラートを表示する
                            alertDialog.show();
                            // Returning leaves sending to the YES handler above, which sets
                            // appendSuffix to false for the rest of this dialog, refreshes the
                            // count and then calls send, so send no longer adds the suffix.
                            return;
                        }
                    }
                    // サフィックスを除いても140字より多い場合は警告のみ表示する
                    // クリックされても特に処理を行わない

                    // ダイアログの説明文文字列を取得する
                    String message = context.getResources()
                            .getText(
                                    R.string.tweet_sending_characters_remaining_alert_normal_message)
                            .toString();
                    // 残り文字数アラートを設定する
                    alertDialog = DialogFactory.newErrorDialog(context, message,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                }
                            });
                    // 残り文字数アラートを表示する
                    alertDialog.show();
                    // The warning's listener is empty, and returning keeps the text and image so
                    // the user can shorten the draft.
                    return;
                }
                // 140字以下の場合は送信処理を行う
                send();
            }
        });

        // 画像添付リスナーを設定する
        imageListener = new UriCallback() {
            @Override
            public void onUriReceived(final Uri imageUri) {
                // A null URI is ignored inside setImage, so only a real selection changes the
                // attachment.
                setImage(imageUri);
            }
        };

        // While a send is in flight showProgress is skipped here; the dismiss override below makes
        // the same check on the sending flag.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // 送信中の場合は何もしない
                if (!sending) {
                    owner.showProgress();
                }
            }
        });

        // Cancelling calls owner.showProgress without checking the sending flag.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                owner.showProgress();
            }
        });

        final ImageView iconView = (ImageView) findViewById(R.id.icon);
        final String imageUrl = account.getProfileImageUrl();
        // The image URL is stored as the view's tag; the view shows the cached bitmap at once, or
        // a placeholder until the download callback finds the bitmap in the cache.
        iconView.setTag(imageUrl);
        Bitmap bitmap = ImageCache.getImageCache(context, imageUrl);
        if (bitmap != null) {
            iconView.setImageBitmap(bitmap);
        } else {
            // キャッシュイメージがない場合はダウンロードする
            iconView.setImageResource(R.drawable.noimage);
            try {
                // ロードが終わった後でコールバックさせる
                ImageLoadCallback callback = new ImageLoadCallback() {
                    @Override
                    public void onImageLoaded() {
                        // The callback reads the cache again instead of receiving a bitmap, and
                        // leaves the placeholder when the entry is still missing.
                        Bitmap cachedBitmap = ImageCache.getImageCache(context, imageUrl);
                        if (cachedBitmap != null) {
                            iconView.setImageBitmap(cachedBitmap);
                        }
                    }
                };
                ImageDownloadManager.enqueueSource(context, callback, imageUrl);
            } catch (Exception e) {
                // If queueing the download throws, the placeholder is replaced by the error icon
                // and no download follows.
                iconView.setImageResource(R.drawable.error_icon);
            }
        }

        // ダイアログ表示完了時のソフトキーボード強制表示設定を登録する
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Once the dialog is on screen the keyboard is requested explicitly for the
                // editor, in addition to the soft input mode set by the focus listener.
                imm.showSoftInput(editText, 0);
            }
        });
    }

    /**
     * 添付ファイル・編集テキストを初期化する。
     */
    protected final void clear() {
        // Resets all that send would use: the text, the reply target with its header views hidden,
        // and the image with its icon. INVISIBLE keeps the hidden views' space in the layout.
        editText.setText("");
        inReplyTo = null;
        findViewById(R.id.tweet_sending_in_reply_to_text).setVisibility(View.INVISIBLE);
        findViewById(R.id.user_icon_frame_layout_inreply_to).setVisibility(View.INVISIBLE);
        // 添付画像を解除する
        imageFile = null;
        // The count is refreshed last, after imageFile is null, so the display no longer subtracts
        // the image cost; the recount also writes the empty text into the mode's cursor.
        mediaButton.setImageResource(R.drawable.twe_camera_ic);
        // 編集エリアの残り文字数を再計算する
        updateCharacterCount();
    }

    /**
     * 編集エリアの残り文字数を再計算する。
     */
    protected final void updateCharacterCount() {
        // テキストボックス内のテキストを取得する
        String text = editText.getText().toString();
        // 編集内容をカーソルとして保持する
        if (mode == TweetType.REPLY) {
            // Every recount saves the current text as a draft, so closing the dialog without
            // sending keeps it for next time; REPLY uses the mentions cursor.
            account.setMentionsCursor(text);
        } else {
            // QT, RT, TWEET_URL, SHARE and MULTI_REPLY texts are never written to the home cursor;
            // any other mode saves its text there.
            if (mode == TweetType.QT || mode == TweetType.RT
                    || mode == TweetType.TWEET_URL || mode == TweetType.SHARE
                    || mode == TweetType.MULTI_REPLY) {
                // QTとRTはホームカーソルを変更しない
                // TWEET_URLとSHAREとMULTI_REPLYはホームカーソルを変更しない
            } else {
                // それ以外の場合、ホームカーソルに編集内容が引き継がれる
                account.setHomeCursor(text);
            }
        }
        // サフィックスを付加すべきか判断する
        if (shouldAppendSuffix(text)) {
            // サフィックスを付与する
            text += suffix;
        }

        // 残り文字数を算出する
        int remaining = TextUtil.remainingCount(context, text, 140,
                LengthMode.DEFAULT);

        // The suffix has already been added to the text, so the figure matches what send will
        // post. For example, if remainingCount returns 140 minus the counted length, 100
        // characters plus a 5-character suffix leave 35, and an image on a non-TWITTER target with
        // a short URL length of 23 takes 24 more, leaving 11.
        if (imageFile != null) {
            if (AppPreferences.getUploadMedia() == MediaUploadTarget.TWITTER) {
                remaining -= ShortUrlConfig.getCharactersReservedPerMedia(context);
            } else {
                remaining -= ShortUrlConfig.getShortUrlLength(context) + 1;
            }
        }

        // 色を変更する
        Resources res = context.getResources();
        // A negative result uses the over-limit colour; zero or more takes the colour whose
        // resource id ColoringCache.getAttrResourceId returns.
        if (remaining < 0) {
            charactersRemaining.setTextColor(res.getColor(R.color.character_remaining_over));
        } else {
            int attrId = ColoringCache.getAttrResourceId(context, 78);
            charactersRemaining.setTextColor(res.getColor(attrId));
        }
        // テキストをセットする
        String backText = context.getString(
                R.string.tweet_sending_characters_remaining_text_view,
                remaining);
        // remaining is passed as the format argument, so a draft over the limit shows a negative
        // number.
        charactersRemaining.setText(backText);
    }

    /**
     * ユーザが使用したハッシュタグのメニューを表示する。
     */
    protected final void showHashtagMenu() {
        // ユーザーが使用したハッシュタグを読み込む
        final HashtagEntry[] entries = HashtagEntry.loadRecent(context);

        // Labels are added in the order loadRecent returns them, so a clicked position maps
        // straight back to its list entry.
        final List<SubMenuItem> list = new ArrayList<SubMenuItem>();

        // 項目数分ループ
        for (HashtagEntry r : entries) {
            // リストにサブメニューを追加する
            list.add(new SubMenuItem(r.getHashtag()));
        }
        // クリックされた場合に、選択されたハッシュタグをテキストの末尾に追加し、メニューをクローズする
        AdapterView.OnItemClickListener clicked = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                DebugLog.verboseMark();
                // The chosen tag is appended after a space and the caret moved to the start;
                // "hello" with tag "#abc" becomes "hello #abc".
                editText.setText(editText.getText() + " " + list.get(position).getLabel());
                editText.setSelection(0);
                hashtagMenu.dismiss();
            }
        };

        // SubMenuDialog.isShown is checked on the class, so no new menu opens while any submenu is
        // showing; hashtagMenu keeps the latest menu for the click handler to dismiss.
        if (!SubMenuDialog.isShown()) {
            // ハッシュタグのサブメニュー表示
            hashtagMenu = new SubMenuDialog(
                    context,
                    context.getString(R.string.tweet_sending_submenu_title_hashtag),
                    list, clicked, hashtagButton);
            hashtagMenu.show();
        }
    }

    /**
     * 返信履歴メニューを表示する。
     */
    protected final void showReplyHistoryMenu() {
        // ユーザーが返信した相手を保持する項目を読込む
        final ReplyEntry[] entries = ReplyEntry.loadRecent(context, account.getId());

        // Entries are loaded by account id, so each account sees only its own reply history.
        final List<SubMenuItem> list = new ArrayList<SubMenuItem>();
        // 項目数分ループする
        for (ReplyEntry r : entries) {
            // 該当項目をサブメニューへ追加する
            list.add(new SubMenuItem(r.getScreenName()));
        }
        // クリックされた場合に、選択された返信先をテキストの先頭に追加し、メニューをクローズする
        AdapterView.OnItemClickListener clicked = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                DebugLog.verboseMark();
                // The chosen name goes in front, followed by a space, and the caret lands just
                // after that space; for a label "abc" it ends at position 4.
                editText.setText(list.get(position).getLabel() + " " + editText.getText());
                editText.setSelection(list.get(position).getLabel().length() + 1);
                replyHistoryMenu.dismiss();
            }
        };

        // The same static isShown guard as the hashtag menu applies, and replyHistoryMenu must be
        // assigned before a click can dismiss it.
        if (!SubMenuDialog.isShown()) {
            // 返信履歴サブメニューを表示する
            replyHistoryMenu = new SubMenuDialog(
                    context,
                    context.getString(R.string.tweet_sending_submenu_title_reply),
                    list, clicked, replyHistoryButton);
            replyHistoryMenu.show();
        }
    }

    /**
     * 添付メニューを表示する。
     */
    protected final void showImageMenu() {
        String storageCheck = FileStorage.checkStorage(context, false);
        // A null result means storage can be used; any other value is itself the message shown by
        // the error dialog in the else branch.
        if (storageCheck == null) {
            final List<SubMenuItem> list = new ArrayList<SubMenuItem>();
            // Without an image the menu offers camera and gallery; with one it offers view, delete
            // and overwriting versions of camera and gallery.
            if (imageFile == null) {
                // カメラ起動
                list.add(new SubMenuItem(
                        ImageAction.CAMERA,
                        context.getString(R.string.tweet_sending_image_submenu_camere),
                        R.drawable.sub_camera_ic));
                // ギャラリーから選択
                list.add(new SubMenuItem(
                        ImageAction.GALLERY,
                        context.getString(R.string.tweet_sending_image_submenu_folder),
                        R.drawable.sub_folder_ic));
            } else {
                // ImageViewerで表示
                list.add(new SubMenuItem(
                        ImageAction.VIEW,
                        context.getString(R.string.tweet_sending_image_submenu_view),
                        R.drawable.sub_pict_ic));
                // 削除する
                list.add(new SubMenuItem(
                        ImageAction.DELETE,
                        context.getString(R.string.tweet_sending_image_submenu_delete),
                        R.drawable.sub_pict_delete_ic));
                // カメラ起動（上書き）
                list.add(new SubMenuItem(
                        ImageAction.CAMERA_OVERWRITE,
                        context.getString(R.string.tweet_sending_image_submenu_camere_overwrite),
                        R.drawable.sub_camera_ic));
                // ギャラリーから選択（上書き）
                list.add(new SubMenuItem(
                        ImageAction.GALLERY_OVERWRITE,
                        context.getString(R.string.tweet_sending_image_submenu_folder_overwrite),
                        R.drawable.sub_folder_ic));
            }

            // クリックされた場合に、サブメニュー種別をキーとしてペイロードデータを元に操作を分岐する
            AdapterView.OnItemClickListener clicked = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view,
                        final int position, final long id) {
                    // Payloads are compared by identity with the ImageAction constants; a payload
                    // matching none of them only closes the menu.
                    SubMenuPayload payload = list.get(position).getPayload();
                    if (payload == ImageAction.CAMERA
                            || payload == ImageAction.CAMERA_OVERWRITE) {
                        // Both camera actions hand imageListener to owner.addItem, and both
                        // gallery actions hand it to owner.removeItem; any URI later delivered to
                        // imageListener reaches setImage.
                        owner.addItem(imageListener);
                    } else if (payload == ImageAction.GALLERY
                            || payload == ImageAction.GALLERY_OVERWRITE) {
                        owner.removeItem(imageListener);
                    } else if (payload == ImageAction.VIEW) {
                        // Opening and closing a stream first makes an unreadable file fail
                        // straight away and land in the catch block before any decoding.
                        try {
                            // ファイルが開けることを確認する
                            new FileInputStream(imageFile).close();
                            // The sample size is the larger whole-number ratio of image to screen
                            // on each side, plus one; a 4000x3000 image on a 1080x1920 screen
                            // gives max(3, 1) + 1 = 4, and an image smaller than the screen gives
                            // 1.
                            Rect screenSizeRect = AppInfo.getDisplayRect(context);
                            Rect originalSizeRect = BitmapUtils.readFileBounds(imageFile);
                            DebugLog.verbose("imageSizeRect = " + originalSizeRect);
                            int orientation = BitmapUtils.readExifOrientation(imageFile);
                            DebugLog.verbose("orientation = " + orientation);
                            // 画面サイズに対するサンプリング率を算出する
                            int sampleSize = Math.max(
                                    originalSizeRect.width()
                                            / screenSizeRect.width(),
                                    originalSizeRect.height()
                                            / screenSizeRect.height()) + 1;
                            // 90度か270度回転している場合は縦横を入れ替えて算出する
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_90
                                    || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                // For 90 or 270 degree EXIF orientation the picture will be
                                // turned, so its height is measured against the screen width and
                                // its width against the screen height; the same image then gives
                                // max(2, 2) + 1 = 3.
                                sampleSize = Math.max(
                                        originalSizeRect.height()
                                                / screenSizeRect.width(),
                                        originalSizeRect.width()
                                                / screenSizeRect.height()) + 1;
                            }
                            DebugLog.verbose("sampleSize = " + sampleSize);
                            Bitmap resultBitmap = BitmapUtils.decodeSampledFile(imageFile, sampleSize);
                            DebugLog.verbose(resultBitmap);
                            // 向きを適用する
                            resultBitmap = BitmapUtils.applyOrientation(resultBitmap, orientation);
                            DebugLog.verbose(resultBitmap);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // The bitmap is re-encoded as JPEG at quality 75 into a byte array and
                            // then recycled, so the viewer is given only the bytes.
                            resultBitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                            byte[] byteArray = bos.toByteArray();
                            resultBitmap.recycle();
                            // 画像ビューアを表示する
                            final SimpleImageViewDialog dialog = new SimpleImageViewDialog(
                                    context, account, owner, byteArray);
                            // The viewer's window is set to fill the screen before it is shown.
                            dialog.getWindow().setLayout(
                                    WindowManager.LayoutParams.MATCH_PARENT,
                                    WindowManager.LayoutParams.MATCH_PARENT);
                            dialog.show();
                        } catch (Exception e) {
                            // A failure while opening, decoding or encoding the file ends here and
                            // shows the open-error dialog, whose button only closes it.
                            DebugLog.logException(e);
                            // 例外表示
                            String message = context.getString(
                                    R.string.tweet_sending_aleart_error_open_imageview);
                            alertDialog = DialogFactory.newErrorDialog(
                                    context, message, new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View view) {
                                            alertDialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }
                    } else if (payload == ImageAction.DELETE) {
                        // Deleting asks for confirmation; YES clears imageFile, restores the
                        // camera icon and recounts, returning the characters the image had
                        // reserved.
                        String message = context.getString(R.string.tweet_sending_aleart_image_delete);
                        alertDialog = DialogFactory.newConfirmDialog(
                                context, message, new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View view) {
                                        // YESなら添付を解除し、NOなら何もしない
                                        if (view.getTag()
                                                .equals(DialogButton.YES.toString())) {
                                            // 添付画像を解除する
                                            imageFile = null;
                                            // カメラボタンのビットマップを更新する
                                            mediaButton.setImageResource(R.drawable.twe_camera_ic);
                                            // 残り文字数を更新する
                                            updateCharacterCount();
                                        }
                                    }
                                });
                        alertDialog.show();
                    }
                    // サブメニューを閉じる
                    imageMenu.dismiss();
                }
            };

            // 「添付」サブメニュー表示
            if (!SubMenuDialog.isShown()) {
                // The click handler closes imageMenu after each action, so the field must be set
                // here before show; an already visible submenu blocks a new one.
                imageMenu = new SubMenuDialog(
                        context,
                        context.getString(R.string.tweet_sending_image_submenu),
                        list, clicked, mediaButton);
                imageMenu.show();
            }
        } else {
            // アラートダイアログを表示する
            alertDialog = DialogFactory.newErrorDialog(
                    context, storageCheck, new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            // Only the OK button closes the storage error dialog.
                            if (view.getTag().equals(DialogButton.OK.toString())) {
                                alertDialog.dismiss();
                            }
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * メッセージを送信する。
     */
    protected final void send() {
        // テキストボックス内のテキストを取得する
        String text = editText.getText().toString();

        // Empty text is accepted only when an image is attached; any non-empty text, even spaces
        // only, passes this check.
        if (text == null || (text.length() == 0 && imageFile == null)) {
            // 投稿内容がない場合はダイアログを表示する
            String message = context.getString(R.string.tweet_sending_characters_remaining_alert_no_text);
            // 投稿内容なしアラートを作成する
            alertDialog = DialogFactory.newErrorDialog(
                    context, message, new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            alertDialog.dismiss();
                        }
                    });
            // 投稿内容なしアラートを表示する
            alertDialog.show();
            // Returning here keeps the dialog open and the cursors unchanged, because nothing
            // below has run yet.
            return;
        }

        // ソフトキーボードを強制的に隠す
        hideKeyboard();
        // 編集カーソルをクリアする
        account.clearMentionsCursor();
        // Both drafts are cleared before the request goes out, whatever its outcome; on failure
        // the editor of this same dialog still holds the text.
        account.clearHomeCursor();
        // ユーザーが使用したハッシュタグ・返信相手を保持するテーブルにそれぞれ保持する
        HashtagEntry.saveHashtagsFromText(context, text);
        // Hashtags and mentions are recorded from the editor text without the suffix, before the
        // result of the request is known.
        ReplyEntry.saveUserMentions(context, account.getId(), text);

        // 送信コールバックを設定する。
        final StatusCallback callback = new StatusCallback() {
            @Override
            public void onSuccess(final Status status) {
                // sending is reset first so later dismiss and cancel paths call showProgress
                // again; the following check skips UI work unless owner.getCurrentTabType returns
                // this dialog.
                sending = false;
                // 違う画面にいたらUI操作を行わない
                if (owner.getCurrentTabType() != TweetSendingDialog.this) {
                    return;
                }
                // On success the progress view is restored, a title message is shown and the new
                // status is passed to the activity together with the account.
                owner.showProgress();
                // 送信完了メッセージを表示する
                String t = context.getString(R.string.custom_toast_send_tweet);
                ((TabViewActivity) context).showTitleMessage(t);
                // 投稿されたステータスを通知する
                ((TabViewActivity) context).onNewStatus(status, account);
            }

            @Override
            public void onFailure(final TwitterException e) {
                // The flag is reset before the same getCurrentTabType check, so a failure still
                // clears it when no dialog is shown.
                sending = false;
                // 違う画面にいたらUI操作を行わない
                if (owner.getCurrentTabType() != TweetSendingDialog.this) {
                    return;
                }
                String message = context.getString(R.string.tweet_sending_aleart_error);
                // The message is the generic error text plus at most one detail picked from
                // substrings of the exception: duplicate first, then update limit, then
                // over-length; any other error keeps only the generic text.
                if (TwitterHelper.hasMessage(e, "Status is a duplicate")) {
                    // 重複ツイート送信の場合メッセージを変更する
                    message += context.getString(R.string.tweet_sending_aleart_error_duplicate);
                } else if (TwitterHelper.hasMessage(e, "status update limit")) {
                    // 大量ツイート送信の場合メッセージを変更する
                    message += context.getString(R.string.tweet_sending_aleart_error_limit);
                } else {
                    // 文字数超過の場合メッセージを変更する
                    if (TwitterHelper.hasMessage(e, "Status is over")) {
                        message += context.getString(R.string.tweet_sending_aleart_error_text_over);
                    }
                }

                // エラーダイアログを表示する
                alertDialog = DialogFactory.newErrorDialog(
                        context, message, new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                // エラーダイアログを閉じ、投稿ダイアログを再表示する
                                alertDialog.dismiss();
                                // 送信中フラグを解除する
                                TweetSendingDialog.this.sending = false;
                                // OK registers this dialog with owner again and shows it, so the
                                // user can edit and resend the text still in the editor.
                                owner.setDialog(TweetSendingDialog.this);
                                show();
                            }
                        });
                // Cancelling the error dialog only calls owner.showProgress and does not show the
                // compose dialog again.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        owner.showProgress();
                    }
                });
                alertDialog.show();

                // 上部のタイトルバーを消す
                ((TabViewActivity) context).fadeOutTitleBar();
            }
        };

        // 送信中を示すヘッダを表示する
        this.sending = true;
        ((TabViewActivity) context).showTitleProgress(context
                .getString(R.string.tweet_sending_header));
        // 非同期で送信する。
        final UpdateStatusTask task = new UpdateStatusTask(account, callback);
        // sending has just been set to true, before the task starts and before dismiss below, so
        // the dismiss override and listener skip showProgress while the request runs; the
        // callbacks set it back to false.
        StatusUpdate[] updates = new StatusUpdate[1];
        String tweet = editText.getText().toString();
        // サフィックスを付加するかどうかを決定する
        if (shouldAppendSuffix(tweet)) {
            // The suffix rule is applied again to freshly read text, and appendSuffix may have
            // been switched off by the over-length confirmation; "hi" with suffix " #tag" posts
            // "hi #tag", while "RT @x hi" is posted unchanged.
            tweet += suffix;
        }
        StatusUpdate update = new StatusUpdate(tweet);

        // 画像添付を処理する
        if (imageFile != null) {
            // 画像を添付する
            update.setMedia(imageFile);
        }

        // 返信先を設定する
        if (inReplyTo != null) {
            long tweetId = inReplyTo.getTweetId();

            // For a retweeted element the reply points at getRtId instead of getTweetId.
            if (inReplyTo.isRT()) {
                tweetId = inReplyTo.getRtId();
            }
            update.setInReplyToStatusId(tweetId);
        }
        updates[0] = update;
        // The one-element array is handed to UpdateStatusTask, which reports through the callbacks
        // above; the event is logged and the dialog dismissed at once, without waiting for the
        // result.
        task.execute(updates);
        ActivityLifecycleHook.logEvent("SEND_TWEET");
        // 投稿ダイアログを閉じる。
        dismiss();
    }

    /**
     * 選択された画像を添付画像として設定し、添付ボタンの表示を更新する。
     * 
     * @param imageUri 画像URI
     */
    public final void setImage(final Uri imageUri) {
        DebugLog.verbose(imageUri);
        // A null URI returns without any change or message.
        if (imageUri != null) {
            // URIからファイルを取得する
            File imageOrigin = AppInfo.getFileFromUri(context, imageUri);
            File imageCompressed = null;
            if (imageOrigin != null) {
                // Compression runs only when the URI resolved to a file; otherwise imageCompressed
                // stays null and the error dialog below is shown.
                imageCompressed = ImageCompressor.compressImage(context, imageOrigin);
            }
            DebugLog.verbose(imageCompressed);
            // ファイルが取得できた場合のみ添付する
            if (imageCompressed != null && imageCompressed.length() > 0) {
                // Only a compressed file with non-zero length is attached, replacing any earlier
                // image; the button icon and the count then reflect the new attachment.
                this.imageFile = imageCompressed;
                // 画像添付を示すアイコンで差し替える
                mediaButton.setImageResource(R.drawable.twe_camerapict_ic);
                // 画像添付に応じて残り文字数計算を更新する
                updateCharacterCount();
            } else {
                // エラーダイアログを表示する
                DialogFactory.newErrorDialog(
                        context, context.getResources().getString(
                            R.string.tab_timeline_take_picture_fail), null).show();
            }
        }
    }

    /**
     * リプライ先ツイートを設定する。
     * 
     * @param reply リプライ先ツイート
     */
    public final void setInReplyTo(final TimelineElement reply) {
        // Shows the reply header views that clear hides, so a reply target set after clear becomes
        // visible again.
        this.inReplyTo = reply;
        TextView inReplyToTextView = (TextView) findViewById(R.id.tweet_sending_in_reply_to_text);
        inReplyToTextView.setVisibility(View.VISIBLE);
        findViewById(R.id.user_icon_frame_layout_inreply_to).setVisibility(View.VISIBLE);

        final ImageView userIconImageView = (ImageView) findViewById(R.id.icon_inreply_to);

        // アイコンを設定する
        if (reply != null) {
            final String imageUrl;
            // For an RT element the icon and the name both come from getRtUser, and from getSender
            // otherwise, in line with the RT id choice in send.
            if (reply.isRT()) {
                imageUrl = reply.getRtUser().getProfileImageURL().toString();
            } else {
                imageUrl = reply.getSender().getProfileImageURL().toString();
            }
            userIconImageView.setTag(imageUrl);
            // Icon loading follows the same cache-then-download pattern as the account icon in the
            // constructor, with the URL stored as the view's tag.
            Bitmap bitmap = ImageCache.getImageCache(context, imageUrl);
            if (bitmap != null) {
                userIconImageView.setImageBitmap(bitmap);
            } else {
                // キャッシュイメージがない場合はダウンロードする
                userIconImageView.setImageResource(R.drawable.noimage);
                try {
                    // ロードが終わった後でコールバックさせる
                    ImageLoadCallback callback = new ImageLoadCallback() {
                        @Override
                        public void onImageLoaded() {
                            Bitmap cachedBitmap = ImageCache.getImageCache(context, imageUrl);
                            if (cachedBitmap != null) {
                                userIconImageView.setImageBitmap(cachedBitmap);
                            }
                        }
                    };
                    ImageDownloadManager.enqueueSource(context, callback, imageUrl);
                } catch (Exception e) {
                    userIconImageView.setImageResource(R.drawable.error_icon);
                }
            }
        }

        // screen name を設定する。
        String um = reply.getSender().getScreenName();
        if (reply.isRT()) {
            um = reply.getRtUser().getScreenName();
        }
        // The screen name is filled into the format string as its argument.
        inReplyToTextView.setText(context.getString(
                R.string.tweet_sending_to_user, um));
    }

    /**
     * サフィックスを付加すべきかどうかを決定する。
     * 
     * @param tweet 編集済みテキスト
     * @return サフィックスを付加すべき場合はtrue
     */
    private boolean shouldAppendSuffix(final String tweet) {
        // The suffix is left off when disabled or when "QT @" or "RT @" appears anywhere in the
        // text; "nice QT @a: hi" therefore gets no suffix.
        return (appendSuffix && tweet.indexOf("QT @") < 0 && tweet.indexOf("RT @") < 0);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // フィールドのゲッター
    // ///////////////////////////////////////////////////////////////////////////

    public final String getText() {
        // Returns the current editor text without the suffix.
        return editText.getText().toString();
    }

    public final TimelineElement getInReplyToElement() {
        return inReplyTo;
    }

    public final TweetType getMode() {
        return mode;
    }

    public final UriCallback getImageListener() {
        return imageListener;
    }

    @Override
    public final void dismiss() {
        // The owner scrolls to the bottom first; showProgress runs only while nothing is sending,
        // and the dismiss listener set in the constructor checks the same flag again when
        // super.dismiss fires it.
        owner.scrollToBottom();
        if (!sending) {
            // 送信中でない場合
            owner.showProgress();
        }
        super.dismiss();
    }
}
