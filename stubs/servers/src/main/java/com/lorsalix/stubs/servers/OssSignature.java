/*
 * Stand-in part: the access key of the storage account behind the UBS server, and the URL
 * signature computed with it. The app holds no key: for each request it sends the canonical string
 * (Base/CloudStorage/Auth/CSSigner) to the UBS server and appends the answer to the request URL as
 * the whole query string "OSSAccessKeyId=...&Expires=...&Signature=..." (Internal/CSObjectOperation).
 *
 * The signature is Base64(HMAC-SHA1(secret, canonical string)) with the canonical string exactly as
 * the client sent it, URL-encoded in the query; Expires is the date line of that string (the fixed
 * 4102416000 of SignaturePreviousBuilder). UbsServer signs with this class, and the object-storage
 * stand-in checks a request with it too: it rebuilds the canonical string from the HTTP request with
 * canonical(...) (headers as the client signed them, the object key decoded) and calls check(...)
 * with the query parameters. Both must use this one class so that key and computation agree.
 */
package com.lorsalix.stubs.servers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OssSignature
{
    /**
     * The stand-in's own key pair; it signs for nothing but the object-storage stand-in.
     */
    public static final String ACCESS_KEY_ID     = "LSXSTUBACCESSKEY";
    public static final String ACCESS_KEY_SECRET = "lsx-stub-secret-7c1e9a42d05b4f38";

    /**
     * The sub-resource parameters that are signed, as in CSSigner.
     */
    private static final List<String> SIGNED_PARAMETERS = Arrays.asList(
            "acl", "append", "cors", "delete", "lifecycle", "location", "logging", "objectMeta",
            "partNumber", "position", "referer", "security-token", "tagging", "uploadId", "uploads",
            "website", "response-cache-control", "response-content-disposition",
            "response-content-encoding", "response-content-language", "response-content-type",
            "response-expires");

    /**
     * Base64(HMAC-SHA1(secret, canonical)), not URL-encoded.
     */
    public static String sign(String strCanonical)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(ACCESS_KEY_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(strCanonical.getBytes(StandardCharsets.UTF_8)));
        }
        catch(GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The answer of the UBS server: the query string the client appends to the request URL.
     */
    public static String query(String strCanonical)
    {
        return "OSSAccessKeyId=" + ACCESS_KEY_ID + "&Expires=" + expires(strCanonical) + "&Signature=" + encodeUrl(sign(strCanonical));
    }

    /**
     * The date line of a canonical string (VERB, Content-MD5, Content-Type, Date/Expires, ...).
     */
    public static String expires(String strCanonical)
    {
        String[] lines = strCanonical.split("\n", -1);
        return lines.length > 3 ? lines[3] : "";
    }

    /**
     * The canonical string of a request, built the way CSSigner builds it for a URL signature:
     * VERB, Content-MD5, Content-Type and Expires lines, then the x-oss-* headers (lower case,
     * sorted, "name:value"), then "/bucket/key" (key not URL-encoded; null for a bucket request)
     * and the signed sub-resource parameters, sorted ("?delete"). headers and params are those of
     * the request, any case for header names; params values are decoded (null for none).
     */
    public static String canonical(String strMethod, Map<String, String> headers, String strExpires,
                                   String strBucket, String strKey, Map<String, String> params)
    {
        TreeMap<String, String> headersToSign = new TreeMap<>();
        for(Map.Entry<String, String> header : headers.entrySet())
        {
            if(header.getKey() == null || header.getValue() == null)
                continue;
            String strLowerKey = header.getKey().toLowerCase();
            if(strLowerKey.equals("content-type") || strLowerKey.equals("content-md5") || strLowerKey.startsWith("x-oss-"))
                headersToSign.put(strLowerKey, header.getValue().trim());
        }
        headersToSign.put("date", strExpires);
        headersToSign.putIfAbsent("content-type", "");
        headersToSign.putIfAbsent("content-md5", "");

        StringBuilder sb = new StringBuilder();
        sb.append(strMethod).append('\n');
        for(Map.Entry<String, String> entry : headersToSign.entrySet())
        {
            if(entry.getKey().startsWith("x-oss-"))
                sb.append(entry.getKey()).append(':').append(entry.getValue());
            else
                sb.append(entry.getValue());
            sb.append('\n');
        }

        sb.append('/').append(strBucket).append('/');
        if(strKey != null)
            sb.append(strKey);

        TreeMap<String, String> subResources = new TreeMap<>();
        for(Map.Entry<String, String> param : params.entrySet())
        {
            if(SIGNED_PARAMETERS.contains(param.getKey()))
                subResources.put(param.getKey(), param.getValue());
        }
        char separator = '?';
        for(Map.Entry<String, String> entry : subResources.entrySet())
        {
            sb.append(separator).append(entry.getKey());
            if(entry.getValue() != null)
                sb.append('=').append(entry.getValue());
            separator = '&';
        }
        return sb.toString();
    }

    /**
     * Whether a request with this canonical string carries a valid signature: the query's
     * OSSAccessKeyId, Expires and Signature (decoded) as given in the URL. An expired one is not.
     */
    public static boolean check(String strCanonical, String strAccessKeyId, String strExpires, String strSignature)
    {
        if(!ACCESS_KEY_ID.equals(strAccessKeyId) || strExpires == null || strSignature == null)
            return false;
        if(!strExpires.equals(expires(strCanonical)))
            return false;
        try
        {
            if(Long.parseLong(strExpires) < System.currentTimeMillis() / 1000)
                return false;
        }
        catch(NumberFormatException e)
        {
            return false;
        }
        return MessageDigest.isEqual(sign(strCanonical).getBytes(StandardCharsets.US_ASCII),
                                     strSignature.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Percent-encoding as the app's HttpUtils.encodeUrl does it.
     */
    private static String encodeUrl(String strValue)
    {
        try
        {
            return URLEncoder.encode(strValue, "utf-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        }
        catch(UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
