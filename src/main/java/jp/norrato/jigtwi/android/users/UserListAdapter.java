/*
 * Draws each row of the users tab: the bold "@" screen name, the display name, a lock icon for
 * protected accounts, and the profile icon taken from the shared ImageCache. An icon that is not
 * cached yet is queued through ImageDownloadManager, and a placeholder shows meanwhile. UsersTab's
 * once-a-second notifyDataSetChanged redraws the rows, which picks up icons after they are cached.
 */
package jp.norrato.jigtwi.android.users;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.coloring.ColoringCache;
import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.dl_img.ImageDownloadManager;
import jp.norrato.jigtwi.android.dl_img.ImageSize;
import jp.norrato.jigtwi.android.dl_img.ImageState;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.util.SpanUtil;

import twitter4j.User;

/**
 * ユーザー一覧のListViewのアダプター
 */
public final class UserListAdapter extends ArrayAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Passed on with each icon download request.
	 */
	private boolean loadImages;

	public UserListAdapter(Context context, boolean loadImages) {
		super(context, 0, new ArrayList());
		this.context = context;
		this.loadImages = loadImages;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// New views are inflated without a parent. Reused views get every field set again
			// below, because a recycled row can still hold another user's data.
			view = inflater.inflate(R.layout.tab_users_item, null);
		}
		AppPreferences.applyTextSize(context, view);
		User user = (User) getItem(position);
		((TextView) view.findViewById(R.id.tab_users_item_screen_name_text))
				.setText(SpanUtil.bold("@" + user.getScreenName()));
		((TextView) view.findViewById(R.id.tab_users_item_name_text))
				.setText(user.getName());
		// Only the final position gets the bottom-edge background.
		if (position < getCount() - 1) {
			view.setBackgroundResource(R.drawable.simple_list_middle);
		} else {
			view.setBackgroundResource(R.drawable.simple_list_bottom);
		}
		view.setPadding(0, 0, 0, 0);
		ImageView lockedIconImageView = (ImageView) view
				.findViewById(R.id.tab_users_item_locked_icon);
		if (user.isProtected()) {
			lockedIconImageView.setVisibility(View.VISIBLE);
		} else {
			lockedIconImageView.setVisibility(View.GONE);
		}
		ImageView imageView = (ImageView) view
				.findViewById(R.id.icon);
		String url = user.getProfileImageURL();
		if (url != null) {
	        String iconKey = url.toString();
	        // The URL string serves both as the cache key and as the view's tag.
	        imageView.setTag(iconKey);
			ImageState state = ImageCache.getImageState(iconKey);
			if (state == ImageState.CACHED) {
				Bitmap bitmap = ImageCache.getImageCache(context, iconKey,
						ImageSize.ICON, false);
				// A state of CACHED can still yield no bitmap, and the placeholder is shown then.
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageResource(R.drawable.noimage);
				}
			} else if (state == ImageState.NONE) {
				try {
					ImageDownloadManager.enqueueUrl(context, iconKey, loadImages);
					imageView.setImageResource(R.drawable.noimage);
				} catch (RejectedExecutionException e) {
					ImageCache.putImageState(iconKey, ImageState.NONE);
					imageView.setImageResource(R.drawable.noimage);
				} catch (Exception e) {
					imageView.setImageResource(R.drawable.error_icon);
				}
			} else if (state == ImageState.LOADING) {
				imageView.setImageResource(R.drawable.noimage);
			} else if (state == ImageState.FAIL) {
				imageView.setImageResource(R.drawable.error_icon);
			}
		}
		// Backgrounds are set again from theme attributes, replacing the drawables chosen above;
		// the attribute numbers go straight to ColoringCache.
		if (position < getCount() - 1) {
			view.setBackgroundResource(ColoringCache.getAttrResourceId(context, 62));
		} else {
			view.setBackgroundResource(ColoringCache.getAttrResourceId(context, 57));
		}
		return view;
	}
}
