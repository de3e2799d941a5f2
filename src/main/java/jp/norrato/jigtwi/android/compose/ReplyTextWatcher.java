package jp.norrato.jigtwi.android.compose;

import android.text.Editable;

import jp.norrato.jigtwi.android.view.SimpleTextWatcher;

/**
 * The Class ReplyTextWatcher.
 */
public final class ReplyTextWatcher extends SimpleTextWatcher {
	
	/** The dialog whose character count is updated. */
	private DirectMessageDialog owner;
	
    /**
     * Instantiates a new reply text watcher.
     *
     * @param owner the owner
     */
    public ReplyTextWatcher(DirectMessageDialog owner) {
        // The owner must already have messageInput and charCounter set before any text change
        // fires.
        this.owner = owner;
    }
    
    /**
     * Every edit goes through updateCharacterCount, which also stores the text as the account's DM
     * draft.
     */
    @Override
    public void afterTextChanged(Editable editable) {
    	owner.updateCharacterCount();
    }
}
