package mbti.kickinglettuce.com.mbtidatabase.utility;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import mbti.kickinglettuce.com.mbtidatabase.Constants;

/**
 * Turns server dates into the text shown to the user.
 */
public class DateConvert {

    /**
     * A relative time such as "5 minutes ago" for an instant in epoch milliseconds.
     */
    public static String dateConvert(long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * A "yyyy-MM-dd HH:mm:ss" UTC date from the server as a date in the user's format; the text
     * is returned as is when it does not parse.
     */
    public static String format(Context context, String dbDate) {
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT_YYYY_MM_DD_HH_MM_SS, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = sdf.parse(dbDate);
            return android.text.format.DateFormat.getMediumDateFormat(context).format(date);
        } catch (ParseException e) {
            return dbDate;
        }
    }
}
