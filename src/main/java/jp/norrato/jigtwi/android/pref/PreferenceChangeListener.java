package jp.norrato.jigtwi.android.pref;

/**
 * Receives the value chosen in a PreferenceDialog: a LabelledOption for CHOICE, a Boolean for
 * BOOLEAN, an Integer for INTEGER and a String for TEXT.
 */
public interface PreferenceChangeListener {
	void onPreferenceChanged(PreferenceItem item, Object param);
}
