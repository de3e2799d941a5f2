/*
 * Shows one bitmap scaled by a Matrix and shifted by offsetX/offsetY from the view centre, and
 * turns raw touch events into drags, pinch zoom, taps and double taps. Touch code changes offsets,
 * velocity and the target scale directly. Follow-up motion goes to a ScrollHandler, which re-posts
 * itself every 15 ms to ease the scale, decay velocity and pull the image back on screen. While
 * mode is non-zero, touches are swallowed and the handler slides the current image out and
 * pendingImage in. Tap results reach the MenuController after delays so that a second tap can
 * cancel a single-tap toggle.
 */
package jp.norrato.jigtwi.android.imgview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

/**
 * ページめくり画面のCanvas<br>
 * Viewの子クラスで画像の移動・ズーム・ページ切り替えを描写する
 */
public class ImageCanvas extends View {
	// ↓レイヤ

	/** 描写アイテム */
	private Paint paint = new Paint();

	// Viewとして現在のimageview状態
	/** 画像 */
	Bitmap image;
	/** 画像の座標を算出するための変形マトリクス */
	Matrix matrix = new Matrix();
	/** マトリクス値格納用 */
	float[] matrixValues = new float[9];
	/** 初回フィッティングフラグ */
	private boolean needsInitialFit = true;

	// ↓タッチ状態

	/** タッチ中か */
	private boolean touching = false;
	/** ピンチ中か */
	boolean pinching = false;
	/** ピンチイン・アウトの距離(前回分) */
	private float lastPinchDistance = 0;

	// ↓自動スクロール

	/** 画像端状態。0=中間、1=左端、2=右端、3=両方(画像が画面幅より小さい場合のみ) */
	private int edgeState = 0;
	/** 最後にメニュー切り替えを通知した時刻 */
	long lastCallbackTime = 0;

	// ↓ページ変更

	/** 状態。0=通常、1・3=現画像を送り出し中、2・4=次の画像を取り込み中 */
	int mode = 0;
	/** フリック後の次画・前画 */
	Bitmap pendingImage = null;

	// ↓各座標

	/** タッチしている座標(x) */
	private int touchX;
	/** タッチしている座標(y) */
	private int touchY;
	/** タッチしているもう一つの座標(x) */
	private int pinchX;
	/** タッチしているもう一つの座標(y) */
	private int pinchY;
	/** 画面の移動量(x) */
	float offsetX;
	/** 画面の移動量(y) */
	float offsetY;
	/** スクロール速度(x) */
	float velocityX;
	/** スクロール速度(y) */
	float velocityY;
	/** ページ切り替え時に使用するスクロール速度 */
	float scrollSpeed;
	/** アクションダウン時刻 */
	private long downTime = 0;
	/** タップした時刻 */
	private long lastTapTime = 0;
	/** ダブルタップ中か */
	boolean zooming = false;
	/** 初回のアクションダウン(画像)位置 */
	private int tapStartY;
	/** 画像ドラフト開始フラグ */
	private boolean dragStarted = false;
	/** 初回のアクションダウン時刻(ドラッグ) */
	private long dragStartTime = 0;
	/** このタッチでメニュー切り替えを予約済みか */
	private boolean menuToggleQueued = false;

	/** 実際の移動・ズーム等の描写処理 */
	private ScrollHandler scrollHandler = new ScrollHandler(this);

	/** 目標スケール値 */
	float scale;

	// ↓通知用

