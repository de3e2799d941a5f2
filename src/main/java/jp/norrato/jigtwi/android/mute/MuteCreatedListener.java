/*
 * Receives the keyword MuteEntry that KeywordMuteDialog built once its input passed validation.
 */
package jp.norrato.jigtwi.android.mute;

public interface MuteCreatedListener {

    void onMuteCreated(MuteEntry entry);
}
