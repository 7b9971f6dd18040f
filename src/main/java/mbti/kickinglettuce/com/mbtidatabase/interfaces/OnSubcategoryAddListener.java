/*
 * Callback that receives the id of a newly added subcategory.
 */
package mbti.kickinglettuce.com.mbtidatabase.interfaces;

public interface OnSubcategoryAddListener {
    public void onSubcategoryAdded(int subCatId);
}