	/** メニュー表示非表示を通知 */
	MenuController listener;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public ImageCanvas(Context context) {
		super(context);
		initView();
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param attrs
	 */
	public ImageCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ImageCanvas(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/** 初期化 */
	private void initView() {
		// Being clickable and focusable in touch mode lets the view receive whole touch streams
		// rather than only the first down event.
		setClickable(true);
		setFocusable(true);
		setFocusableInTouchMode(true);

		paint.setColor(0xFFF2F2F2);
		paint.setStyle(Paint.Style.FILL);
	}

	@SuppressWarnings("javadoc")
	public final void setListener(MenuController listener) {
		this.listener = listener;
	}

	/**
	 * 画像をセットして画像がある前提で各状態をリセット
	 * 
	 * @param image
	 */
	@SuppressWarnings("javadoc")
	public final void setImage(Bitmap image) {
		// The previous bitmap is recycled, so callers must not draw or reuse it after passing in a
		// new one; passing null clears the image without re-fitting.
		if (this.image != null) {
			this.image.recycle();
		}
		this.image = image;
		if (this.image != null) {
			// 位置・速度はリセット、スケールも同様
			this.fitImage();
			this.invalidate();
		}
	}

	/** (現画像で)各位置をリセットして画面に収まるようにスケールをセット */
	private void fitImage() {
		// Offsets, velocity and matrix are reset first, so a new image always starts centred, even
		// when the view has no size yet.
		this.offsetY = 0;
		this.offsetX = 0;
		this.velocityY = 0;
		this.velocityX = 0;

		this.matrix.reset();
		this.scale = 1;

		// セットしておくサイズ
		int vw = this.getMeasuredWidth();
		int vh = this.getMeasuredHeight();

		// Before the first measure pass the size is 0, so only an identity matrix is left; onDraw
		// sees the identity matrix and fits again.
		if (this.image == null || vw <= 0 || vh <= 0) {
			return;
		}
		int iw = this.image.getWidth();
		int ih = this.image.getHeight();
		// These are image/view ratios, the inverse of computeFitScale; e.g. a 2000x1000 image in a
		// 1000x1000 view gives 2 and 1, the larger 2 is picked and the matrix scale becomes 0.5.
		float sw = (float) iw / vw;
		float sh = (float) ih / vh;
		float scale = 1;
		if (sw > sh) {
			scale = sw;
		} else {
			scale = sh;
		}
		// はみ出す時は小さい方の比率を使う
		if ((int) (iw / scale) > vw || (int) (ih / scale) > vh) {
			if (sw < sh) {
				scale = sw;
			} else {
				scale = sh;
			}
		}
		if (scale > 0) {
			this.setScale(1 / scale);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// リサイズ時にも呼ばれるのでここでも再計算
		this.fitImage();
		this.invalidate();
	}

	/**
	 * (現在の画像にて)画面にぴったり合うサイズの倍率
	 * 
	 * @return
	 */
	private float computeFitScale() {
		if (this.image == null) {
			return 1;
		}
		int vw = this.getWidth();
		int vh = this.getHeight();
		int iw = this.image.getWidth();
		int ih = this.image.getHeight();
		// The smaller view/image ratio keeps the whole image visible; e.g. a 1080x1920 view and a
		// 2000x1000 image give 0.54 and 1.92, so 0.54 is returned. Tap and drag code compares the
		// matrix scale to this with ==, so only a scale landed on exactly counts as fitted.
		float sw = (float) vw / iw;
		float sh = (float) vh / ih;
		if (sw < sh) {
			return sw;
		}
		return sh;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Viewサイズ
		int vw = this.getWidth();
		int vh = this.getHeight();

		if (this.image == null) {
			return;
		}
		int iw = this.image.getWidth();
		int ih = this.image.getHeight();
		// An identity matrix means nothing has scaled the image yet (fitImage ran before the view
		// had a size), so the fit is redone here.
		if (this.needsInitialFit || this.matrix.isIdentity()) {
			// スケーリングしていない時、再度サイズ合わせ
			this.setScale(this.computeFitScale());
			this.needsInitialFit = false;
		}
		float scale = this.getScale();
		// レンダリング開始地点を計測(この座標に画像を表示すれば画面にぴったり収まる)
		float left = vw / 2 - this.offsetX - (int) (iw * scale) / 2;
		float top = vh / 2 - this.offsetY - (int) (ih * scale) / 2;
		// 背景インク
		canvas.drawARGB(0x00, 0x00, 0x00, 0xFF);
		// レンダリング位置とマトリクスをセットして描写
		canvas.translate(left, top);
		// The matrix carries only the scale; the position is applied as a canvas translation and
		// undone afterwards.
		canvas.drawBitmap(this.image, this.matrix, null);
		canvas.translate(-left, -top);
	}

	// ズーム終了
	final void settleZoom() {
		// Every branch that acts animates to the fit scale; the only case left still is an image
		// no larger than the view already shown at exactly scale 1.
		if (this.image == null) {
			return;
		}
		int vw = this.getWidth();
		int vh = this.getHeight();
		int iw = this.image.getWidth();
		int ih = this.image.getHeight();
		float scale = this.getScale();
		int nw = (int) (iw * scale);
		int nh = (int) (ih * scale);
		// 画面サイズにフィットさせる倍率
		float newScale = this.computeFitScale();
		if (iw <= vw && ih <= vh) {
			if (scale < 1) {
				// 小さく表示されている画像を大きくする
				this.animateToScale(newScale);
			} else if (scale > 1) {
				// 少し大きくなってる画像を戻す
				this.animateToScale(newScale);
			}
		} else {
			// 拡大・縮小が起こるかどうか
			boolean resizing = false;
			if (nw < vw && nh < vh) {
				// 画面より小さく表示されている
				if ((newScale - scale) * (newScale - scale) > 0.01) {
					resizing = true;
				}
			} else {
				// 画面からはみ出している
				resizing = true;
			}
			if (resizing) {
				// 何か動きがある場合
				this.animateToScale(newScale);
			} else {
				// 何も動きがない場合
				if (scale > 1) {
					// 大きな画像だけど小さく表示されている場合
					this.animateToScale(newScale);
				} else if (scale < 1) {
					// 小さな画像で小さく表示されている場合
					this.animateToScale(newScale);
				} else {
					this.animateToScale(newScale);
				}

			}
		}
	}

	/**
	 * ピンチイン・アウトしている2点間距離を計算
	 * 2点取れない場合は前回の座標から
	 * 
	 * @param event
	 * @return
	 */
	private float pinchDistance(MotionEvent event) {
		// With fewer than two pointers, the distance comes from the last stored touch and pinch
		// points.
		if (event.getPointerCount() >= 2) {
			this.touchX = (int) event.getX(0);
			this.touchY = (int) event.getY(0);
			this.pinchX = (int) event.getX(1);
			this.pinchY = (int) event.getY(1);
		}
		int x = this.touchX - this.pinchX;
		int y = this.touchY - this.pinchY;
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * 右切れ・左切れのチェック
	 * 
	 * @return 0: 中間, 1: 左端, 2: 右端, 3: 画像が画面幅以下
	 */
	private int getEdgeFlags() {
		// Returns 3 when the scaled width fits on screen; bits 1 and 2 are then both set, so the
		// drag damping in onTouchEvent applies in both directions.
		if (this.image == null) {
			return 0;
		}
		int vw = this.getWidth();
		// Windowサイズ
		int vh = this.getHeight();
		// とりまサイズ置いとく
		int sw = this.image.getWidth();
		// ズーム後サイズ
		int zw = (int) (this.getScale() * sw);
		// 動いた量とる
		this.matrix.getValues(this.matrixValues);
		// 画面サイズより大きくない場合は
		if (zw <= vw) {
			return 3;
		}
		// 画面幅の半分
		int sx = vw / 2 - 0;
		// 移動後の画像の左端
		int ex = -(int) this.offsetX - zw / 2;
		// 同様に。右端
		int ey = -(int) this.offsetX + zw / 2;
		if (ex >= -sx) {
			return 1;
		}
		if (ey <= sx) {
			return 2;
		}
		return 0;
	}

	/** 現在のマトリクスのスケール値 */
	final float getScale() {
		// Index 0 is the x scale. The matrix is only set by uniform setScale calls, so it also
		// equals the y scale.
		this.matrix.getValues(this.matrixValues);
		return this.matrixValues[0];
	}

	/**
	 * (ズーム後サイズが)現在サイズになるようにスケールをセット
	 * 
	 * @param scale
	 */
	private void setScale(float scale) {
		// Writing the target too means easeScale in the ScrollHandler finds nothing left to
		// animate.
		this.matrix.setScale(scale, scale);
		this.scale = scale;
	}

	/**
	 * スケールをセットしてScrollHandlerで実際に動かす
	 * 
	 * @param scale
	 */
	final void animateToScale(float scale) {
		// Only the target changes here; the handler then moves the matrix toward it over repeated
		// 15 ms messages.
		this.scale = scale;
		this.scrollHandler.sendEmptyMessage(0);
	}

	@SuppressWarnings("javadoc")
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (this.image == null) {
			return;
		}
		int vw = w;
		int vh = h;
		int iw = this.image.getWidth();
		int ih = this.image.getHeight();
		// The smaller view/image ratio is the same fit as computeFitScale, but it uses the new
		// width and height passed in.
		final float sw = (float) vw / iw;
		final float sh = (float) vh / ih;
		float scale = 1;
		if (sw < sh) {
			scale = sw;
		} else {
			scale = sh;
		}
		// 少し遅らせてフィットさせる
		final float fitScale = scale;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ImageCanvas.this.animateToScale(fitScale);
			}
		}, 10);
	}

