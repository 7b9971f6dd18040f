package mbti.kickinglettuce.com.mbtidatabase.dialogs;

import android.content.Context;

import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnProfileUpdateListener;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;

/**
 * Dialog for editing a profile's description (wiki text), laid out like the name dialog. The text
 * may be cleared; the new text goes back through the listener once the server accepts it.
 */
public class EditProfileWikiDialog extends EditProfileNameDialog {

    public EditProfileWikiDialog(Context context, MbtiProfile profile, OnProfileUpdateListener updateListener) {
        super(context, profile, updateListener);
        TAG = EditProfileWikiDialog.class.getSimpleName();
    }

    @Override
    protected int getTitleId() {
        return R.string.edit_description;
    }

    @Override
    protected String getText() {
        return mProfile.wiki_description;
    }

    @Override
    protected boolean canBeBlank() {
        return true;
    }

    @Override
    protected Call<Boolean> send(String wiki) {
        return RestClient.get(mContext).updateWiki(mProfile.id, wiki, PrefsActivity.getLoggedInUserId(mContext));
    }

    @Override
    protected void onSaved(String wiki) {
        mCallback.updateProfileWiki(wiki);
    }
}
