package mbti.kickinglettuce.com.mbtidatabase.interfaces;

public interface OnSnackBarShowListener {
    /**
     * showAction adds the sign-in action to the snackbar.
     */
    public void showSnackbar(String message, boolean showAction);
}
