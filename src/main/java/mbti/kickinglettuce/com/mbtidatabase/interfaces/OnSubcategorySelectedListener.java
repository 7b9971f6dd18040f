/*
 * Callback for a chosen SubCategory, passed together with its list position.
 */
package mbti.kickinglettuce.com.mbtidatabase.interfaces;

import mbti.kickinglettuce.com.mbtidatabase.model.SubCategory;

public interface OnSubcategorySelectedListener {
    public void onSubcategorySelected(int position, SubCategory subCategory);
}
