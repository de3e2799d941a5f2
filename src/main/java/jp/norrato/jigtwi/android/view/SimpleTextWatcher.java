/*
 * Lets a listener react to one text-change phase: beforeTextChanged, onTextChanged and
 * afterTextChanged each do nothing until overridden, and being abstract, the class is never
 * registered bare.
 */
package jp.norrato.jigtwi.android.view;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher with empty bodies; subclasses override only what they need.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count,
			final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before,
			final int count) {
	}

	@Override
	public void afterTextChanged(final Editable s) {
	}
}
