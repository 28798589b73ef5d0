package com.lorsalix.backuphelper.Base.CloudStorage.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of the HTTP headers.
 */
public class DateUtils
{
    private static final String RFC822_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    /**
     * Formats a date as in the Date header, e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
     */
    public static String formatRfc822Date(Date date)
    {
        SimpleDateFormat df = new SimpleDateFormat(RFC822_DATE_FORMAT, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(date);
    }
}
