/*
 * Holds a snapshot of the relationship between a source user and a target user in the twitter4j
 * Relationship shape. ProfileCache stores these, and callers can change a few flags after follow
 * or block actions. The constructor taking a Relationship reads the ids, screen names and six
 * flags from it. The package-private constructor sets only the ids and names, leaving every flag
 * false. Target-side getters read the source-side fields, and the members this class does not keep
 * return fixed values.
 */
package jp.norrato.jigtwi.android.profile;

import twitter4j.RateLimitStatus;
import twitter4j.Relationship;

import jp.norrato.jigtwi.android.util.TextUtil;

/**
 * ユーザ同士の関係。
 */
public final class ProfileRelationship implements Relationship {

    /**
     * Both ids are final and form ProfileCache's key, so a cached object's key stays valid however
     * its flags change.
     */
    private final long sourceUserId;
    private final String sourceUserScreenName;
    private final long targetUserId;

    private final String targetUserScreenName;

    private boolean sourceBlockingTarget;
    private boolean sourceMutingTarget;
    private boolean sourceNotificationsEnabled;
    private boolean sourceFollowingTarget;
    private boolean sourceFollowedByTarget;
    private boolean sourceWantRetweets;

    //------------------------------------------------------------------------------
    // コンストラクタ
    //------------------------------------------------------------------------------

    /**
     * コンストラクタ。
     * @param sid  送信元ユーザID
     * @param sname 送信元スクリーン名
     * @param tid  送信先ユーザID
     * @param tname 送信先スクリーン名
     */
    ProfileRelationship(long sid, String sname, long tid, String tname) {
        sourceUserId = sid;
        sourceUserScreenName = sname;
        targetUserId = tid;
        targetUserScreenName = tname;
    }


    /**
     * Screen names are passed through TextUtil.copyString; r's access level, DM flag and rate
     * limit are not kept.
     */
    public ProfileRelationship(Relationship r) {
        targetUserId = r.getTargetUserId();
        targetUserScreenName = TextUtil.copyString(r.getTargetUserScreenName());
        sourceBlockingTarget = r.isSourceBlockingTarget();
        sourceMutingTarget = r.isSourceMutingTarget();
        sourceNotificationsEnabled = r.isSourceNotificationsEnabled();
        sourceFollowingTarget = r.isSourceFollowingTarget();
        sourceFollowedByTarget = r.isSourceFollowedByTarget();
        sourceUserId = r.getSourceUserId();
        sourceUserScreenName = TextUtil.copyString(r.getSourceUserScreenName());
        sourceWantRetweets = r.isSourceWantRetweets();
    }

    @Override
    public final int getAccessLevel() {
        // Always 0, whatever the relationship it was built from reported.
        return 0;
    }

    @Override
    public final boolean canSourceDm() {
        return false;
    }

    @Override
    public final long getSourceUserId() {
        return sourceUserId;
    }

    @Override
    public final String getSourceUserScreenName() {
        return sourceUserScreenName;
    }

    @Override
    public final long getTargetUserId() {
        return targetUserId;
    }

    @Override
    public final String getTargetUserScreenName() {
        return targetUserScreenName;
    }

    @Override
    public final boolean isSourceBlockingTarget() {
        return sourceBlockingTarget;
    }

    @Override
    public final boolean isSourceMutingTarget() {
        return sourceMutingTarget;
    }

    @Override
    public final boolean isSourceFollowedByTarget() {
        return sourceFollowedByTarget;
    }

    @Override
    public final boolean isSourceFollowingTarget() {
        return sourceFollowingTarget;
    }

    @Override
    public final boolean isSourceNotificationsEnabled() {
        return sourceNotificationsEnabled;
    }

    @Override
    public final boolean isSourceWantRetweets() {
        return sourceWantRetweets;
    }

    /**
     * The target being followed by the source is the same fact as the source following the target,
     * so both getters read one field; isTargetFollowingSource likewise reads
     * sourceFollowedByTarget.
     */
    @Override
    public final boolean isTargetFollowedBySource() {
        return sourceFollowingTarget;
    }

    @Override
    public final boolean isTargetFollowingSource() {
        return sourceFollowedByTarget;
    }

    public final void setSourceFollowingTarget(boolean bool) {
        this.sourceFollowingTarget = bool;
    }

    /**
     * The followed-by flag can only be cleared here; it becomes true only through the constructor
     * that reads another Relationship.
     */
    public final void clearSourceFollowedByTarget() {
        this.sourceFollowedByTarget = false;
    }

    public final void setSourceBlockingTarget(boolean bool) {
        this.sourceBlockingTarget=bool;
    }

    @Override
    public final RateLimitStatus getRateLimitStatus() {
        // Rate limit information is not kept, so this always returns null.
        return null;
    }

}
