/*
 * Callback asking the implementer to show its bottom navigation again.
 */
package mbti.kickinglettuce.com.mbtidatabase.interfaces;

public interface OnReturnHomeFromBackStack {
    public void showBottomNavigation();
}
