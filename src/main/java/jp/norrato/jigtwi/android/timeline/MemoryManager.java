package jp.norrato.jigtwi.android.timeline;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import jp.norrato.jigtwi.android.TabItem;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.util.DebugLog;

/**
 * Static count of timeline elements held in memory. Callers keep it in step through addCount and
 * subtractCount.
 */
public final class MemoryManager {
	private static int count = 0;
	private static boolean cleaning = false;

	public static void resetCount() {
		count = 0;
	}

	public static int getCount() {
		return count;
	}

	public static void addCount(int i) {
		count += i;
	}

	public static void subtractCount(int i) {
		count -= i;
	}

	/**
	 * Returns false when a cleanup is already running or no freeing is needed. Returns true
	 * otherwise, even when no activity is available. Freeing needs more than 500 elements and
	 * either heap use above 65% of max (SDK 14 and later) or more than 13631488 bytes (13 MiB)
	 * allocated below SDK 14.
	 */
	public static boolean freeMemory() {
		if (cleaning) {
			DebugLog.verbose("メモリ解放に時間がかかっている");
			return false;
		}
		cleaning = true;
		try {
			Runtime runtime = Runtime.getRuntime();

			long freeSize = runtime.freeMemory();
			long allocatedSize = runtime.totalMemory() - freeSize;

			int sdk = Build.VERSION.SDK_INT;

			int divideCount = count;

			boolean freeMem = false;

			// 最大負荷に対する比率。
			float maxMemoryUsage = getMemoryUsage();

			if (divideCount > 500 && (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? maxMemoryUsage > 0.65f
					: allocatedSize > 13631488)) {
				freeMem = true;
			}

			if (!freeMem) {
				return false;
			}

			// 全体の5%を解放目安
			int freeMemoryCount = (int) (count * 0.05f);
			DebugLog.verbose("freeMemoryCount = " + freeMemoryCount);
			TabViewHost tabViewListener = TabViewActivity.getInstance();
			if (tabViewListener == null) {
				DebugLog.error("なぜかtabViewListenerがnull");
				return true;
			}
			// 古いものから順に、tweetTimelineだけ取り出す
			Map<Long, List<Stack<TabItem>>> settings = tabViewListener.getSettings();
			List<TweetTimeline> oldLists = new ArrayList<>();
			for (Long key : settings.keySet()) {
				List<Stack<TabItem>> tabs = settings.get(key);
				for (Stack<TabItem> stack : tabs) {
					for (TabItem tab : stack) {
						if (tab instanceof TweetTimeline) {
							oldLists.add((TweetTimeline) tab);
						}
					}
				}
			}
			// Ascending by last update, so the least recently updated timelines are drained first.
			Collections.sort(oldLists, new Comparator() {
				@Override
				public int compare(Object l, Object r) {
					TweetTimeline left = (TweetTimeline) l;
					TweetTimeline right = (TweetTimeline) r;
					long leftUpdated = left.getLastUpdated();
					long rightUpdated = right.getLastUpdated();
					return leftUpdated < rightUpdated ? -1 : (leftUpdated == rightUpdated ? 0 : 1);
				}

			});

			// メモリ解放
			List<TimelineElement> freeElements = new ArrayList<>();
			freeLoop:
			for (TweetTimeline list : oldLists) {
				TweetAdapter adapter = list.getAdapter();
				if (adapter == null) {
					continue;
				}
				// The adapter stays locked while its list is scanned from the end.
				synchronized (adapter) {
					List<TimelineElement> elements = adapter.getItemList();
					for (int i = elements.size() - 1; i >= 0; i--) {
						TimelineElement element = elements.get(i);
						if (element == null) {
							continue;
						}
						if (!element.canFreeMemoryToDB()) {
							continue;
						}

						freeElements.add(element);
						// Stops across all timelines once the target is reached.
						if (freeElements.size() >= freeMemoryCount) {
							break freeLoop;
						}
					}
				}
			}
			TimelineElement.freeMemoryToDB
					(tabViewListener.getApplicationContext(),
							freeElements);

			count -= freeElements.size();

			return true;
		} finally {
			cleaning = false;
		}
	}

	public static float getMemoryUsage() {
		Runtime runtime = Runtime.getRuntime();

		long freeSize = runtime.freeMemory();
		long totalSize = runtime.totalMemory();
		long maxSize = runtime.maxMemory();
		long allocatedSize = totalSize - freeSize;

		// 最大負荷に対する比率。
		float maxMemoryUsage = (float) (allocatedSize / 1024) / (maxSize / 1024);
		return maxMemoryUsage;
	}

	/**
	 * Subtracts one for each non-blank element whose orderId is -1. The adapter is not locked
	 * here.
	 */
	public static void subtractUnsaved(TweetTimeline list) {
		TweetAdapter adapter = list.getAdapter();
		if (adapter == null) {
			return;
		}
		List<TimelineElement> elements = adapter.getItemList();
		for (TimelineElement element : elements) {
			if (element.getOrderId() == -1 && !element.isBlank()) {
				count--;
			}
		}
	}

}
