package com.lorsalix.backuphelper.Base.CloudStorage.Utils;

import android.util.Base64;

import com.lorsalix.backuphelper.Base.CloudStorage.Model.ObjectMetadata;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Request headers shared by the requests and by SignaturePreviousBuilder, so that both sign the
 * same headers.
 */
public class CSUtils
{
    public static final String USER_METADATA_PREFIX = "x-oss-meta-";

    /**
     * Content-Type is always set: HttpURLConnection would otherwise add one of its own to a
     * request with a body, and it would differ from the one that was signed.
     */
    public static void populateRequestHeaders4ObjectMetadata(Map<String, String> headers, ObjectMetadata metadata)
    {
        headers.put("Content-Length", String.valueOf(metadata.getContentLength()));
        headers.put("Content-Type", "application/octet-stream");

        for (Map.Entry<String, String> entry : metadata.getUserMetadata().entrySet()) {
            headers.put(USER_METADATA_PREFIX + entry.getKey(), entry.getValue());
        }
    }

    /**
     * The server requires the MD5 of a delete-objects body.
     */
    public static void populateRequestHeaders4DeleteObjects(Map<String, String> headers, byte[] bytesRaw)
    {
        headers.put("Content-Length", String.valueOf(bytesRaw.length));
        headers.put("Content-Type", "application/xml");
        try {
            byte[] bytesMD5 = MessageDigest.getInstance("MD5").digest(bytesRaw);
            headers.put("Content-MD5", Base64.encodeToString(bytesMD5, Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
