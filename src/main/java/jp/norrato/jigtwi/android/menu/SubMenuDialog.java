/*
 * Shows a list of menu items in a transparent dialog placed next to an anchor view, with a pointer
 * arrow aimed at it. The constructor first sets the content width from the widest item row and the
 * title through measureContent. It then fills the list through SubMenuAdapter and finally sets
 * window gravity, vertical offset and pointer padding from the anchor's screen position. Tab mode
 * centres the menu vertically on the anchor with no pointers. Otherwise the menu opens below or
 * above the anchor, depending on which half of the screen its centre lies in. A static flag,
 * shared by all instances, records that a dialog of this kind exists.
 */
package jp.norrato.jigtwi.android.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.LinkClickableTextView;

public final class SubMenuDialog extends Dialog {
	/**
	 * Shared by every instance: set true at the end of the constructor rather than in show, and
	 * cleared by dismiss and clearShown.
	 */
	private static boolean shown;

	private Context context;

	private List items;

	/**
	 * Pixel width set by measureContent; horizontal placement uses it to find where a centred
	 * frame's edges fall.
	 */
	private int contentWidth = 0;
	
	private ImageView upPointer;
	
	private ImageView downPointer;
	
	private LinearLayout mainLayout;
	
	private LinearLayout mainWrapper;

	private boolean tabMode;
	
	private TextView titleView;
	private ImageButton closeButton;
	
	ListView listView;