	@SuppressWarnings("javadoc")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {

			int x = (int) event.getX();
			int y = (int) event.getY();
			int action = event.getAction();

			// ページ切り替え中は何もしない
			if (this.mode != 0) {
				return true;
			}

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// 押した時刻を記録
				this.downTime = System.currentTimeMillis();
				// タッチXY値をセットし移動中止
				this.touchX = x;
				this.touchY = y;
				// Dropping queued message 0 stops any running fling, settle or zoom animation so
				// the finger takes over.
				this.scrollHandler.removeMessages(0);
				this.touching = true;
				this.pinching = false;
				// 左右端に到達しているかどうか
				this.edgeState = this.getEdgeFlags();
				this.dragStarted = false;
				this.menuToggleQueued = false;
				break;

			case MotionEvent.ACTION_MOVE:
				if (this.pinching) {
					// ピンチアウト・インの時
					this.dragStarted = false;
					// 前回チェック時からのピンチ間距離チェック
					int dd = 50;
					float distance = pinchDistance(event);
					float delta = distance - this.lastPinchDistance;
					// The scale only changes once the distance has moved by at least √50 ≈ 7.1 px,
					// and never before a non-zero baseline exists.
					if (delta * delta >= dd && this.lastPinchDistance > 0) {
						float s = this.getScale();
						// E.g. from 200 px to 220 px the ratio is 1.1, so a 0.54 scale becomes
						// 0.594.
						float scale = distance / this.lastPinchDistance;
						this.lastPinchDistance = distance;
						this.setScale(s * scale);
						// ズーム後のoffsetも倍率に合わせる
						this.offsetX *= scale;
						// Scaling offsets by the same ratio keeps the same image point at the view
						// centre, since offsets are measured in scaled pixels from the centre.
						this.offsetY *= scale;
						this.invalidate();
					}
				} else {
					// 通常のドラッグ
					float dx = x - this.touchX;
					float dy = y - this.touchY;
					int flags = this.getEdgeFlags();
					// 上下端に到達しているかどうか
					int verticalEdgeState = 0;
					int sh;
					int vh;
					int zh;
					int sy;
					int ey;
					// Vertical counterpart of getEdgeFlags: 3 when the scaled height fits, 1 when
					// the top edge is on screen, 2 when the bottom edge is.
					if (this.image != null) {
						this.getWidth();
						vh = this.getHeight();
						sh = this.image.getHeight();
						zh = (int) (this.getScale() * sh);
						this.matrix.getValues(this.matrixValues);
						// 画像より画面が大きかったら
						if (zh <= vh) {
							verticalEdgeState = 3;
						} else {
							// 画面高さの半分
							sy = vh / 2 - 0;
							// 移動後の画像の上端
							int sx = -(int) this.offsetY - zh / 2;
							// 同様に。下端
							ey = -(int) this.offsetY + zh / 2;
							if (sx >= -sy) {
								verticalEdgeState = 1;
							} else if (ey <= sy) {
								verticalEdgeState = 2;
							}
						}
					}
					// 一定量以上移動するとタップではなくドラッグになる
					if (dx * dx + dy * dy >= 50.0f) {
						// Movement counts as a drag once dx²+dy² ≥ 50, about 7.1 px.
						float scale = this.getScale();
						float fitScale = this.computeFitScale();
						if (!this.dragStarted && scale == fitScale) {
							// 画像にフィットしている場合のドラッグのみ取得
							this.dragStarted = true;
							this.tapStartY = this.touchY;
							this.dragStartTime = System.currentTimeMillis();
						}
						// A zero downTime makes the release look far older than 250 ms, so a drag
						// is never treated as a tap.
						this.downTime = 0;
						// Against a reached edge, only a third of the finger movement is applied;
						// e.g. dx 30 moves the image 10 px.
						if (dx > 0 && (flags & 1) > 0 || dx < 0 && (flags & 2) > 0) {
							// 左右端に到達している場合は1/3だけ移動
							dx = dx / 3;
						}
						if (dy > 0 && (verticalEdgeState & 1) > 0 || dy < 0 && (verticalEdgeState & 2) > 0) {
							dy = dy / 3;
						}
						this.offsetX -= dx;
						this.offsetY -= dy;
						this.invalidate();
						// 次と比較値
						this.touchX = x;
						this.touchY = y;
						// Velocity is a running average of the last step and the previous
						// velocity; e.g. step 20 after velocity 10 gives 15.
						this.velocityX = (dx + this.velocityX) / 2;
						this.velocityY = (dy + this.velocityY) / 2;
					} else {
						// 移動量が小さい時はなにもしない、スピード0だけセット
						this.velocityX = 0;
						this.velocityY = 0;
						// 画面にフィットしていればメニュー切り替えを予約
						if (!this.menuToggleQueued && this.getScale() == this.computeFitScale()) {
							this.menuToggleQueued = true;
							// Only the first small move of a touch posts a toggle; a later double
							// tap (zooming) or a pinch cancels it, and the 800 ms gate lets only one
							// through.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									// ダブルタップされてないかチェック
									if (!ImageCanvas.this.zooming) {
										ImageCanvas.this.zooming = false;
										// 0.8秒以内にメニュー切り替えがなくピンチ中でなければ
										if (System.currentTimeMillis() - ImageCanvas.this.lastCallbackTime > 800 && !ImageCanvas.this.pinching) {
											// 現在時間セットし、メニュー表示切り替えOK
											ImageCanvas.this.lastCallbackTime = System.currentTimeMillis();
											ImageCanvas.this.listener.toggleMenu();
										}
									}
								}
							}, 510);
						}
					}
				}
				this.touching = true;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// タッチ離した場合
				if (System.currentTimeMillis() - this.downTime <= 250) {
					// タップ
					if (System.currentTimeMillis() - this.lastTapTime > 500) {
						// 前回のタップから時間が経っているのでダブルタップ扱いしない
						this.lastTapTime = 0;
						// More than 500 ms after the last tap, the stored tap time and zoom flag
						// are cleared, so this release starts a new tap sequence.
						this.zooming = false;
					}
					if (this.lastTapTime == 0) {
						// 1回目のタップ
						float scale = this.getScale();
						// When not at fit, the tap shows the menu, settles the zoom and returns
						// before the handler restart below.
						if (this.computeFitScale() != scale) {
							// フィットしていない場合はメニューを出してフィットに戻す
							this.listener.showMenu();
							this.settleZoom();
							return true;
						}
						// タップ時刻セット
						this.lastTapTime = System.currentTimeMillis();
						// メッセージキューにポストする
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// ダブルタップされてないかチェック
								if (!ImageCanvas.this.zooming) {
									ImageCanvas.this.zooming = false;
									// The 510 ms delay outlasts the 500 ms double-tap window, so a
									// second tap sets zooming first and this toggle is skipped.
									// The 800 ms gate also drops it if another toggle fired
									// recently.
									if (System.currentTimeMillis() - ImageCanvas.this.lastCallbackTime > 800) {
										if (!ImageCanvas.this.pinching) {
											ImageCanvas.this.lastCallbackTime = System.currentTimeMillis();
											ImageCanvas.this.listener.toggleMenu();
										}
										ImageCanvas.this.settleZoom();
									}
								}
							}
						}, 510);
					} else {
						if (System.currentTimeMillis() - this.lastTapTime < 500) {
							// ダブルタップと判定
							this.zooming = true;
							float scale = this.getScale();
							float fitScale = this.computeFitScale();
							// At fit, a double tap doubles the scale (e.g. 0.54 to 1.08); at any
							// other scale it returns to fit and toggles the menu.
							if (scale == fitScale) {
								// 画面ぴったりなら2倍に変更
								this.animateToScale(fitScale * 2);
								// 少し遅らせてメニューを隠す
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										ImageCanvas.this.listener.hideMenu();
									}
								}, 50);
							} else {
								// 画面ぴったりじゃない場合：画面ぴったりに
								this.animateToScale(fitScale);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										ImageCanvas.this.lastCallbackTime = System.currentTimeMillis();
										ImageCanvas.this.listener.toggleMenu();
									}
								}, 50);
							}
						}
						// Clearing here makes the tap after a double tap count as a fresh first
						// tap.
						this.lastTapTime = 0;
					}
				} else {
					// 遅いタップ
					this.lastTapTime = 0;
				}
				// Restarting the handler 15 ms after release begins velocity decay, bounds
				// correction and any pending zoom ease.
				this.scrollHandler.removeMessages(0);
				this.scrollHandler.sendEmptyMessageDelayed(0, 15);
				this.touching = false;
				this.dragStarted = false;
				break;

			case MotionEvent.ACTION_POINTER_2_DOWN:
				// セカンドポインタた場合
				this.pinching = true;
				// If the event carries two pointers, pinchDistance replaces these values with both
				// pointers' coordinates.
				this.pinchX = x;
				this.pinchY = y;
				// This baseline lets the first pinch move compute a ratio.
				this.lastPinchDistance = this.pinchDistance(event);
				this.listener.hideMenu();
				this.dragStarted = false;
				break;

			case MotionEvent.ACTION_POINTER_2_UP:
				this.dragStarted = false;
			}
			return true;

		} catch (Throwable e) {
			// Any throwable makes the event be reported as not handled.
			return false;
		}
	}

}
