package jp.norrato.jigtwi.android.timeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import twitter4j.DirectMessage;

/**
 * Merges received and sent direct messages into one list, newest first.
 */
public final class DirectMessageMerger {

	/**
	 * Either list may be null. With trim, messages older than the oldest of either list are left
	 * out while both lists have messages: the other list may hold more of that span on its next
	 * page, so paging on from the last message returned skips none.
	 */
	public static List<DirectMessage> merge(List<DirectMessage> received,
			List<DirectMessage> sent, boolean trim) {
		List<DirectMessage> result = new ArrayList<DirectMessage>();
		if (received != null) {
			result.addAll(received);
		}
		if (sent != null) {
			result.addAll(sent);
		}
		Collections.sort(result, new Comparator<DirectMessage>() {
			@Override
			public int compare(DirectMessage l, DirectMessage r) {
				return Long.compare(r.getId(), l.getId());
			}
		});
		if (trim && received != null && sent != null && received.size() > 0 && sent.size() > 0) {
			long limit = Math.max(oldestId(received), oldestId(sent));
			for (int i = result.size() - 1; i >= 0 && result.get(i).getId() < limit; i--) {
				result.remove(i);
			}
		}
		return result;
	}

	private static long oldestId(List<DirectMessage> messages) {
		long id = Long.MAX_VALUE;
		for (DirectMessage message : messages) {
			id = Math.min(id, message.getId());
		}
		return id;
	}
}
