package jp.norrato.jigtwi.android.timeline;

import static jp.norrato.jigtwi.android.util.TextUtil.copyString;

import java.io.Serializable;
import java.util.Date;

import jp.norrato.jigtwi.android.util.UrlExpander;

import twitter4j.RateLimitStatus;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;

/**
 * Serializable snapshot of a twitter4j User that keeps only the fields below. The deprecated
 * overrides return fixed null, false or 0 values.
 */
public final class TimelineUser implements User ,Serializable {
	private Long userId;
	private String screenName;
	private String name;
	private String description;
	private String profileImageUrl;
	private boolean protectedAccount;
	private int followersCount;
	private int friendsCount;
	private int favouritesCount;
	private int statusesCount;
	private String location;
	private String url;
	private String profileBackgroundImageUrl;
	private boolean backgroundTiled = false;
	private String profileBackgroundColor;
	/**
	 * Nothing in this class changes it from true.
	 */
	private boolean valid = true;
	
	public boolean isValid() {
		return this.valid;
	}
	
	public TimelineUser() {}

	/**
	 * 条件によってはNullPointerExceptionがスローされる。
	 */
	public TimelineUser(User user) {
		// Throws NullPointerException when user or its profile image URL is null. A missing
		// background image or colour becomes "", and url becomes "" when absent.
		try {
			this.userId = user.getId();
			this.screenName = copyString(user.getScreenName());
			this.name = copyString(user.getName());
			this.description = copyString(user.getDescription());
			URLEntity[] descriptionURLEntities = user.getDescriptionURLEntities();
			// Replaces the plain description with one whose URL entities are expanded.
			this.description = copyString(UrlExpander.expandUrls(description, descriptionURLEntities));
			this.profileImageUrl = copyString(user.getProfileImageURL().toString());
			this.protectedAccount = user.isProtected();
			this.followersCount = user.getFollowersCount();
			this.friendsCount = user.getFriendsCount();
			this.favouritesCount = user.getFavouritesCount();
			this.statusesCount = user.getStatusesCount();
			this.location = copyString(user.getLocation());
			this.url = user.getURL();
			if (url == null) {
				url = "";
			}
			// A non-empty expanded URL from the URL entity takes precedence over getURL.
			URLEntity urlEntity = user.getURLEntity();
			if (urlEntity != null && urlEntity.getExpandedURL() != null && urlEntity.getExpandedURL().length() > 0) {
				url = copyString(urlEntity.getExpandedURL());
			}
			if (user.getProfileBackgroundImageURL() != null) {
				this.profileBackgroundImageUrl = copyString(user.getProfileBackgroundImageURL());
			} else {
				this.profileBackgroundImageUrl = "";
			}
			this.backgroundTiled = user.isProfileBackgroundTiled();
			if (user.getProfileBackgroundColor() != null) {
				this.profileBackgroundColor = copyString(user.getProfileBackgroundColor());
			} else {
				this.profileBackgroundColor = "";
			}
		} catch (NullPointerException e) {
			throw e;
		}
	}

	/**
	 * Unboxes userId, so this throws on an instance built with the no-arg constructor.
	 */
	@Override
	public long getId() {
		return userId;
	}

	public Long getUserId() {
		return userId;
	}

