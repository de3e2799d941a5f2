/*
 * One menu entry: a label, an optional payload and subtitle, and an icon resource id. The
 * label-only constructor leaves the icon at zero, which the adapter draws as no icon; the subtitle
 * constructor always uses the list-add icon.
 */
package jp.norrato.jigtwi.android.menu;

import jp.norrato.jigtwi.android.R;

public final class SubMenuItem {

	private String label;

	private SubMenuPayload payload;
	
	private String subtitle;
	
	private int iconRes;

	public SubMenuItem(String aLabel) {
		label = aLabel;
	}

	public SubMenuItem(SubMenuPayload aPayload, String aLabel, int aIconRes) {
		payload = aPayload;
		label = aLabel;
		iconRes = aIconRes;
	}

	public SubMenuItem(SubMenuPayload aPayload, String aLabel, String aSubtitle) {
		payload = aPayload;
		label = aLabel;
		iconRes = R.drawable.sub_listadd_ic;
		subtitle = aSubtitle;
	}
	
	public final String getLabel() {
		return label;
	}

	public final SubMenuPayload getPayload() {
		return payload;
	}
	
	public final String getSubtitle() {
		return subtitle;
	}
	
	public final int getIconRes() {
		return iconRes;
	}
}
