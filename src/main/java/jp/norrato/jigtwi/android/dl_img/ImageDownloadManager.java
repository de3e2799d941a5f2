/*
 * Runs image requests with at most three in flight and queues the rest. Each enqueue method builds
 * an ImageLoadTask or ImageDownloadTask, marks its url LOADING and dispatches it. Each finished
 * request must call onTaskFinished once, which frees its slot and starts the oldest waiting
 * request. activeCount and waitingQueue are shared static state.
 */
package jp.norrato.jigtwi.android.dl_img;

import android.content.Context;

import java.util.LinkedList;

import twitter4j.Twitter;

/**
 * 画像DLマネージャ
 * 単純な最大3並列のキューイング。
 * 指定された名前のデータ取得をキューにためて取得する。
 */
public final class ImageDownloadManager {

	/**
	 * Counts requests that have been executed but have not yet reported back through
	 * onTaskFinished.
	 */
	protected static int activeCount = 0;
	/**
	 * A first-in, first-out queue, trimmed to 20 entries in dispatch.
	 */
	protected static LinkedList<ImageRequest> waitingQueue = new LinkedList<ImageRequest>();

	// 名前指定でロード
	public static void enqueueUrl(Context context, String url,
			boolean toDisplaySize) {
		final ImageRequest request = new ImageLoadTask(context, url, toDisplaySize);
		startRequest(request);
	}

	// コールバックつきでロード
	public static void enqueueSource(Context context,
			ImageLoadCallback callback, String url) {
		final ImageRequest request = new ImageLoadTask(context, callback, url);
		startRequest(request);
	}

	// URL指定でロード
	public static void enqueueStatus(Context context, Twitter twitter,
			String url) {
		final ImageRequest task = new ImageDownloadTask(context, twitter, url, false);
		startRequest(task);
	}

	/**
	 * リクエストをキューに詰み、必要であれば即実行する。
	 */
	private static void startRequest(final ImageRequest request) {
		// Loadingステータスをセット
		ImageCache.putImageState(request.getUrl(), ImageState.LOADING);
		dispatch(request);
	}

	/**
	 * 待機するか、実行をディスパッチする。
	 */
	private static void dispatch(final ImageRequest request) {
		// With activeCount at 2 the request runs and the count becomes 3; the next request goes to
		// the queue.
		if (3 > activeCount) {
			// 非同期に複数 execute するため、非同期実行数も countUp
			activeCount++;
			request.execute();

		} else {
			waitingQueue.offer(request);
			// When a 21st request is queued, the oldest is dropped and its state is reset to NONE,
			// so it no longer shows as loading.
			if (waitingQueue.size() > 20) {
				ImageCache
						.putImageState(waitingQueue.poll().getUrl(), ImageState.NONE);
			}
		}
	}

	/**
	 * タスクが終了した場合、キューの次の待ち状態を起動する。 タスク管理も担当。
	 */
	public static void onTaskFinished() {
		activeCount--;
		// The freed slot goes to the oldest waiting request; dispatch counts it up again.
		ImageRequest request = waitingQueue.poll();
		if (request != null) {
			dispatch(request);
		}
	}

	public static void cancelAll() {
		// Queued requests are discarded without changing their stored state.
		waitingQueue.clear();
		ImageLoadTask.cancelAll();
	}

}
