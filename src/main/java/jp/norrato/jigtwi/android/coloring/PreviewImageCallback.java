/*
 * Receives the downloaded preview bitmap for one coloring and switches the preview screen from its
 * loading layout to either the image under a question naming the coloring, or an error line naming
 * it.
 */
package jp.norrato.jigtwi.android.coloring;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.norrato.jigtwi.android.R;

final class PreviewImageCallback implements BitmapCallback
{

	final ColoringPreviewActivity activity;
	final LinearLayout layout;
	final String name;

	PreviewImageCallback(ColoringPreviewActivity owner, LinearLayout loadingLayout, String colorName)
	{
		activity = owner;
		layout = loadingLayout;
		name = colorName;
	}

	@Override
	public final void onBitmapLoaded(Bitmap bitmap)
	{
		layout.setVisibility(View.GONE);
		// A null bitmap means no image came back. The error text view is looked up only here,
		// while the success path uses the views the activity already holds.
		if(bitmap != null)
		{
			activity.askingText.setText(activity.getString(R.string.preference_color_asking, new Object[] {
				name
			}));
			activity.askingText.setVisibility(View.VISIBLE);
			activity.previewImage.setImageBitmap(bitmap);
			activity.previewImage.setVisibility(View.VISIBLE);
		} else
		{
			TextView unable = (TextView)activity.findViewById(R.id.unable_get_image);
			unable.setText(activity.getString(R.string.unable_get_image, new Object[] {
				name
			}));
			unable.setVisibility(View.VISIBLE);
		}
	}
}
