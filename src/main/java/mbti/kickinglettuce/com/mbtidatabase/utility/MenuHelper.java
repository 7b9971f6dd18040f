package mbti.kickinglettuce.com.mbtidatabase.utility;

import android.content.Context;

import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;

/**
 * Decides which actions of a profile's menu the user may see, from the sign-in state, the
 * moderator flag and the profile's own fields.
 */
public class MenuHelper {

    private static final String TAG = MenuHelper.class.getSimpleName();

    private final Context mContext;
    private MbtiProfile mProfile;

    public MenuHelper(Context context) {
        mContext = context;
    }

    public void setProfile(MbtiProfile profile) {
        mProfile = profile;
    }

    private boolean isLoggedIn() {
        return PrefsActivity.getUserLoggedInStatus(mContext);
    }

    private boolean isMod() {
        return isLoggedIn() && PrefsActivity.getIsMod(mContext);
    }

    /**
     * Moderators clear the pin of a pinned profile (display_order above 0).
     */
    public boolean canShowClearPin() {
        return isMod() && mProfile.display_order > 0;
    }

    /**
     * Moderators pin a profile that is not pinned yet.
     */
    public boolean canShowPinToTop() {
        return isMod() && mProfile.display_order == 0;
    }

    /**
     * Name and description edits: signed-in users while neither the profile nor its subcategory is
     * locked; moderators always.
     */
    public boolean canShowModification() {
        return isMod() || (isLoggedIn() && mProfile.edit_lock == 0 && mProfile.subcategory_edit_lock == 0);
    }

    public boolean canShowReport() {
        return isLoggedIn();
    }

    public boolean canShowFavorites() {
        return isLoggedIn();
    }

    /**
     * Credits need a known contributor.
     */
    public boolean canShowCredits() {
        return mProfile.contributor != null && mProfile.contributor.length() > 0;
    }
}