	/**
	 * When true, the item click listener is attached after a 500 ms delay instead of at once.
	 */
	private boolean postListenerDelayed = false;
	/**
	 * 基準のViewの位置に合わせてサブメニューを表示する
	 */
	public SubMenuDialog(Context context, String title, List aList, AdapterView.OnItemClickListener listener, View anchor, boolean tabMode) {
		super(context, R.style.transparent_dialog);
		// The window feature must be requested before setContentView; requesting it afterwards
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.context = context;
		this.tabMode = tabMode;
		setContentView(R.layout.dialog_submenu);

		items = aList;
		// This must come after setContentView and the items assignment, because measureContent
		// looks up the main layout and iterates the items.
		measureContent(title);

		setCanceledOnTouchOutside(true);

		// タイトルをセット
		upPointer = (ImageView)findViewById(R.id.sub_menu_up_pointer);
		mainLayout = (LinearLayout)findViewById(R.id.sub_menu_main_layout);
		mainWrapper = (LinearLayout)findViewById(R.id.sub_menu_main_wrapper_layout);
		titleView = (TextView) findViewById(R.id.submenu_title_view);
		titleView.setText(title);

		closeButton = (ImageButton)findViewById(R.id.dialog_submenu_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		listView = (ListView) findViewById(R.id.submenu_submenu_list_view);

		SubMenuAdapter adapter = new SubMenuAdapter(context, items);
		listView.setAdapter(adapter);

		if (postListenerDelayed) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.setOnItemClickListener(listener);
				}
			}, 500);
		} else {
			listView.setOnItemClickListener(listener);
		}
		
		downPointer = (ImageView)findViewById(R.id.sub_menu_down_pointer);
		if (tabMode) {
			downPointer.setVisibility(View.GONE);
			upPointer.setVisibility(View.GONE);
			
			// Placement needs the hosting TabViewActivity; with a null anchor or any other context
			// the window keeps its default position.
			if (anchor != null && context instanceof TabViewActivity) {
				TabViewActivity tabViewActivity = (TabViewActivity) context;
				View decor = tabViewActivity.getWindow().getDecorView();
				int tabViewHeight = tabViewActivity.findViewById(R.id.tabview).getHeight();
				int offsetY = 0;

				Rect rectangle= new Rect();
				decor.getWindowVisibleDisplayFrame(rectangle);
				// The top of the visible display frame; subtracting it from a screen Y gives a Y
				// measured from that frame.
				offsetY = rectangle.top;

				int[] anchorLocation = new int[2];
				int[] tabViewLocation = new int[2];
				anchor.getLocationOnScreen(anchorLocation);
				tabViewActivity.findViewById(R.id.tabview).getLocationOnScreen(tabViewLocation);
				int aY = anchorLocation[1] - offsetY;
				int aH = anchor.getHeight();
				int aCenterY = aY + aH / 2;

				Window win = getWindow();
				WindowManager.LayoutParams layoutParams = win.getAttributes();
				layoutParams.gravity = Gravity.TOP;  //左上座標を指定する

				Resources r = context.getResources();
				
				// タイトル部の高さ
				int titleHeight = r.getDimensionPixelSize(R.dimen.title_view_height);
				int submenuItemHeight = r.getDimensionPixelSize(R.dimen.submenu_item_view_height);
				// タイトル部と項目を合わせた高さ
				int contentHeight = titleHeight + submenuItemHeight * items.size();
				
				// Centres the block on the anchor. For example, an anchor centre of 400, a title
				// of 48 and three items of 40 give a height of 168, so y = 400 - 84 = 316.
				layoutParams.y =  aCenterY - contentHeight / 2;
				// If the anchor's bottom goes past the tab view's height, the menu is lifted so
				// that its bottom sits one item height above the tab view's bottom edge.
				if (aY + aH > tabViewHeight) {
					layoutParams.y = tabViewHeight - (titleHeight + submenuItemHeight * (items.size() + 1));
				}
				win.setAttributes(layoutParams);
			}
		} else {
			// With no anchor there is nothing to point at, so both pointers are hidden and the
			// default placement stays.
			if (anchor == null) {
				downPointer.setVisibility(View.GONE);
				upPointer.setVisibility(View.GONE);
			} else {
				if (context instanceof TabViewActivity) {
					TabViewActivity tabViewActivity = (TabViewActivity)context;
					View decor = tabViewActivity.getWindow().getDecorView();
					Rect rectangle= new Rect();
					decor.getWindowVisibleDisplayFrame(rectangle);
					int offsetY = rectangle.top;
					
					int w = decor.getWidth();
					// The display height minus the frame top, so h shares its origin with the
					// anchor Y values below.
					int h = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() - offsetY;
					int centerH = h / 2;
					
					int[] anchorLocation = new int[2];
					int[] tabViewLocation = new int[2];
					anchor.getLocationOnScreen(anchorLocation);
					tabViewActivity.findViewById(R.id.tabview).getLocationOnScreen(tabViewLocation);
					
					int aX = anchorLocation[0];
					int aY = anchorLocation[1] - offsetY;
					int aW = anchor.getWidth();
					int aH = anchor.getHeight();
					// For a link inside a LinkClickableTextView, the anchor rectangle shrinks to
					// the pressed link's bounds, offset from the view's origin.
					if (anchor instanceof LinkClickableTextView) {
						LinkClickableTextView linkClickableTextView = (LinkClickableTextView)anchor;
						Rect linkRect = linkClickableTextView.getPressedRect();
						aX = aX + linkRect.left;
						aY = aY + linkRect.top;
						aW = linkRect.right - linkRect.left;
						aH = linkRect.bottom - linkRect.top;
					}
					int aCenterY = aY + aH / 2;
					
					Window win = getWindow();
					WindowManager.LayoutParams layoutParams = win.getAttributes();
					layoutParams.gravity = Gravity.TOP;  //左上座標を指定する
					
					Resources r = context.getResources();
					
					// anchor ベースで縦の上下が半分とり、より大きい方を取る
					int halfH;
					// Example: h is 1000, the anchor Y is 200 and its height 50. The centre is
					// 225, which is below 500, so the space beneath gives halfH = 1000 - 250 =
					// 750.
					if (centerH > aCenterY) {
						halfH = h - (aY + aH);
					} else {
						halfH = aY;
					}
					int titleHeight = r.getDimensionPixelSize(R.dimen.title_view_height);
					int submenuItemHeight = r.getDimensionPixelSize(R.dimen.submenu_item_view_height);
					int pointerHeight = r.getDimensionPixelSize(R.dimen.pointer_view_height);
					int contentHeight = titleHeight + submenuItemHeight * items.size() + pointerHeight;
					// If the title, items and pointer do not fit that space, the main layout's
					// height is capped to it.
					if (halfH < contentHeight) {
						ViewGroup.LayoutParams lp = mainLayout.getLayoutParams();
						lp.height = halfH;
						mainLayout.setLayoutParams(lp);
					}
					
					// ポインタの横位置
					int padLeft = 0;
					
					int pointerW = r.getDimensionPixelSize(R.dimen.pointer_view_width);

					int margin = r.getDimensionPixelSize(R.dimen.submenu_dialog_margin_horizontal);
					// anchor ベースで横の左右が半分とり、より大きい方を取る
					int halfW = w / 2;
					// The gap on each side of the content frame when it is centred horizontally; a
					// pointer aimed at an anchor near the middle is offset from this edge.
					int halfFrameW = (w - contentWidth) / 2;
					
					int aCenterX = aX + aW / 2;
					if (halfW > aCenterX) {
						// The anchor centre is too close to the left edge for a centred frame, so
						// the frame switches to left gravity. It is padded to start one pointer
						// width left of the anchor, but never nearer the screen edge than the
						// margin.
						if (aCenterX < halfFrameW + pointerW) {
							layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
							
							// TopLeft 設定
							int padl = aX - pointerW;
							
							if (padl < margin) {
								padl = margin;
							}
							mainWrapper.setPadding(padl , 0, 0, 0);
							// Lines the pointer's middle up with the anchor centre. For example,
							// with aX 30, aW 40, pointerW 20 and margin 16, padl is 10, raised to
							// 16, and padLeft = 50 - 16 - 10 = 24.
							padLeft = aCenterX - padl - pointerW / 2;
						} else {
							padLeft = aCenterX - halfFrameW - pointerW / 2;
						}
					} else {
						// The same test mirrored for the right edge, using the anchor centre's
						// distance from the right side of the screen.
						if (w - aCenterX < halfFrameW + pointerW) {
							layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
							// TopRight 設定
							int padr = w - aX - aW - pointerW;
							
							if (padr < margin) {
								padr = margin;
							}
							mainWrapper.setPadding(0, 0, padr , 0);
							// With right gravity, the frame's left edge lies at w - contentWidth -
							// padr, so the pointer offset is measured from there.
							padLeft = aCenterX - (w - contentWidth - padr) - pointerW / 2;
						} else {
							padLeft = aCenterX - halfFrameW - pointerW / 2;
						}
					}
					
					// anchor ベースで縦の上下が半分取り、より大きい方を取る。
					if (centerH > aCenterY) {
						// The anchor is in the upper half, so the menu hangs below it with only
						// the up pointer shown.
						upPointer.setVisibility(View.VISIBLE);
						upPointer.setPadding(padLeft, 0, 0, 0);
						downPointer.setVisibility(View.GONE);
						
						layoutParams.y = aY + aH;	// 塊の一番上の座標
					} else {
						upPointer.setVisibility(View.GONE);
						downPointer.setVisibility(View.VISIBLE);
						downPointer.setPadding(padLeft, 0, 0, 0);

						// When the content was capped, halfH equals aY in this branch, so y
						// becomes 0 and the block runs from the frame top down to the anchor.
						if (halfH < contentHeight) {
							layoutParams.y = aY - halfH;	// 塊の一番上の座標
						} else {
							layoutParams.y = aY - contentHeight;	// 塊の一番上の座標
						}
					}
					
					win.setAttributes(layoutParams);
				}
			}
		}
		// Marks the dialog as shown as soon as it is built, before show is called.
		shown = true;
	}
	
	public SubMenuDialog(Context context, String title, List aList, AdapterView.OnItemClickListener listener, View anchor) {
		this(context, title, aList, listener, anchor, false);
	}

	/**
	 * Sets contentWidth to the larger of the widest item row and the title row, capped to the
	 * usable screen width, and applies it to the main layout.
	 */
	private void measureContent(String title) {
		// 項目部の横幅
		Resources r = context.getResources();
		int itemTextSize = r.getDimensionPixelSize(R.dimen.submenu_item_view_text_size);
		int padLeft = r.getDimensionPixelSize(R.dimen.submenu_item_view_padding_left);
		int padRight = r.getDimensionPixelSize(R.dimen.submenu_item_view_padding_right);
		int drawPad = r.getDimensionPixelSize(R.dimen.submenu_item_view_drawable_padding);
		int frameBorder = r.getDimensionPixelSize(R.dimen.submenu_frame_border_width);

		// 項目ある文字列最大長を計算
		int itemMaxW = 0;
		int iconResId = 0;
		for (int i = 0; i < items.size(); i ++) {
			SubMenuItem item = (SubMenuItem) items.get(i);

			Paint textPaint = new Paint();
			textPaint.setTextSize(itemTextSize);
			textPaint.setAntiAlias(true);
			// Only the icon of the item with the longest label is counted; the +1 adds a pixel
			// after the int cast drops the fraction.
			if (itemMaxW < textPaint.measureText(item.getLabel())) {
				itemMaxW = (int) textPaint.measureText(item.getLabel()) + 1;
				iconResId = item.getIconRes();
			}
		}

		// アイコンの幅を足す
		int iconW = 0;
		// An icon id of zero means the item has no icon, so no width is added.
		if (iconResId != 0) {
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), iconResId);
			iconW = bmp.getWidth();
		}
		
		// 項目の横幅算出
		int itemW = itemMaxW +
		padLeft +
		padRight +
		iconW +
		drawPad +
		frameBorder * 2;
		
		// タイトルの横幅
		int titleTextSize = r.getDimensionPixelSize(R.dimen.title_view_text_size);
		
		Paint textPaint = new Paint();
		textPaint.setTextSize(titleTextSize);
		textPaint.setAntiAlias(true);
		// The title row also fits the close button image, plus its margin and padding on both
		// sides.
		int titleW = (int) textPaint.measureText(title) + 1
						+ r.getDimensionPixelSize(R.dimen.title_view_padding_left)
						+ r.getDimensionPixelSize(R.dimen.title_view_padding_right)
						+ BitmapFactory.decodeResource(context.getResources(), R.drawable.sub_title_close_ic).getWidth()
						+ r.getDimensionPixelSize(R.dimen.submenu_close_button_margin) * 2
						+ r.getDimensionPixelSize(R.dimen.submenu_close_button_padding) * 2;

		// 最大幅セット
		contentWidth = itemW;
		if (contentWidth < titleW) {
			contentWidth = titleW;
		}
		
		// 表示できる最大幅を計算
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int maxWidth = display.getWidth();
		// In landscape the display height becomes the width cap. For example, a width of 1080 with
		// 16 px margins caps the content at 1048.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			maxWidth = display.getHeight();
		}
		maxWidth = maxWidth - r.getDimensionPixelSize(R.dimen.submenu_dialog_margin_horizontal) * 2;
		
		
		// 表示できる最大幅を取る
		if (maxWidth < contentWidth) {
			contentWidth = maxWidth;
		}

		// A local lookup is used because the mainLayout field is not assigned until after this
		// method runs in the constructor.
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.sub_menu_main_layout);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(this.contentWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public final void show() {
		// A BadTokenException, raised when the window token is no longer valid, is logged instead
		// of crashing.
		try {
			super.show();
		} catch (WindowManager.BadTokenException e) {
			DebugLog.logException(e);
		}
	}

	@Override
	public final void dismiss() {
		super.dismiss();
		// The close button also ends up here, so every dismissal clears the shared flag.
		shown = false;
	}
	
	public static boolean isShown() {
		return shown;
	}

	/**
	 * Resets the flag without closing any dialog.
	 */
	public static void clearShown() {
		shown = false;
	}
}
