/*
 * Acts as a Twitter4J User when only a screen name is known. The constructor stores that name and
 * getScreenName returns it. Every other method returns null, 0 or false. Code that reads this
 * object therefore gets no profile data, counts, status or rate-limit details, and must cope with
 * null results.
 */
package jp.norrato.jigtwi.android.twitter;

import java.util.Date;

import twitter4j.RateLimitStatus;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;

/**
 * スクリーンネームからTwitter4Jの{@link User}を作成するためのダミークラス
 *
 */
public final class DummyUser implements User {
	/**
	 * The only state, set once by the constructor; it is null if null is passed.
	 */
	private String screenName;

	/**
	 * equals and hashCode are not overridden, so two instances with the same screen name are still
	 * distinct keys in maps and sets.
	 */
	public DummyUser(final String screenName) {
		this.screenName = screenName;
	}

	@Override
	public int compareTo(User o) {
		// Any two users compare as equal, so a stable sort keeps a list of them in its existing
		// order.
		return 0;
	}

	@Override
	public int getAccessLevel() {
		return 0;
	}

	@Override
	@Deprecated
	public String getBiggerProfileImageURL() {
		return null;
	}

	@Override
	@Deprecated
	public String getBiggerProfileImageURLHttps() {
		return null;
	}

	@Override
	public Date getCreatedAt() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	@Deprecated
	public URLEntity[] getDescriptionURLEntities() {
		return null;
	}

	@Override
	public int getFavouritesCount() {
		return 0;
	}

	@Override
	public int getFollowersCount() {
		return 0;
	}

	@Override
	public int getFriendsCount() {
		return 0;
	}

	@Override
	public long getId() {
		// Every instance reports id 0, so the id cannot tell one dummy user from another.
		return 0;
	}

	@Override
	public String getLang() {
		return null;
	}

	@Override
	public int getListedCount() {
		return 0;
	}

	@Override
	public String getLocation() {
		return null;
	}

	@Override
	@Deprecated
	public String getMiniProfileImageURL() {
		return null;
	}

	@Override
	@Deprecated
	public String getMiniProfileImageURLHttps() {
		return null;
	}

	@Override
	public String getName() {
		// No display name is known; the screen name is the only identifying text.
		return null;
	}

	@Override
	@Deprecated
	public String getOriginalProfileImageURL() {
		return null;
	}

	@Override
	@Deprecated
	public String getOriginalProfileImageURLHttps() {
		return null;
	}

	@Override
	public String getProfileBackgroundColor() {
		return null;
	}

	@Override
	@Deprecated
	public String getProfileBackgroundImageURL() {
		return null;
	}

	@Override
	public String getProfileBackgroundImageUrlHttps() {
		return null;
	}

	@Override
	@Deprecated
	public String getProfileBannerIPadRetinaURL() {
		return null;
	}

	@Override
	@Deprecated
	public String getProfileBannerIPadURL() {
		return null;
	}

	@Override
	@Deprecated
	public String getProfileBannerMobileRetinaURL() {
		return null;
	}

	@Override
	@Deprecated
	public String getProfileBannerMobileURL() {
		return null;
	}

	@Override
	@Deprecated
	public String getProfileBannerRetinaURL() {
		return null;
	}

	@Override
	@Deprecated
	public String getProfileBannerURL() {
		return null;
	}

	@Override
	public String getProfileImageURL() {
		// No image URL is given, so there is nothing to load for this user.
		return null;
	}

	@Override
	@Deprecated
	public String getProfileImageURLHttps() {
		return null;
	}

	@Override
	public String getProfileLinkColor() {
		return null;
	}

	@Override
	public String getProfileSidebarBorderColor() {
		return null;
	}

	@Override
	public String getProfileSidebarFillColor() {
		return null;
	}

	@Override
	public String getProfileTextColor() {
		return null;
	}

	@Override
	public RateLimitStatus getRateLimitStatus() {
		// No rate-limit data is attached.
		return null;
	}

	@Override
	public Status getStatus() {
		// No latest status is attached; callers reading it get null.
		return null;
	}

	@Override
	public int getStatusesCount() {
		return 0;
	}

	@Override
	public String getTimeZone() {
		return null;
	}

	@Override
	public String getURL() {
		return null;
	}

	@Override
	@Deprecated
	public URLEntity getURLEntity() {
		return null;
	}

	@Override
	public int getUtcOffset() {
		// Offset 0, the same as an unset value.
		return 0;
	}

	@Override
	public boolean isContributorsEnabled() {
		return false;
	}

	@Override
	public boolean isFollowRequestSent() {
		return false;
	}

	@Override
	public boolean isGeoEnabled() {
		return false;
	}

	@Override
	public boolean isProfileBackgroundTiled() {
		return false;
	}

	@Override
	public boolean isProfileUseBackgroundImage() {
		return false;
	}

	@Override
	public boolean isProtected() {
		// Reported as not protected, since no account details are known.
		return false;
	}

	@Override
	public boolean isShowAllInlineMedia() {
		return false;
	}

	@Override
	public boolean isTranslator() {
		return false;
	}

	@Override
	public boolean isVerified() {
		return false;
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

    /**
     * Returns exactly the constructor argument.
     */
    public final String getScreenName() {
    	return screenName;
    }

}
