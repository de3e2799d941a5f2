/*
 * A marker type with no methods, carried as the payload of a SubMenuItem.
 */
package jp.norrato.jigtwi.android.menu;

public interface SubMenuPayload {
}
