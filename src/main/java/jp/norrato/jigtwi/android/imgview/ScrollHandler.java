/*
 * Runs the animation loop for ImageCanvas by sending message 0 to itself at 15 ms intervals while
 * something is still moving. In mode 0 each tick pulls stray edges back, decays velocity and eases
 * the matrix toward the target scale. In modes 1 and 3 it slides the current image off screen,
 * swaps in pendingImage and moves to mode 2 or 4. There it brings the new image to offset 0 and
 * returns to mode 0.
 */
package jp.norrato.jigtwi.android.imgview;

import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;

/**
 * 移動等の描写を処理するHandler。<br>
 * このHandlerはDelayをかけて自分に向けてMessageを投げる<br>
 * onTouchEventにて完結する処理ではなく、タイマーを使って時間をかけて移動する処理<br>
 * 画像が画面内に収まってるかどうか、スピードがあるか、スケールが目標値になってるかを調べる
 */
final class ScrollHandler extends Handler {
	// ↓基本参照項目

	/** 描写クラス */
	final ImageCanvas canvas;

	/**
	 * onTouchEventからきてページ切り替え以外のタッチ離した時に画像(移動)を調整する
	 * 上下左右それぞれ画像が画面より小さい時は画面の中央に来るように調整
	 * 上下左右それぞれ画像が画面より大きい場合は画像端が画面内に入り込んでいたら調整
	 * 
	 * @return
	 */
	private boolean moveIntoBounds() {
		// 画像サイズ
		if (this.canvas.image == null) {
			// Without an image there is nothing to correct, so this reports no motion.
			return false;
		}
		int vw = this.canvas.getWidth();
		int vh = this.canvas.getHeight();
		int iw = this.canvas.image.getWidth();
		int ih = this.canvas.image.getHeight();
		// 現ズーム値
		float scale = this.canvas.getScale();
		int nw = (int) (iw * scale);
		int nh = (int) (ih * scale);
		this.canvas.matrix.getValues(this.canvas.matrixValues);
		// 寄せるべき残りの移動量
		float settleX;
		float settleY;
		if (nw <= vw) {
			// 画像が画面より小さい場合は画面の中央に来るようにする
			settleX = -this.canvas.offsetX;
		} else {
			// 画面幅の半分と、移動後の画像の左端・右端
			int sx = vw / 2 - 0;
			// E.g. vw 1000, scaled width 2000, offsetX -600: sx 500, left edge -400 > -500, so
			// settleX is 100 and the image is pushed back until its left edge meets the screen
			// edge.
			int tx = -(int) this.canvas.offsetX - nw / 2;
			int ex = -(int) this.canvas.offsetX + nw / 2;
			// 画像端が画面の内側に入っていたら、画面の端に画像の端を合わせる
			if (tx > -sx) {
				settleX = tx + sx;
			} else if (ex < sx) {
				settleX = -(sx - ex);
			} else {
				settleX = 0;
			}
		}
		if (nh <= vh) {
			// 画像が画面より小さい場合は画面の中央に来るようにする
			settleY = -this.canvas.offsetY;
		} else {
			// 画面高さの半分と、移動後の画像の上端・下端
			int sy = vh / 2 - 0;
			int ty = -(int) this.canvas.offsetY - nh / 2;
			int ey = -(int) this.canvas.offsetY + nh / 2;
			// 画像端が画面の内側に入っていたら、画面の端に画像の端を合わせる
			if (ty > -sy) {
				settleY = ty + sy;
			} else if (ey < sy) {
				settleY = -(sy - ey);
			} else {
				settleY = 0;
			}
		}
		if (settleX != 0 || settleY != 0) {
			float dx;
			float dy;
			// 残りが小さければそのまま、大きければ少しずつ動かす
			if (settleX * settleX < 3) {
				dx = settleX;
			} else {
				dx = settleX * 0.2f;
			}
			if (settleY * settleY < 3) {
				dy = settleY;
			} else {
				dy = settleY * 0.2f;
			}
			this.canvas.offsetX += dx;
			this.canvas.offsetY += dy;
			this.canvas.invalidate();
			return true;
		}
		return false;
	}

	/**
	 * スピードを落としながら自動スクロール<br>
	 * 前回の移動量が小さくなると0にして次回判定で停止させる<br>
	 * velXかYのどちらかが0の時は何も処理しない
	 * 
	 * @return
	 */
	private boolean decayVelocity(boolean isStationary) {
		if (this.canvas.velocityX != 0 && this.canvas.velocityY != 0) {
			this.canvas.offsetX -= this.canvas.velocityX;
			this.canvas.offsetY -= this.canvas.velocityY;
			this.canvas.invalidate();
			// 移動距離
			float speed = FloatMath.sqrt(this.canvas.velocityX * this.canvas.velocityX + this.canvas.velocityY * this.canvas.velocityY);
			// 角度
			float angle = (float) Math.atan2(this.canvas.velocityY, this.canvas.velocityX);
			// When moveIntoBounds is still correcting, speed drops to 40% per tick so the fling
			// does not fight the correction.
			if (isStationary) {
				// 位置補正中は速く減衰
				speed *= 0.4f;
			} else {
				// 通常、スピード減衰
				speed *= 0.9f;
			}
			// Speeds under √3 px per tick are zeroed, so the next tick finds zero velocity and
			// stops.
			if (speed * speed < 3) {
				speed = 0;
			}
			// 角度から位置を計算して次回チェック
			this.canvas.velocityX = FloatMath.cos(angle) * speed;
			this.canvas.velocityY = FloatMath.sin(angle) * speed;
			return true;
		}
		return false;
	}

