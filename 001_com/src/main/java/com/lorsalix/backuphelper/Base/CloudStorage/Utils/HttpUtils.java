package com.lorsalix.backuphelper.Base.CloudStorage.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * URL encoding and header charset helpers.
 */
public class HttpUtils
{
    /**
     * Percent-encodes a value for a URL: like URLEncoder, but a space becomes %20, '*' becomes
     * %2A and '~' stays as it is. '/' is encoded too (%2F).
     */
    public static String encodeUrl(String strValue, String strEncoding)
    {
        if (strValue == null)
            return "";

        try {
            String strEncoded = URLEncoder.encode(strValue, strEncoding);
            return strEncoded.replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * HttpURLConnection reads header values as ISO-8859-1, one char per byte. The server sends
     * them (user metadata in particular) as UTF-8, so the values are decoded again in place.
     */
    public static void convertHeaderCharsetFromIso88591(Map<String, String> headers)
    {
        try {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getValue() != null)
                    entry.setValue(new String(entry.getValue().getBytes("ISO-8859-1"), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
