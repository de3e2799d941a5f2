/*
 * Callback that the unmute dialog fires after a confirmed unmute finishes its steps.
 */
package jp.norrato.jigtwi.android.mute;

interface ActionListener {

    void onActionDone();
}
