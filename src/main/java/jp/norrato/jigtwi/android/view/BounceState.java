package jp.norrato.jigtwi.android.view;

/**
 * States of BounceScrollView's top edge.
 */
final class BounceState {
	/** Plain scrolling. */
	static final int SCROLLING = 0;
	/** Moving up past the scroll limit. */
	static final int OVERSCROLL = 1;
	/** Animating back to the scroll limit. */
	static final int BOUNCING = 2;
	/** The bounce animation has ended. */
	static final int FINISHED = 3;
}
