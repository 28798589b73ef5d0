/*
 * Produces the canonical resource strings that get signed for cloud storage requests: listing,
 * putting, copying, getting, reading metadata and deleting objects. Each public method fills a
 * RequestMessageBuilder with the method, bucket, key, headers and parameters the real request
 * would carry. It then passes them through buildRequestMessage to CSSigner.getCanonicalResource.
 * Every method here sets URL-signature mode, so the Date header is always the fixed value from
 * buildRequestMessage, not the current time.
 */
package com.lorsalix.backuphelper.Base.CloudStorage;

import com.lorsalix.backuphelper.Base.CloudStorage.Auth.CSSigner;
import com.lorsalix.backuphelper.Base.CloudStorage.Http.HttpMethod;
import com.lorsalix.backuphelper.Base.CloudStorage.Internal.RequestMessage;
import com.lorsalix.backuphelper.Base.CloudStorage.Internal.RequestMessageBuilder;
import com.lorsalix.backuphelper.Base.CloudStorage.Internal.parser.RequestMarshallers;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.DeleteObjectsRequest;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.ObjectMetadata;
import com.lorsalix.backuphelper.Base.CloudStorage.Utils.CSUtils;
import com.lorsalix.backuphelper.Base.CloudStorage.Utils.DateUtils;
import com.lorsalix.backuphelper.Base.CloudStorage.Utils.HttpUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/*
构建各请求用于签名的Canonical字符串
 */
public class SignaturePreviousBuilder
{
    /**
     * Copies the builder's headers and parameters so the message does not share the builder's
     * maps, and sets the Date header by signing mode.
     */
    private RequestMessage buildRequestMessage(RequestMessageBuilder builder)
    {
        Map<String, String> sentHeaders = new HashMap<>(builder.getHeaders());

        // Create a map that retains the original parameter order
        Map<String, String> sentParameters = new LinkedHashMap<>(builder.getParameters());

        // Put the headers of interest in the request message
        if (builder.isUseUrlSignaure())
        {
            // URL-signature mode uses this fixed number instead of a date, so repeated builds of
            // the same request give the same header.
            sentHeaders.put("Date", String.valueOf(4102416000L));
        }
        else
        {
            sentHeaders.put("Date", DateUtils.formatRfc822Date(new Date()));
        }

        RequestMessage requestMessage = new RequestMessage();
        requestMessage.setHeaders(sentHeaders);
        requestMessage.setParameters(sentParameters);
        requestMessage.setMethod(builder.getMethod());

        return requestMessage;
    }

    /**
     * Bucket-level request, so the object key passed on is null.
     */
    public String listObjects(String strBucketName)
    {
        RequestMessageBuilder builder = new RequestMessageBuilder()
                                            .setUseUrlSignaure(true)
                                            .setMethod(HttpMethod.GET)
                                            .setBucketName(strBucketName);

        RequestMessage requestMessage = buildRequestMessage(builder);
        return CSSigner.getCanonicalResource(strBucketName, null, requestMessage);
    }

    public String putObject(String strBucketName, String strObjectKey, ObjectMetadata metadata)
    {
        // A null metadata becomes an empty ObjectMetadata so the header population step always has
        // an object to read.
        ObjectMetadata effectiveMetadata = (metadata == null) ? new ObjectMetadata() : metadata;
        Map<String, String> headers = new HashMap<>();
        CSUtils.populateRequestHeaders4ObjectMetadata(headers, effectiveMetadata);

        RequestMessageBuilder builder = new RequestMessageBuilder()
                                            .setUseUrlSignaure(true)
                                            .setMethod(HttpMethod.PUT)
                                            .setBucketName(strBucketName)
                                            .setObjectKey(strObjectKey)
                                            .setHeaders(headers);

        RequestMessage requestMessage = buildRequestMessage(builder);
        return CSSigner.getCanonicalResource(strBucketName, strObjectKey, requestMessage);
    }

    /**
     * The resource is built from the destination bucket and key. The source appears only in the
     * x-oss-copy-source header, as "/" + bucket + "/" + the UTF-8 URL-encoded key.
     */
    public String copyObject(String strSrcBucketName, String strSrcObjectKey, String strDstBucketName, String strDstObjectKey)
    {
        Map<String, String> headers = new HashMap<>();
        String sourceHeader = "/" + strSrcBucketName + "/" + HttpUtils.encodeUrl(strSrcObjectKey, "utf-8");
        headers.put("x-oss-copy-source", sourceHeader);

        RequestMessageBuilder builder = new RequestMessageBuilder()
                                            .setUseUrlSignaure(true)
                                            .setMethod(HttpMethod.PUT)
                                            .setBucketName(strDstBucketName)
                                            .setObjectKey(strDstObjectKey)
                                            .setHeaders(headers);

        RequestMessage requestMessage = buildRequestMessage(builder);
        return CSSigner.getCanonicalResource(strDstBucketName, strDstObjectKey, requestMessage);
    }

    public String getObject(String strBucketName, String strObjectKey)
    {
        RequestMessageBuilder builder = new RequestMessageBuilder()
                                            .setUseUrlSignaure(true)
                                            .setMethod(HttpMethod.GET)
                                            .setBucketName(strBucketName)
                                            .setObjectKey(strObjectKey);

        RequestMessage requestMessage = buildRequestMessage(builder);
        return CSSigner.getCanonicalResource(strBucketName, strObjectKey, requestMessage);
    }

    /**
     * Differs from getObject only in using HEAD.
     */
    public String getObjectMetadata(String strBucketName, String strObjectKey)
    {
        RequestMessageBuilder builder = new RequestMessageBuilder()
                                            .setUseUrlSignaure(true)
                                            .setMethod(HttpMethod.HEAD)
                                            .setBucketName(strBucketName)
                                            .setObjectKey(strObjectKey);

        RequestMessage requestMessage = buildRequestMessage(builder);
        return CSSigner.getCanonicalResource(strBucketName, strObjectKey, requestMessage);
    }

    public String deleteObject(String strBucketName, String strObjectKey)
    {
        RequestMessageBuilder builder = new RequestMessageBuilder()
                                            .setUseUrlSignaure(true)
                                            .setMethod(HttpMethod.DELETE)
                                            .setBucketName(strBucketName)
                                            .setObjectKey(strObjectKey);

        RequestMessage requestMessage = buildRequestMessage(builder);
        return CSSigner.getCanonicalResource(strBucketName, strObjectKey, requestMessage);
    }

    /**
     * The delete list is marshalled to bytes first because the headers are computed from that
     * body. The request targets the bucket with a "delete" parameter that has no value, and the
     * object key is null.
     */
    public String deleteObjects(String strBucketName, DeleteObjectsRequest deleteObjectsRequest)
    {
        byte[] bytesRaw = new RequestMarshallers.DeleteObjectsRequestMarshaller().marshall(deleteObjectsRequest);

        Map<String, String> headers = new HashMap<>();
        CSUtils.populateRequestHeaders4DeleteObjects(headers, bytesRaw);

        Map<String, String> parameters = new LinkedHashMap<>();
        // A null value marks a parameter with a name only; LinkedHashMap allows null values.
        parameters.put("delete", null);

        RequestMessageBuilder builder = new RequestMessageBuilder()
                                            .setUseUrlSignaure(true)
                                            .setMethod(HttpMethod.POST)
                                            .setBucketName(strBucketName)
                                            .setHeaders(headers)
                                            .setParameters(parameters);

        RequestMessage requestMessage = buildRequestMessage(builder);
        return CSSigner.getCanonicalResource(strBucketName, null, requestMessage);
    }
}
