package com.lorsalix.backuphelper.Base.CloudStorage.Auth;

import com.lorsalix.backuphelper.Base.CloudStorage.Internal.RequestMessage;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the canonical string of a request, the text its signature is computed over:
 *
 *   VERB \n Content-MD5 \n Content-Type \n Date \n
 *   x-oss-* headers, lower case, sorted, one "name:value\n" each
 *   /bucket/key, followed by the sub-resource parameters, sorted ("?delete", "?append&amp;position=0")
 *
 * The object key is used as it is, not URL-encoded. Other query parameters (prefix, marker ...)
 * are not signed, so all pages of a listing share one signature.
 */
public class CSSigner
{
    private static final String NEW_LINE = "\n";
    private static final String OSS_PREFIX = "x-oss-";

    private static final List<String> SIGNED_PARAMETERS = Arrays.asList(
            "acl", "append", "cors", "delete", "lifecycle", "location", "logging", "objectMeta",
            "partNumber", "position", "referer", "security-token", "tagging", "uploadId", "uploads",
            "website", "response-cache-control", "response-content-disposition",
            "response-content-encoding", "response-content-language", "response-content-type",
            "response-expires");

    public static String getCanonicalResource(String strBucketName, String strObjectKey, RequestMessage request)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(request.getMethod().toString()).append(NEW_LINE);

        // The TreeMap orders content-md5, content-type, date and then the x-oss-* headers, which
        // is the order they go into the string.
        TreeMap<String, String> headersToSign = new TreeMap<>();
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            if (header.getKey() == null || header.getValue() == null)
                continue;

            String strLowerKey = header.getKey().toLowerCase();
            if (strLowerKey.equals("content-type") || strLowerKey.equals("content-md5")
                    || strLowerKey.equals("date") || strLowerKey.startsWith(OSS_PREFIX)) {
                headersToSign.put(strLowerKey, header.getValue().trim());
            }
        }
        if (!headersToSign.containsKey("content-type"))
            headersToSign.put("content-type", "");
        if (!headersToSign.containsKey("content-md5"))
            headersToSign.put("content-md5", "");

        for (Map.Entry<String, String> entry : headersToSign.entrySet()) {
            if (entry.getKey().startsWith(OSS_PREFIX))
                sb.append(entry.getKey()).append(':').append(entry.getValue());
            else
                sb.append(entry.getValue());
            sb.append(NEW_LINE);
        }

        sb.append('/').append(strBucketName).append('/');
        if (strObjectKey != null)
            sb.append(strObjectKey);

        TreeMap<String, String> subResources = new TreeMap<>();
        for (Map.Entry<String, String> param : request.getParameters().entrySet()) {
            if (SIGNED_PARAMETERS.contains(param.getKey()))
                subResources.put(param.getKey(), param.getValue());
        }
        char separator = '?';
        for (Map.Entry<String, String> entry : subResources.entrySet()) {
            sb.append(separator).append(entry.getKey());
            if (entry.getValue() != null)
                sb.append('=').append(entry.getValue());
            separator = '&';
        }

        return sb.toString();
    }
}
