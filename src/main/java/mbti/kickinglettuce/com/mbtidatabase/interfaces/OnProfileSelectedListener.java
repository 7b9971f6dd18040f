package mbti.kickinglettuce.com.mbtidatabase.interfaces;

import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;

/**
 * Fragment callback interface for handling profile selections
 */
public interface OnProfileSelectedListener {
    /**
     * position is the adapter row, kept so a later result can be matched to it.
     */
    public void onProfileSelected(int position, MbtiProfile profile);
}
