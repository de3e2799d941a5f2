package jp.norrato.jigtwi.android.view;

/**
 * Clickable link area
 */
public final class ClickRange {

    int left;
    int top;
    int right;
    int bottom;
    
    final LinkClickableTextView view;

    /**
     * Constructor
     * @param view The owner view
     * @param left Left X
     * @param top Top Y
     * @param right Right X
     * @param bottom Bottom Y
     */
    public ClickRange(LinkClickableTextView view, int left, int top, int right, int bottom) {
        this.view = view;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Only the four edges are compared. The owning view is ignored, so equal coordinates in
     * different views count as equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if ((obj == null) || (! (obj instanceof ClickRange))) {
            return false;
        }

        final ClickRange r = (ClickRange) obj;
        return ((left == r.left) && (top == r.top) && (right == r.right) && (bottom == r.bottom));
    }
    
    @Override
    public final String toString() {
        // Prints the edges in order, e.g. "0, 10, 50, 30".
        String str = left + ", " + top + ", " + right + ", " + bottom;
        return str;
    }
}
