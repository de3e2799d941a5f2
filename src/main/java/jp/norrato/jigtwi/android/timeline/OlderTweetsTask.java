/*
 * Fetches tweets older than a given id and splices them into the tab's adapter where the blank gap
 * element for that id sat. fetchTweets requests ids up to maxId-1 with the API call matching the
 * tab's TimelineType, records any failure in lastException and returns null. It fetches nothing
 * when maxId is 0 or less. deliverElements removes the matching blank and inserts each fetched
 * element below it by descending id. It adds a new blank under the last inserted tweet unless the
 * batch reached tweets already held, then reselects the row that was on screen.
 */
package jp.norrato.jigtwi.android.timeline;

import android.content.Context;
import android.location.Location;

import java.util.List;

import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.twitter.DummyUser;
import jp.norrato.jigtwi.android.util.DebugLog;

import twitter4j.GeoLocation;
import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.TwitterException;
import twitter4j.User;

public final class OlderTweetsTask extends TimelineTask{
	/**
	 * Id that both bounds the request and identifies the blank element, through getBlankMaxId,
	 * that the results replace.
	 */
	private long maxId;
	
	@Override
	protected final Object doInBackground(Object...objects){
		return fetchTweets();
	}

	@Override
	protected final void onPostExecute(Object result){
		deliverElements((TimelineElement[]) result);
	}
	
	public OlderTweetsTask(PullToRefreshListView listView,TweetTimeline tab
			,Account account,Context context,long maxId
			,TimelineCallback2 callback){
		super(listView,tab,account,context);
		this.maxId=maxId;	
		// The callback is stored as given; the error path in deliverElements calls onComplete on
		// it directly.
		this.callback=callback;
	}
	
	private TimelineElement[] fetchTweets(){
		DebugLog.verboseMark();
		ResponseList<twitter4j.Status> statuses=null;
		List<twitter4j.DirectMessage> messages=null;
		List<twitter4j.Status> tweets=null;
		
		try{
			if (maxId > 0){
				Paging paging = new Paging();
				

				// Twitter's max_id is inclusive, so 1 is subtracted to leave out the tweet at
				// maxId itself; a maxId of 1000 requests ids up to 999.
				paging.setMaxId(maxId - 1);
				paging.setCount(AppPreferences.getTweetCount());
					
				if (tab.getTimelineType() == TimelineType.HOME_TL) {
					statuses = primaryTwitter.getHomeTimeline(paging);
				} else if (tab.getTimelineType() == TimelineType.MENTIONS) {
					statuses = secondaryTwitter.getMentionsTimeline(paging);
				} else if (tab.getTimelineType() == TimelineType.DM) {
					// Received and sent messages each ask for half the count before being merged.
					paging.setCount(AppPreferences.getTweetCount()/2);
					messages = DirectMessageMerger.merge(primaryTwitter.getDirectMessages(paging),primaryTwitter.getSentDirectMessages(paging),false);
				} else if (tab.getTimelineType() == TimelineType.LIST) {
					statuses = getTwitter().getUserListStatuses(tab.getUserList().getId(), paging);
				} else if (tab.getTimelineType() == TimelineType.SEARCH) {
						Query query = new Query(tab.getSearchQuery());
						query.setLang(tab.getPrefs().getLanguageCode());
						Location location = tab.getLocation();
						if (location != null) {
							query.setGeoCode(new GeoLocation(location.getLatitude(),
									location.getLongitude()), 3, Query.KILOMETERS);
						}
						query.setMaxId(maxId - 1);
						query.setCount(AppPreferences.getTweetCount());

						QueryResult queryResult = primaryTwitter.search(query);
						
						setRateLimit(queryResult.getRateLimitStatus());
						tweets = queryResult.getTweets();
				} else if (tab.getTimelineType() == TimelineType.USER_TL) {
					User user = tab.getUser();

					if (user instanceof DummyUser) {
						statuses = primaryTwitter.getUserTimeline(
								user.getScreenName(), paging);
					} else {
						statuses = primaryTwitter.getUserTimeline(user.getId(),
								paging);
					}
				} else if (tab.getTimelineType() == TimelineType.FAVOURITES) {
					User user = tab.getUser();
					statuses = primaryTwitter.getFavorites(user
							.getId(), paging);
				}else if (tab.getTimelineType() == TimelineType.RETWEETS_OF_ME) {
					statuses = primaryTwitter.getRetweetsOfMe(paging);
				}
			}
		}catch(TwitterException te){
			DebugLog.logException(te);
			lastException=te;
			return null;
		}catch(Exception e){
			DebugLog.logException(e);
			lastException=new TwitterException(e.getMessage());
			return null;
		}
		// Empty or missing responses all end in a null return, which deliverElements turns into an
		// empty array.
		if (statuses != null && statuses.size() > 0) {
			setRateLimit(statuses.getRateLimitStatus());
			List<TimelineElement> elements=TimelineElement.convertStatus(statuses, tab);
			return  elements.toArray(new TimelineElement[0]);
		} else if (messages != null && messages.size() > 0) {
			List<TimelineElement> elements=TimelineElement.convertDm(messages, tab);
			return  elements.toArray(new TimelineElement[0]);
		} else if (tweets != null && tweets.size() > 0){
			List<TimelineElement> elements=TimelineElement.convertStatusSearch(tweets, tab);
			return  elements.toArray(new TimelineElement[0]);
		}
		return null;
	}
	
