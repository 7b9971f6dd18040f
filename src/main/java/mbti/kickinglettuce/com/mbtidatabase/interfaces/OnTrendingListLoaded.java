/*
 * Callback that receives the list of trending profiles once it has loaded.
 */
package mbti.kickinglettuce.com.mbtidatabase.interfaces;

import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;

public interface OnTrendingListLoaded {
    public void onTrendingLoaded(List<MbtiProfile> trendingProfiles);
}
