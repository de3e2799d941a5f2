package jp.norrato.jigtwi.android;

/**
 * Exposes one shared null constant, voidResult, to every implementing or referring type.
 */
public interface Placeholders {
    public static final Object voidResult = null;
}
