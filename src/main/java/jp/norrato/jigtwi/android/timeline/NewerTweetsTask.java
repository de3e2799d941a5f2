/*
 * Fetches tweets newer than the tab's last-read id on a background thread and merges them into the
 * top of the tab's adapter on the UI thread. doInBackground runs fetchTweets, which picks the
 * Twitter API call from the tab's TimelineType and converts the response to a TimelineElement
 * array; a failure is kept in lastException and null is returned. onPostExecute hands that array
 * to deliverElements. deliverElements either fills an empty adapter or inserts each element by
 * descending tweet id. It then restores the row that was on screen, updates the tab's latest and
 * last-read ids, and calls the callback's onComplete on every return path.
 */
package jp.norrato.jigtwi.android.timeline;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;

import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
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

public final class NewerTweetsTask extends TimelineTask{
	/**
	 * Extra element that deliverElements puts into the adapter along with the fetched results; its
	 * id also takes part in the max used for the tab's latest id.
	 */
	TimelineElement anchorElement=null;
	/**
	 * Set from pullToRefresh; when true, deliverElements marks the whole tab read before merging
	 * anything.
	 */
	boolean refreshing=true;
	/**
	 * Gates the new-mention and new-DM notifications, and stops an empty fetch from marking
	 * everything read.
	 */
	boolean notifyNew=false;

	
	@Override
	protected final Object doInBackground(Object... objects) {
		return fetchTweets();
	}
	
	@Override
	protected final void onPostExecute(Object result){
		deliverElements((TimelineElement[]) result);
	}
	
	public NewerTweetsTask(PullToRefreshListView listView, TweetTimeline tab
			, Account account, Context context,boolean pullToRefresh
			, TimelineCallback2 callback ,TimelineElement anchorElement) {
		super(listView,tab,account,context);
		this.refreshing=pullToRefresh;
		this.notifyNew=false;
		this.callback=callback;
		this.anchorElement=anchorElement;
		// A null callback is swapped for the no-op listener so deliverElements can call onComplete
		// without checks; the field initializer has already run by the time the constructor body
		// reaches this line.
		if(this.callback==null){
			this.callback=defaultListener;
		}
	}
	
	private TimelineCallback2 defaultListener=new TimelineCallback2(){

		@Override
		public void onComplete() {	}

		@Override
		public void onError(TwitterException e) {}
		
	};
	