	@Override
	protected final void deliverElements(TimelineElement[] tweets){
		DebugLog.verboseMark();
		if(tweets==null){
			tweets=new TimelineElement[0];
		}
		// On failure, onComplete runs, the rate-limit error is shown and nothing in the adapter
		// changes.
		if(lastException!=null){
			callback.onComplete();
			showRateLimitError();
			return;
		}
		
		TweetAdapter adapter = getAdapter();
		
		int position=-1;
		// Probes the centre column from the top for the first row at position 0 or above; listView
		// must be non-null here.
		for(int i = 0;i< listView.getHeight();i++){
			position=listView.pointToPosition(listView.getWidth() / 2, i);
			if(position>=0){
				break;
			}
		}
		
		long anchor=-1;
		if(adapter.getCount()>0 && position>=0 && adapter.getCount()>position){
			// If the probed row is a blank gap element, the anchor moves to the next row so the
			// restored row is a real tweet.
			if(((TimelineElement)adapter.getItem(position)).isBlank() && position+1<adapter.getCount()){
				position++;
			}
			anchor=((TimelineElement)adapter.getItem(position)).getTweetId();
		}
		DebugLog.verbose("position = " + position);
		
		int num=0;
		synchronized(adapter){
			int blankPosition=0;
			long blankBottomId=0;
			boolean blankFound=false;
			// Finds and removes the blank whose max id equals maxId. If none matches, the loop
			// ends at getCount and blankPosition is reset to 0, so insertion starts from the top.
			for(; blankPosition < adapter.getCount(); blankPosition++){
				if(((TimelineElement)adapter.getItem(blankPosition)).getBlankMaxId()==maxId){
					DebugLog.verbose("blankPosition = " + blankPosition
					,((TimelineElement)adapter.getItem(blankPosition)).getText());
					adapter.remove(adapter.getItem(blankPosition));
					blankFound=true;
					break;
				}
			}
			if(!blankFound){
				blankPosition=0;
			}
			int countedUnreceivedWithSameTime=0;
			// blankBottomId becomes the id of the first received element at or below the gap, the
			// tweet just under it.
			for(int c=blankPosition;c< adapter.getCount();c++){
				if(!(((TimelineElement)adapter.getItem(c)).isUnreceivedTweet())){
					blankBottomId=((TimelineElement)adapter.getItem(c)).getTweetId();
					DebugLog.verbose("blankBottomId = " + blankBottomId
							,((TimelineElement)adapter.getItem(c)).getText());
					break;
				}
			}
			boolean duplicateFlag=false;
			long lastTweetId=0;
			for(int i=0;i<tweets.length;i++){
				long tweetId=tweets[i].getTweetId();
				// blankPosition+ +num is blankPosition plus num; each search starts below the
				// elements already inserted in this batch.
				int insertPosition=blankPosition+ +num;
				WHILE:
				for(int j=blankPosition+ +num;j<adapter.getCount();j++){
					TimelineElement elem=(TimelineElement)adapter.getItem(j);
					// A held element with the same id is never inserted twice. If it was
					// unreceived, its flag is cleared and counted. Otherwise the batch has reached
					// tweets already held, and duplicateFlag is set.
					if(elem.getTweetId()==tweetId){
						DebugLog.verbose("既に同じツイートがある ");
						if(elem.isUnreceivedTweet()){
							DebugLog.verbose("未受信フラグをおろす");
							elem.setIsUnreceivedTweet(false);
							countedUnreceivedWithSameTime++;
						}else{
							//	重複しているからこれ以上取ったらかぶる場所までに来た
							//	ということで既に近くのツイートを取得済みということ（来てないつもりだったが来ていた）
							DebugLog.verbose("重複フラグ=true");
							duplicateFlag=true;
						}
						insertPosition=-1;
						break WHILE;
					}
					long postId=elem.getTweetId();
					if(postId<tweetId){
						DebugLog.verbose("手持ちのツイートのIDより大きい");
						//	手持ちのツイートのIDより大きいひとつ前に挿入予定
						insertPosition=j;
						break;
					}
				}
				// A fetched id at or below the tweet under the gap means the gap is closed. With
				// blankBottomId 500, a fetched id of 498 sets duplicateFlag.
				if(blankBottomId>=tweetId){
					DebugLog.verbose("この間を取得のすぐ下のツイートより取得したツイートのIDが小さいので重複フラグを立てる");
					duplicateFlag=true;
				}
				if(insertPosition>=0){
					adapter.insert(tweets[i],insertPosition);
					lastTweetId=tweets[i].getTweetId();
					num++;
					DebugLog.verbose("insert " + insertPosition);
				}
			}
			DebugLog.verbose("num = " + num);
			// The gap stays open, so a new blank keyed on the last inserted id goes after the
			// inserted and matched elements. With blankPosition 10, 3 inserted and 1 matched, it
			// lands at index 14.
			if(!duplicateFlag && lastTweetId>0){
				DebugLog.verbose("この間を取得 を再度差し込む",blankPosition+ +num+countedUnreceivedWithSameTime);
				adapter.insert(TimelineElement.getBlankTimelineElement(lastTweetId,tab)
						,blankPosition+ +num+countedUnreceivedWithSameTime);
			}
		}
		getAdapter().notifyDataSetChanged();
		tab.countUnread();
		// The remembered row is selected again by id, with no top offset.
		if(anchor>=0){
			for(int i=0;i<adapter.getCount();i++){
				if(((TimelineElement)adapter.getItem(i)).getTweetId()==anchor){
					listView.setSelection(i);
					break;
				}
			}
		}
		showRateLimitToast(num);
		super.deliverElements(tweets);
	}
}