	@Override
	public String getScreenName() {
		return screenName;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	@Deprecated
	public URLEntity[] getDescriptionURLEntities() {
		return null;
	}

	@Override
	@Deprecated
	public URLEntity getURLEntity() {
		return null;
	}

	@Override
	public String getProfileImageURL() {
		try {
			return profileImageUrl;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	@Deprecated
	public String getBiggerProfileImageURL() {
		return null;
	}

	@Override
	@Deprecated
	public String getMiniProfileImageURL() {
		return null;
	}

	@Override
	@Deprecated
	public String getOriginalProfileImageURL() {
		return null;
	}

	@Override
	@Deprecated
	public String getBiggerProfileImageURLHttps() {
		return null;
	}

	@Override
	@Deprecated
	public String getMiniProfileImageURLHttps() {
		return null;
	}

	@Override
	@Deprecated
	public String getOriginalProfileImageURLHttps() {
		return null;
	}

	@Override
	@Deprecated
	public String getProfileImageURLHttps() {
		return null;
	}

	@Override
	public boolean isProtected() {
		return protectedAccount;
	}

	@Override
	@Deprecated
	public boolean isFollowRequestSent() {
		return false;
	}

	@Override
	public int getFollowersCount() {
		return followersCount;
	}

	@Override
	public int getFriendsCount() {
		return friendsCount;
	}

	@Override
	public int getFavouritesCount() {
		return favouritesCount;
	}

	@Override
	public int getStatusesCount() {
		return statusesCount;
	}

	@Override
	@Deprecated
	public int getListedCount() {
		return 0;
	}

	@Override
	@Deprecated
	public Date getCreatedAt() {
		return null;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	@Deprecated
	public int getUtcOffset() {
		return 0;
	}

	@Override
	@Deprecated
	public String getTimeZone() {
		return null;
	}

	@Override
	public String getURL() {
		return url;
	}

	@Override
	@Deprecated
	public Status getStatus() {
		return null;
	}

	@Override
	@Deprecated
	public String getLang() {
		return null;
	}

	@Override
	@Deprecated
	public boolean isContributorsEnabled() {
		return false;
	}

	@Override
	@Deprecated
	public boolean isGeoEnabled() {
		return false;
	}

	@Override
	@Deprecated
	public boolean isProfileUseBackgroundImage() {
		return false;
	}

	@Override
	@Deprecated
	public boolean isShowAllInlineMedia() {
		return false;
	}

	@Override
	@Deprecated
	public boolean isTranslator() {
		return false;
	}

	@Override
	@Deprecated
	public boolean isVerified() {
		return false;
	}

	@Override
	@Deprecated
	public String getProfileBackgroundImageUrlHttps() {
		return null;
	}

	@Override
	public String getProfileBackgroundColor() {
		return profileBackgroundColor;
	}

	@Override
	@Deprecated
	public String getProfileTextColor() {
		return null;
	}

	@Override
	@Deprecated
	public String getProfileLinkColor() {
		return null;
	}

	@Override
	@Deprecated
	public String getProfileSidebarBorderColor() {
		return null;
	}

	@Override
	@Deprecated
	public String getProfileSidebarFillColor() {
		return null;
	}

	@Override
	public boolean isProfileBackgroundTiled() {
		return backgroundTiled;
	}

	/**
	 * Refreshes the profile fields but keeps id, location and url. A null image URL keeps the old
	 * one. Unlike the constructor, this does not expand URLs in the description.
	 */
	public void updateFrom(User user) {
		this.screenName = copyString(user.getScreenName());
		this.name = copyString(user.getName());
		this.description = copyString(user.getDescription());
		if (user.getProfileImageURL() != null) {
			this.profileImageUrl = copyString(user.getProfileImageURL().toString());
		}
		this.protectedAccount = user.isProtected();
		this.followersCount = user.getFollowersCount();
		this.friendsCount = user.getFriendsCount();
		this.favouritesCount = user.getFavouritesCount();
		this.statusesCount = user.getStatusesCount();

		if (user.getProfileBackgroundImageURL() != null) {
			this.profileBackgroundImageUrl = copyString(user.getProfileBackgroundImageURL());
		} else {
			this.profileBackgroundImageUrl = "";
		}
		this.backgroundTiled = user.isProfileBackgroundTiled();
		if (user.getProfileBackgroundColor() != null) {
			this.profileBackgroundColor = copyString(user.getProfileBackgroundColor());
		} else {
			this.profileBackgroundColor = "";
		}
		
	}

	@Override
	@Deprecated
	public String getProfileBannerURL() {
		return null;
	}

	@Override
	@Deprecated
	public String getProfileBannerRetinaURL() {
		return null;
	}

	@Override
	@Deprecated
	public String getProfileBannerIPadURL() {
		return null;
	}

	@Override
	@Deprecated
	public String getProfileBannerIPadRetinaURL() {
		return null;
	}

	@Override
	@Deprecated
	public String getProfileBannerMobileURL() {
		return null;
	}

	@Override
	@Deprecated
	public String getProfileBannerMobileRetinaURL() {
		return null;
	}

	@Override
	public String getProfileBackgroundImageURL() {
		return profileBackgroundImageUrl;
	}

	/**
	 * Returns the screen name, which may be null.
	 */
	@Override
	public String toString() {
		return this.screenName;
	}

	@Override
	@Deprecated
	public RateLimitStatus getRateLimitStatus() {
		return null;
	}

	@Override
	@Deprecated
	public int getAccessLevel() {
		return 0;
	}

	@Override
	@Deprecated
	public int compareTo(User arg0) {
		return 0;
	}

	@Override
	@Deprecated
	public String getEmail() {
		return null;
	}

	@Override
	@Deprecated
	public String get400x400ProfileImageURL() {
		return null;
	}

	@Override
	@Deprecated
	public String get400x400ProfileImageURLHttps() {
		return null;
	}

	@Override
	@Deprecated
	public boolean isDefaultProfileImage() {
		return false;
	}

	@Override
	@Deprecated
	public boolean isDefaultProfile() {
		return false;
	}

	@Override
	@Deprecated
	public String getProfileBanner300x100URL() {
		return null;
	}

	@Override
	@Deprecated
	public String getProfileBanner600x200URL() {
		return null;
	}

	@Override
	@Deprecated
	public String getProfileBanner1500x500URL() {
		return null;
	}

	@Override
	@Deprecated
	public String[] getWithheldInCountries() {
		return null;
	}
	
}