	/**
	 * 目標スケールまでゆっくりズームする
	 * 
	 * @return
	 */
	private boolean easeScale() {
		float s = this.canvas.getScale();
		if (s == this.canvas.scale) {
			return false;
		}
		float scale = this.canvas.scale - s;
		// Differences over 0.1 move 20% per tick (1 to 2 goes 1.2, 1.36, ...). Smaller ones jump
		// straight to the target, so the scale ends exactly equal to it.
		if (scale * scale > 0.01f) {
			scale *= 0.2f;
		}
		this.canvas.matrix.setScale(s + scale, s + scale);
		this.canvas.invalidate();
		return true;
	}

	/**
	 * 描写処理をするコンストラクタ
	 * 
	 * @param canvas
	 */
	ScrollHandler(ImageCanvas canvas) {
		super();
		this.canvas = canvas;
	}

	/**
	 * 登録されたメッセージキューを元に実際の描写を行う
	 */
	@Override
	public void handleMessage(Message message) {
		if (this.canvas.mode == 0) {
			// 通常の移動ズーム
			boolean autoScrolling = false;
			// 画面外にはみ出た位置を補正
			autoScrolling = this.moveIntoBounds();
			// decayVelocity is called first so it always runs, and easeScale below is likewise
			// evaluated before the ||; the loop re-posts while any of the three still moved.
			autoScrolling = this.decayVelocity(autoScrolling) || autoScrolling;
			if (this.easeScale() || autoScrolling) {
				this.sendEmptyMessageDelayed(0, 15);
			}

		} else if (this.canvas.mode == 1 || this.canvas.mode == 3) {
			// 現画像をスクロールして画面外に出す
			int vw = this.canvas.getWidth();
			// 画像幅
			int width1 = this.canvas.image.getWidth();
			// 現ズーム値での画像幅
			int width2 = (int) (width1 * this.canvas.getScale());
			// 10分割したサイズか最小サイズのどちらか大きい方
			int delta = width2 / 10;
			// The step is a tenth of the scaled width but at least 10 px; e.g. 1080 px gives 108,
			// so a slower scrollSpeed is raised to ±108.
			if (delta < 10f) {
				delta = 10;
			}
			float scrollSpeed = this.canvas.scrollSpeed;
			// 速度が小さい場合は最小移動量にする
			if (Math.abs(scrollSpeed) < delta) {
				if (scrollSpeed < 0) {
					scrollSpeed = -delta;
				} else {
					scrollSpeed = delta;
				}
			}
			// 画像移動量
			this.canvas.offsetX -= scrollSpeed;
			if (this.canvas.offsetX + width2 / 2 < 0 || this.canvas.offsetX - width2 / 2 > vw) {
				// 画像が画面外に出たら次の画像に差し替え
				this.canvas.setImage(this.canvas.pendingImage);
				this.canvas.pendingImage = null;
				// Mode 1 continues as 2 with the new image half a view to one side, and mode 3
				// continues as 4 on the other side.
				if (this.canvas.mode == 1) {
					this.canvas.mode = 2;
					this.canvas.offsetX = -vw / 2;
				} else {
					this.canvas.mode = 4;
					this.canvas.offsetX = vw / 2;
				}
			}
			this.canvas.invalidate();
			this.sendEmptyMessageDelayed(0, 15);

		} else if (this.canvas.mode == 4 || this.canvas.mode == 2) {
			// 次の画像が中心あたりまで来たか
			float delta = -this.canvas.offsetX;
			float signedVelocity;
			// The step toward offset 0 is capped at |scrollSpeed|. Inside that range, the full
			// remaining distance is taken.
			if (delta > Math.abs(this.canvas.scrollSpeed)) {
				// 移動量の方が大きい場合移動量を設定
				signedVelocity = Math.abs(this.canvas.scrollSpeed);
			} else if (delta <= -Math.abs(this.canvas.scrollSpeed)) {
				signedVelocity = -Math.abs(this.canvas.scrollSpeed);
			} else {
				signedVelocity = delta;
			}
			float m = this.canvas.offsetX;
			this.canvas.offsetX += signedVelocity;
			float n = this.canvas.offsetX;
			// A sign change or a zero product means offset 0 was reached or passed, so it is
			// pinned to 0 and normal mode resumes.
			if (m * n <= 0) {
				// 0過ぎたら終了
				this.canvas.offsetX = 0;
				this.canvas.mode = 0;
				this.canvas.invalidate();
				return;
			}
			this.canvas.invalidate();
			// 登録して継続
			this.sendEmptyMessageDelayed(0, 15);

		}

	}
}
