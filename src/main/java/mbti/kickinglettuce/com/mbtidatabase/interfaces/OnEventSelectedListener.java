package mbti.kickinglettuce.com.mbtidatabase.interfaces;

public interface OnEventSelectedListener {
    /**
     * Opens the discussion board profile with the given id.
     */
    public void click(int boardProfileId);
}