	private TimelineElement[] fetchTweets(){
		DebugLog.verbose("doInBackground start");
		ResponseList<twitter4j.Status> statuses=null;
		List<twitter4j.DirectMessage> messages=null;
		List<twitter4j.Status> tweets=null;
		
		try{
			Paging paging=new Paging();
			// A since-id is sent only when a positive last-read id exists; otherwise the newest
			// page is requested.
			if(tab.getLastReadId()>0){
				paging.setSinceId(tab.getLastReadId());
			}
			paging.setCount(AppPreferences.getTweetCount());
				
			if(tab.getTimelineType()==TimelineType.HOME_TL){
				DebugLog.verboseMark();
				statuses= primaryTwitter.getHomeTimeline(paging);
				DebugLog.verboseMark();
			}else if(tab.getTimelineType()==TimelineType.MENTIONS){
				statuses=secondaryTwitter.getMentionsTimeline(paging);
			}else if(tab.getTimelineType()==TimelineType.DM){
				// Received and sent messages are fetched with the same paging and then merged, so
				// each request asks for half the count; a tweet count of 40 means 20 per request.
				paging.setCount(AppPreferences.getTweetCount()/2);
				ResponseList<twitter4j.DirectMessage>  res=primaryTwitter.getDirectMessages(paging);
				messages=DirectMessageMerger.merge(res
						,primaryTwitter.getSentDirectMessages(paging),false);				
				// The rate limit is taken from the received-messages response only.
				setRateLimit(res.getRateLimitStatus());
			}else if(tab.getTimelineType()==TimelineType.LIST){
				statuses=getTwitter().getUserListStatuses(tab.getUserList().getId(), paging);
			}else if(tab.getTimelineType()==TimelineType.SEARCH){
				Query query = new Query(tab.getSearchQuery());
				query.setLang(tab.getPrefs().getLanguageCode());
				Location location=tab.getLocation();
				if(location!=null){
					// Search results are limited to a 3 km radius around the tab's location when
					// one is set.
					query.setGeoCode(new GeoLocation(location.getLatitude(),location.getLongitude())
							,3,Query.KILOMETERS);
				}
				if(tab.getLastReadId()>0){
					query.setSinceId(tab.getLastReadId());
				}
				query.setCount(AppPreferences.getTweetCount());

				QueryResult res=primaryTwitter.search(query);
				setRateLimit(res.getRateLimitStatus());
				tweets=res.getTweets();
			}else if(tab.getTimelineType()==TimelineType.USER_TL){
				User user=tab.getUser();
				
				// A DummyUser is looked up by screen name; any other user is looked up by numeric
				// id.
				if(user instanceof DummyUser){
					statuses=primaryTwitter.getUserTimeline(user.getScreenName(), paging);
				}else{
					statuses=primaryTwitter.getUserTimeline(user.getId(), paging);
				}
			}else if(tab.getTimelineType()==TimelineType.FAVOURITES){
				User user=tab.getUser();
				statuses=primaryTwitter.getFavorites(
						user.getId(), paging);
			}else if(tab.getTimelineType() == TimelineType.RETWEETS_OF_ME){
				statuses=primaryTwitter.getRetweetsOfMe(paging);
			}
		}catch(TwitterException te){
			// On any failure the exception is recorded and null is returned, so deliverElements
			// takes its error path; non-Twitter exceptions are wrapped, keeping only their
			// message.
			lastException=te;
			return null;
		}catch(Exception e){
			lastException=new TwitterException(e.getMessage());
			return null;
		}
		TimelineElement[] elements=null;
		// At most one of statuses, messages and tweets is set by the branches above, and they are
		// checked in that order.
		if(statuses!=null){
			if(statuses.size()>0){
				if(notifyNew && tab.getTimelineType()==TimelineType.MENTIONS){
					String title="title:新しいMentionsが" + statuses.size() + "件あります";
					String message="message:新しいツイートMentions　未読"+ tab.getUnreadCount() +"件";
					Intent intent=new Intent(context,TabViewActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					intent.setAction("action_show_mensions_tab");
					NotificationInfo notificationInfo=new NotificationInfo();
					notificationInfo.setTicker("ticker:新しいMentionsがあります");
					notificationInfo.setTitle(title);
					notificationInfo.setContentText(message);
					notificationInfo.clearDefaults();
					notificationInfo.setIntent(intent);
					
					TimelineNotifier.notifyTweets(context, notificationInfo);
						
				}
			}else{
				//	新しく受信したものが0の場合、すべて既読にマーク
				if(!notifyNew){
					// An empty fetch means nothing newer exists, so the tab is marked read unless
					// notifications are on.
					tab.markAllRead(context);
				}
			}
			setRateLimit(statuses.getRateLimitStatus());
			List<TimelineElement> elements_l=TimelineElement.convertStatus(statuses, tab);
			elements=  elements_l.toArray(new TimelineElement[0]);
		}else if(messages!=null){
			if(messages.size()>0 ){
				if(notifyNew && tab.getTimelineType()==TimelineType.DM){
					String title="title:新しいDMが" + messages.size() + "件あります";
					String message="message:新しいツイートDM　未読"+ tab.getUnreadCount() +"件";
					Intent intent=new Intent(context,TabViewActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					intent.setAction("action_show_dm_tab");
					NotificationInfo notificationInfo=new NotificationInfo();
					notificationInfo.setTicker("ticker:新しいDMがあります");
					notificationInfo.setTitle(title);
					notificationInfo.setContentText(message);
					notificationInfo.clearDefaults();
					notificationInfo.setIntent(intent);
					
					TimelineNotifier.notifyMessages(context, notificationInfo);
						
				}
			}else{
				//	新しく受信したものが0の場合、すべて既読にマーク
				if(!notifyNew){
					tab.markAllRead(context);
				}
			}
			List<TimelineElement> elements_l=TimelineElement.convertDm(messages, tab);
			elements= elements_l.toArray(new TimelineElement[0]);
		}else if(tweets!=null){
			// Search results that come back empty leave elements null and do not mark the tab
			// read.
			if(tweets.size()>0){
				List<TimelineElement> elements_l=TimelineElement.convertStatus(tweets, tab);
				elements=  elements_l.toArray(new TimelineElement[0]);
			}
		}
		return elements;
	}

	
	@Override
	protected final void deliverElements(TimelineElement[] result) {
		DebugLog.verbose("onPostExecute start");
		// A null result, from a failure or from an empty search, becomes an empty array so the
		// length checks below hold.
		if(result==null){
			result=new TimelineElement[0];
		}
		if(this.refreshing){
			tab.markAllRead(context);
		}
		// The error path returns before the try block, so onComplete runs only here and not also
		// in the finally.
		if(lastException!=null){
			callback.onComplete();
			showRateLimitError();
			if(listView!=null){
				listView.resetBothStates();
			}
			tab.countUnread();
			return ;
		}
		try{
			TweetAdapter adapter = getAdapter();
			int position=-1;
			if(listView!=null){
				// Probes the list view's horizontal centre one pixel row at a time from the top
				// and stops at the first list position above 0. If the probe first finds position
				// 3, that position is used.
				for(int i=0;i<listView.getHeight();i++){
					position=listView.pointToPosition(listView.getWidth()/2, i);
					if(position>0){
						break;
					}
				}
			}
			DebugLog.verbose("position = " + position);
			int selectionFromTop=0;
			long anchor=-1;
			// List positions here run one ahead of adapter indices, so adapter item position-1 is
			// the row under the probe. Its tweet id is remembered so the same row can be selected
			// again at index+1 after insertion.
			if(adapter.getCount()>0 && position>0 && adapter.getCount()>position
					&& listView!=null && listView.getChildCount()>=2){
				anchor=((TimelineElement)adapter.getItem(position-1)).getTweetId();
				
				//	スクロール位置をセット
				View v=listView.getChildAt(0);
				int i=0;
				// When the first child is the pull-to-refresh header, the top offset comes from
				// the next child. If the second child sits exactly at the top, the offset is
				// forced to 0.
				if(v.getId()==R.id.pull_to_refresh_header){
					i=1;
				}
				selectionFromTop=listView.getChildAt(i).getTop();
				if(listView.getChildAt(1).getTop()==0){
					selectionFromTop=0;
				}
			}
			
	
			int num=0;
			int nullCount=result.length;
			// Nothing new arrived: the pull states are reset, the probed row is restored with its
			// offset, and unread counts are refreshed with a toast for 0 items.
			if(nullCount==0){
				if(listView!=null){
				   listView.resetBothStates();
				}
				if(position>0 && listView!=null){
					DebugLog.verbose(position,selectionFromTop);
					listView.setSelectionFromTop(position,selectionFromTop);
				}
				tab.countUnread();
				showRateLimitToast(0);
				return;
			}else if(adapter.getCount()==0){
				// With an empty adapter, the anchor element goes in first and the results follow
				// in the order received, with no id comparison.
				if(this.anchorElement!=null){
					synchronized(adapter){
						adapter.add(this.anchorElement);
						MemoryManager.addCount(1);
					}
				}
				synchronized(adapter){
					for(int i=0;i<result.length;i++){
						adapter.add(result[i]);
					}
				}
				num=result.length;
				MemoryManager.addCount(num);
				showRateLimitToast(num);
				
				if(nullCount>0){
					if(this.anchorElement!=null){
						// The latest id is the larger of the anchor's id and the newest result's
						// id; with an anchor of 500 and result[0] of 480, the tab records 500.
						tab.updateLatestId(Math.max(this.anchorElement.getTweetId()
							,result[0].getTweetId()), context);
					}else{
						tab.updateLatestId(result[0].getTweetId(), context);
					}
					// The oldest fetched tweet, the last element of the result, becomes the
					// last-seen id.
					tab.setLastSeenId(result[result.length-1].getTweetId());
				}
				
				tab.countUnread();
				if(listView!=null){
					listView.resetBothStates();
				}
				return ;
				
            }else {
				synchronized(adapter){
                	boolean found=false;
            		// Walks results from the last index to the first, so each element is placed
            		// among the existing ones by descending id.
            		for(int c=result.length-1;c>=0;c--){
                		long tweetId=result[c].getTweetId();
                		try{
                			if(isListTimeline()){
                				// only checked for the first (oldest) fetched tweet
                				if(c==result.length-1){
                					//	ブランク（取得していない抜け）
                					for(int i = 0 ; i < adapter.getCount() ; i++){
                						// Looks for any real element, neither blank nor
                						// unreceived, whose id is at or above the oldest fetched
                						// id. If one exists, the fetch overlaps what is already
                						// held. If none exists, a blank gap element is inserted
                						// just below the leading run of unreceived elements.
                						if(!((TimelineElement)adapter.getItem(i)).isBlank()
                								&& !((TimelineElement)adapter.getItem(i)).isUnreceivedTweet()
                								&& ((TimelineElement)adapter.getItem(i)).getTweetId() >=tweetId){
                							found=true;
                							break;
                						}
                					}
                					int unreceivedTweetCount=0;
                					// Counts only the unbroken run of unreceived elements from
                					// index 0 whose ids are at or above the oldest fetched id.
                					for(int i = 0 ; i < adapter.getCount() ; i++){
            							if(((TimelineElement)adapter.getItem(i)).isUnreceivedTweet()
                								&& ((TimelineElement)adapter.getItem(i)).getTweetId() >=tweetId){
            								unreceivedTweetCount++;
            							}else{
            								break;
            							}
                					}
                					DebugLog.verbose("unreceivedTweetCount = " + unreceivedTweetCount);
                					if(!found){
                						adapter.insert(TimelineElement.getBlankTimelineElement(tweetId, tab)
                								,unreceivedTweetCount);
                					}
                				}
                			}
                			int insertPosition=0;
                			boolean flag=false;
                			// Stops at the first element with the same id, which is kept and not
                			// inserted again, or at the first smaller id, which the new element
                			// goes above. If every held id is larger, insertPosition stays 0.
                			for(int i = 0 ; i < adapter.getCount() ; i++){
                				if(((TimelineElement)adapter.getItem(i)).getTweetId()==tweetId){
                					flag = true;
                					//	すでに確保されてたものの場合挿入はしない
                					//	同時に未受信フラグも下す
                					TimelineElement element=(TimelineElement)adapter.getItem(i);
                					element.setIsUnreceivedTweet(false);
                					break;
                				}
                				if(((TimelineElement)adapter.getItem(i)).getTweetId()<tweetId){
                					//	取得したツイートのIDより小さいツイートがあった場合
                					//	一つ上に挿入
                					insertPosition=i;
                					break;
                				}
                			}
                			if(!flag){
                				adapter.insert(result[c],insertPosition);
                				num++;
                			}
                		}catch(Throwable e){
                			throw e;
                		}
                	}
				}
        		// The anchor is inserted above the first element with a smaller id. It is skipped
        		// if its id is already present, or if no smaller id exists, because the loop then
        		// ends at getCount and i becomes -1.
        		if(this.anchorElement!=null){
        			synchronized(adapter){
            			long tweetId=this.anchorElement.getTweetId();
            			int i = 0;
            			for(; i < adapter.getCount() ; i++){
            				if(((TimelineElement)adapter.getItem(i)).getTweetId()==tweetId){
            					i=-1;
            					break;
            				}
            				if(((TimelineElement)adapter.getItem(i)).getTweetId()<tweetId){
            					//	取得したツイートのIDより小さいツイートがあった場合
            					//	一つ上に挿入
            					break;
            				}
            			}
            			if(i>=adapter.getCount()){
            				i=-1;
            			}
            			if(i>=0){
            				adapter.insert(this.anchorElement, i);
            				num++;
            				
            			}
        			}
        		}
        		// Registers every element inserted in this branch, results and anchor together,
        		// with the memory counter.
        		MemoryManager.addCount(num);

				getAdapter().notifyDataSetChanged();
				if(listView!=null){
					listView.resetBothStates();
				}
				// The remembered anchor row is found by id and selected one position down, to
				// match the list-position offset, with the same top offset as before.
				if(anchor>=0 && listView!=null){
					for(int i=0;i<adapter.getCount();i++){
						if(((TimelineElement)adapter.getItem(i)).getTweetId()==anchor){
							listView.setSelectionFromTop(i+1,selectionFromTop);
							break;
						}
					}
				}
				tab.countUnread();
                showRateLimitToast(num);
                if(listView==null){
                	// With no list view, the saved scroll position is advanced by the number of
                	// items inserted, so the page comes back on the same rows.
                	tab.setPosition(tab.getPosition() + num);
                }
				if(result.length>0){
					
					if(this.anchorElement!=null){
						tab.updateLatestId(Math.max(this.anchorElement.getTweetId()
							,result[0].getTweetId()), context);
					}else{
						tab.updateLatestId(result[0].getTweetId(), context);
					}
					// For list timelines the last-read id is the sixth element, index 5, or the
					// last element if there are fewer than six. If that element is blank, the one
					// above it is used; with 4 elements, index 3 is used.
					if(isListTimeline()){
						//	６番目のツイート（ブランクならその一つ上）のIDを最後に読んだIDにする
						int fixedPosition=5; 
						if(adapter.getCount()<6){
							fixedPosition =adapter.getCount() - 1;
						}
						long lastReadId=((TimelineElement)adapter.getItem(fixedPosition)).getTweetId();
						if(((TimelineElement)adapter.getItem(fixedPosition)).isBlank() && fixedPosition>0){
							lastReadId=((TimelineElement)adapter.getItem(fixedPosition-1)).getTweetId();
						}
						tab.setLastReadId(lastReadId );
						
					}else{
						// Other timelines record the top element's id as the last read.
						tab.setLastReadId(((TimelineElement)adapter.getItem(0)).getTweetId());
					}
				}
				DebugLog.verbose("onPostExecute end");
				super.deliverElements(result);
			}
		}finally{
			// The finally makes the success paths, and any exception thrown inside the try, call
			// onComplete exactly once.
			callback.onComplete();
		}
	}

}
