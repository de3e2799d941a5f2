/*
 * Base class for a tab page. It keeps the page's id, type, group, position, view and a started
 * flag that onAttach and start2 set and stop clears. Subclasses supply the layout id and refresh,
 * and release does nothing unless overridden.
 */
package jp.norrato.jigtwi.android;

import android.content.Context;
import android.view.View;

public abstract class TabItem {
    long id;
    protected Context context;
    private int group;
    /**
     * Stays -1 until setPosition is called.
     */
    private int position = -1;
    private boolean started;
    public View view;
    int type;

    public abstract int getLayoutId();

    public abstract void refresh();

    public TabItem(long id, int type, Context context) {
        this.id = id;
        this.type = type;
        this.context = context;
    }

    public final long getId2() {
        return this.id;
    }

    public final int getType() {
        return this.type;
    }

    public final int getGroup() {
        return this.group;
    }

    public final void setGroup(int group) {
        this.group = group;
    }

    public final int getPosition() {
        return this.position;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final View getView() {
        return this.view;
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * Attaching counts as starting; the context argument is not used here.
     */
    public void onAttach(Context act) {
        this.started = true;
    }

    public void start2() {
        this.started = true;
    }

    public void stop() {
        this.started = false;
    }

    public void release() {
    }

    public boolean isStarted() {
        return this.started;
    }
}
