package com.lorsalix.backuphelper.Base.CloudStorage.Internal;

import com.lorsalix.backuphelper.Base.CloudStorage.Auth.CSCredentials;
import com.lorsalix.backuphelper.Base.CloudStorage.Auth.CSSigner;
import com.lorsalix.backuphelper.Base.CloudStorage.Exception.CSException;
import com.lorsalix.backuphelper.Base.CloudStorage.Exception.ClientException;
import com.lorsalix.backuphelper.Base.CloudStorage.Http.HttpClient;
import com.lorsalix.backuphelper.Base.CloudStorage.Http.HttpMethod;
import com.lorsalix.backuphelper.Base.CloudStorage.Internal.parser.RequestMarshallers;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.AppendObjectRequest;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.AppendObjectResult;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.CSObject;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.CopyObjectRequest;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.CopyObjectResult;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.DeleteObjectsRequest;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.DeleteObjectsResult;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.GetObjectRequest;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.ListObjectsRequest;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.ObjectListing;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.ObjectMetadata;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.ObjectSummary;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.PutObjectRequest;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.PutObjectResult;
import com.lorsalix.backuphelper.Base.CloudStorage.SignatureMgr;
import com.lorsalix.backuphelper.Base.CloudStorage.Utils.CSUtils;
import com.lorsalix.backuphelper.Base.CloudStorage.Utils.HttpUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the object requests of CloudStorage over HTTP and turns the replies into model objects.
 *
 * Every request is authorised with a URL signature: the signature string, which is the query
 * "OSSAccessKeyId=...&amp;Expires=...&amp;Signature=..." issued for the request's canonical string, is
 * appended to the URL. In signed mode that string is the one given to the constructor; otherwise
 * (the app holds no keys) it comes from SignatureMgr, which has it cached when the caller prepared
 * the request with SignaturePreviousBuilder between beginSignature() and endSignature().
 *
 * A bucket is addressed as a host name prefix ("bucket.endpoint/key"), except on an endpoint
 * given as an IP address or localhost, where it is the first path segment ("endpoint/bucket/key").
 *
 * Server errors throw CSException; a request that got no reply throws ClientException after the
 * retries: up to MAX_RETRY_COUNT, or until it succeeds when bAlwaysRetry is set.
 */
public class CSObjectOperation
{
    private static final int    MAX_RETRY_COUNT     = 3;
    private static final long   RETRY_INTERVAL      = 1000;

    /**
     * Fixed expiry of every URL signature, the same one SignaturePreviousBuilder signs.
     */
    private static final String URL_SIGNATURE_EXPIRES = String.valueOf(4102416000L);

    private URI             m_uriEndpoint;
    private CSCredentials   m_csCredentials;
    private String          m_strSignature;
    private boolean         m_bAlwaysRetry;
    private HttpClient      m_httpClient = new HttpClient();

    public CSObjectOperation(URI uriEndpoint, CSCredentials credentials, boolean bAlwaysRetry)
    {
        m_uriEndpoint = uriEndpoint;
        m_csCredentials = credentials;
        m_bAlwaysRetry = bAlwaysRetry;
    }

    public CSObjectOperation(URI uriEndpoint, String strSignature, boolean bAlwaysRetry)
    {
        m_uriEndpoint = uriEndpoint;
        m_strSignature = strSignature;
        m_bAlwaysRetry = bAlwaysRetry;
    }

    public PutObjectResult putObject(PutObjectRequest putObjectRequest) throws CSException, ClientException
    {
        ObjectMetadata metadata = (putObjectRequest.getMetadata() == null) ? new ObjectMetadata() : putObjectRequest.getMetadata();
        Map<String, String> headers = new HashMap<>();
        CSUtils.populateRequestHeaders4ObjectMetadata(headers, metadata);
        if (putObjectRequest.getFile() != null)
            headers.put("Content-Length", String.valueOf(putObjectRequest.getFile().length()));

        RequestMessageBuilder builder = new RequestMessageBuilder()
                                            .setUseUrlSignaure(true)
                                            .setMethod(HttpMethod.PUT)
                                            .setBucketName(putObjectRequest.getBucketName())
                                            .setObjectKey(putObjectRequest.getObjectKey())
                                            .setHeaders(headers);

        send(builder, putObjectRequest.getContent(), putObjectRequest.getFile()).close();
        return new PutObjectResult();
    }

    public AppendObjectResult appendObject(AppendObjectRequest appendObjectRequest) throws CSException, ClientException
    {
        ObjectMetadata metadata = (appendObjectRequest.getMetadata() == null) ? new ObjectMetadata() : appendObjectRequest.getMetadata();
        Map<String, String> headers = new HashMap<>();
        CSUtils.populateRequestHeaders4ObjectMetadata(headers, metadata);

        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("append", null);
        parameters.put("position", String.valueOf(appendObjectRequest.getPosition()));

        RequestMessageBuilder builder = new RequestMessageBuilder()
                                            .setUseUrlSignaure(true)
                                            .setMethod(HttpMethod.POST)
                                            .setBucketName(appendObjectRequest.getBucketName())
                                            .setObjectKey(appendObjectRequest.getObjectKey())
                                            .setHeaders(headers)
                                            .setParameters(parameters);

        send(builder, appendObjectRequest.getContent(), null).close();
        return new AppendObjectResult();
    }

    public CopyObjectResult copyObject(CopyObjectRequest copyObjectRequest) throws CSException, ClientException
    {
        // Same headers as SignaturePreviousBuilder.copyObject.
        Map<String, String> headers = new HashMap<>();
        headers.put("x-oss-copy-source", "/" + copyObjectRequest.getSrcBucketName() + "/"
                + HttpUtils.encodeUrl(copyObjectRequest.getSrcObjectKey(), "utf-8"));

        RequestMessageBuilder builder = new RequestMessageBuilder()
                                            .setUseUrlSignaure(true)
                                            .setMethod(HttpMethod.PUT)
                                            .setBucketName(copyObjectRequest.getDstBucketName())
                                            .setObjectKey(copyObjectRequest.getDstObjectKey())
                                            .setHeaders(headers);

        send(builder, null, null).close();
        return new CopyObjectResult();
    }

    /**
     * The content of the returned object reads from the open connection; the caller closes it.
     */
    public CSObject getObject(GetObjectRequest getObjectRequest) throws CSException, ClientException
    {
        Map<String, String> headers = new HashMap<>();
        long[] range = getObjectRequest.getRange();
        if (range != null) {
            // A negative end leaves the range open: "bytes=0-" is the whole object.
            headers.put("Range", "bytes=" + range[0] + "-" + (range[1] < 0 ? "" : String.valueOf(range[1])));
        }

        RequestMessageBuilder builder = new RequestMessageBuilder()
                                            .setUseUrlSignaure(true)
                                            .setMethod(HttpMethod.GET)
                                            .setBucketName(getObjectRequest.getBucketName())
                                            .setObjectKey(getObjectRequest.getObjectKey())
                                            .setHeaders(headers);

        ResponseMessage response = send(builder, null, null);

        CSObject csObject = new CSObject();
        csObject.setObjectKey(getObjectRequest.getObjectKey());
        csObject.setObjectMetadata(parseObjectMetadata(response.getHeaders()));
        csObject.setContent(response.getContent());
        return csObject;
    }

    public ObjectMetadata getObjectMetadata(String strBucketName, String strObjectKey) throws CSException, ClientException
    {
        RequestMessageBuilder builder = new RequestMessageBuilder()
                                            .setUseUrlSignaure(true)
                                            .setMethod(HttpMethod.HEAD)
                                            .setBucketName(strBucketName)
                                            .setObjectKey(strObjectKey);

        ResponseMessage response = send(builder, null, null);
        response.close();
        return parseObjectMetadata(response.getHeaders());
    }

    public void deleteObject(String strBucketName, String strObjectKey) throws CSException, ClientException
    {
        RequestMessageBuilder builder = new RequestMessageBuilder()
                                            .setUseUrlSignaure(true)
                                            .setMethod(HttpMethod.DELETE)
                                            .setBucketName(strBucketName)
                                            .setObjectKey(strObjectKey);

        send(builder, null, null).close();
    }

    public DeleteObjectsResult deleteObjects(DeleteObjectsRequest deleteObjectsRequest) throws CSException, ClientException
    {
        // Same body, headers and parameters as SignaturePreviousBuilder.deleteObjects.
        byte[] bytesRaw = new RequestMarshallers.DeleteObjectsRequestMarshaller().marshall(deleteObjectsRequest);

        Map<String, String> headers = new HashMap<>();
        CSUtils.populateRequestHeaders4DeleteObjects(headers, bytesRaw);

        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("delete", null);

        RequestMessageBuilder builder = new RequestMessageBuilder()
                                            .setUseUrlSignaure(true)
                                            .setMethod(HttpMethod.POST)
                                            .setBucketName(deleteObjectsRequest.getBucketName())
                                            .setHeaders(headers)
                                            .setParameters(parameters);

        ResponseMessage response = send(builder, new ByteArrayInputStream(bytesRaw), null);

        // <DeleteResult><Deleted><Key>k</Key></Deleted>...</DeleteResult>; in quiet mode the
        // reply lists no deleted keys and may have no body at all.
        List<String> listDeleted = new ArrayList<>();
        for (String[] element : parseXml(response)) {
            if (element[0].equals("Deleted/Key"))
                listDeleted.add(element[1]);
        }
        return new DeleteObjectsResult(listDeleted);
    }

    public ObjectListing listObjects(ListObjectsRequest listObjectsRequest) throws CSException, ClientException
    {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (listObjectsRequest.getPrefix() != null)
            parameters.put("prefix", listObjectsRequest.getPrefix());
        if (listObjectsRequest.getMarker() != null)
            parameters.put("marker", listObjectsRequest.getMarker());
        if (listObjectsRequest.getMaxKeys() != null)
            parameters.put("max-keys", String.valueOf(listObjectsRequest.getMaxKeys()));
        if (listObjectsRequest.getDelimiter() != null)
            parameters.put("delimiter", listObjectsRequest.getDelimiter());

        RequestMessageBuilder builder = new RequestMessageBuilder()
                                            .setUseUrlSignaure(true)
                                            .setMethod(HttpMethod.GET)
                                            .setBucketName(listObjectsRequest.getBucketName())
                                            .setParameters(parameters);

        ResponseMessage response = send(builder, null, null);

        // <ListBucketResult> holds <Contents><Key>, <CommonPrefixes><Prefix> and, when the
        // listing is truncated, <NextMarker>.
        ObjectListing listing = new ObjectListing();
        for (String[] element : parseXml(response)) {
            if (element[0].equals("Contents/Key")) {
                ObjectSummary summary = new ObjectSummary();
                summary.setObjectKey(element[1]);
                listing.getObjectSummaries().add(summary);
            } else if (element[0].equals("CommonPrefixes/Prefix")) {
                listing.getCommonPrefixes().add(element[1]);
            } else if (element[0].equals("ListBucketResult/NextMarker")) {
                listing.setNextMarker(element[1]);
            }
        }
        return listing;
    }

    /**
     * Signs and sends the request, retrying when it gets no reply, and returns the 2xx reply.
     * The body is either content, whose length is the Content-Length header, or the file, which
     * is opened again for each try. content is re-read from a mark on a retry; a stream that
     * cannot do that is not retried.
     */
    private ResponseMessage send(RequestMessageBuilder builder, InputStream content, File file) throws CSException, ClientException
    {
        String strCanonical = CSSigner.getCanonicalResource(builder.getBucketName(), builder.getObjectKey(), buildRequestMessage(builder));

        Map<String, String> headers = new HashMap<>(builder.getHeaders());
        long lContentLength = headers.containsKey("Content-Length") ? Long.parseLong(headers.get("Content-Length")) : 0;
        if (builder.getMethod() == HttpMethod.PUT || builder.getMethod() == HttpMethod.POST)
            headers.put("Content-Length", String.valueOf(lContentLength));

        boolean bCanRetry = (content == null) || content.markSupported();
        if (content != null && content.markSupported())
            content.mark((int) Math.min(lContentLength + 1, Integer.MAX_VALUE));

        int nRetryCount = 0;
        while (true) {
            ClientException clientException;
            InputStream is = content;
            try {
                if (file != null)
                    is = new FileInputStream(file);

                String strUrl = buildUrl(builder, getSignature(strCanonical));
                ResponseMessage response = m_httpClient.execute(new HttpRequest(builder.getMethod(), strUrl, headers, is, lContentLength));
                if (response.isSuccessful())
                    return response;

                // A stale cached signature is refused with 403; it is dropped so that the next
                // request fetches a new one.
                if (response.getStatusCode() == 403 && m_strSignature == null)
                    SignatureMgr.getInstance().eraseSignature(strCanonical);
                throw parseError(response);

            } catch (CSException e) {
                throw e;
            } catch (ClientException e) {
                clientException = e;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw newClientException("Request interrupted.", "Interrupted", e);
            } catch (Exception e) {
                clientException = newClientException("Request failed: " + e, "NetworkError", e);
            } finally {
                if (file != null && is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {}
                }
            }

            if (!bCanRetry || (!m_bAlwaysRetry && nRetryCount >= MAX_RETRY_COUNT))
                throw clientException;
            nRetryCount++;

            try {
                if (content != null)
                    content.reset();
                Thread.sleep(RETRY_INTERVAL);
            } catch (IOException e) {
                throw clientException;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw newClientException("Request interrupted.", "Interrupted", e);
            }
        }
    }

    /**
     * The signed parts of the request, as SignaturePreviousBuilder builds them.
     */
    private RequestMessage buildRequestMessage(RequestMessageBuilder builder)
    {
        Map<String, String> sentHeaders = new HashMap<>(builder.getHeaders());
        sentHeaders.put("Date", URL_SIGNATURE_EXPIRES);

        RequestMessage requestMessage = new RequestMessage();
        requestMessage.setHeaders(sentHeaders);
        requestMessage.setParameters(new LinkedHashMap<>(builder.getParameters()));
        requestMessage.setMethod(builder.getMethod());
        return requestMessage;
    }

    private String getSignature(String strCanonical) throws ClientException
    {
        if (m_strSignature != null)
            return m_strSignature;
        return SignatureMgr.getInstance().requestSignature(strCanonical, false);
    }

    private String buildUrl(RequestMessageBuilder builder, String strSignature)
    {
        String strHost = m_uriEndpoint.getHost();
        boolean bPathStyle = strHost.equals("localhost") || strHost.matches("[0-9.]+") || strHost.contains(":");

        StringBuilder sb = new StringBuilder();
        sb.append(m_uriEndpoint.getScheme()).append("://");
        if (!bPathStyle)
            sb.append(builder.getBucketName()).append('.');
        sb.append(m_uriEndpoint.getRawAuthority()).append('/');
        if (bPathStyle)
            sb.append(builder.getBucketName()).append('/');

        // Each path segment of the key is encoded on its own, so that '/' stays a separator.
        if (builder.getObjectKey() != null) {
            String[] segments = builder.getObjectKey().split("/", -1);
            for (int i = 0; i < segments.length; i++) {
                if (i > 0)
                    sb.append('/');
                sb.append(HttpUtils.encodeUrl(segments[i], "utf-8"));
            }
        }

        char separator = '?';
        for (Map.Entry<String, String> param : builder.getParameters().entrySet()) {
            sb.append(separator).append(HttpUtils.encodeUrl(param.getKey(), "utf-8"));
            if (param.getValue() != null)
                sb.append('=').append(HttpUtils.encodeUrl(param.getValue(), "utf-8"));
            separator = '&';
        }
        sb.append(separator).append(strSignature);

        return sb.toString();
    }

    /**
     * Length and "x-oss-meta-" user metadata of the reply headers.
     */
    private ObjectMetadata parseObjectMetadata(Map<String, String> headers)
    {
        ObjectMetadata metadata = new ObjectMetadata();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            String strLowerKey = header.getKey().toLowerCase();
            if (strLowerKey.equals("content-length"))
                metadata.setContentLength(Long.parseLong(header.getValue()));
            else if (strLowerKey.startsWith(CSUtils.USER_METADATA_PREFIX))
                metadata.addUserMetadata(strLowerKey.substring(CSUtils.USER_METADATA_PREFIX.length()), header.getValue());
        }
        return metadata;
    }

    /**
     * Error of a non-2xx reply, from its &lt;Error&gt;&lt;Code/&gt;&lt;Message/&gt;&lt;RequestId/&gt;&lt;/Error&gt;
     * body. A reply without one (HEAD, 404) gets its code from the status.
     */
    private CSException parseError(ResponseMessage response) throws ClientException
    {
        String strCode = null;
        String strMessage = "HTTP status " + response.getStatusCode();
        String strRequestId = null;
        List<String[]> listElements = new ArrayList<>();
        try {
            listElements = parseXml(response);
        } catch (ClientException e) {
            // A body that is not XML, such as an HTML error page, gives no details.
        }
        for (String[] element : listElements) {
            if (element[0].equals("Error/Code"))
                strCode = element[1];
            else if (element[0].equals("Error/Message"))
                strMessage = element[1];
            else if (element[0].equals("Error/RequestId"))
                strRequestId = element[1];
        }

        if (strCode == null) {
            switch (response.getStatusCode()) {
                case 404: strCode = "NoSuchKey"; break;
                case 403: strCode = "AccessDenied"; break;
                default: strCode = "Unknown"; break;
            }
        }
        if (strRequestId == null)
            strRequestId = response.getHeaders().get("x-oss-request-id");

        return new CSException(strMessage, strCode, strRequestId);
    }

    /**
     * Reads the whole reply body, closes the reply and returns the text of each element as
     * {"Parent/Name", text}, in document order. No body gives an empty list.
     */
    private List<String[]> parseXml(ResponseMessage response) throws ClientException
    {
        List<String[]> listElements = new ArrayList<>();
        try {
            InputStream is = response.getContent();
            if (is == null)
                return listElements;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int nReadLength;
            while ((nReadLength = is.read(buffer)) != -1)
                bos.write(buffer, 0, nReadLength);
            if (bos.size() == 0)
                return listElements;

            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new ByteArrayInputStream(bos.toByteArray()), "UTF-8");

            Deque<String> stackNames = new ArrayDeque<>();
            StringBuilder text = new StringBuilder();
            for (int nEvent = parser.getEventType(); nEvent != XmlPullParser.END_DOCUMENT; nEvent = parser.next()) {
                if (nEvent == XmlPullParser.START_TAG) {
                    stackNames.push(parser.getName());
                    text.setLength(0);
                } else if (nEvent == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (nEvent == XmlPullParser.END_TAG) {
                    String strName = stackNames.pop();
                    String strParent = stackNames.isEmpty() ? "" : stackNames.peek();
                    listElements.add(new String[] {strParent + "/" + strName, text.toString()});
                    text.setLength(0);
                }
            }
            return listElements;

        } catch (Exception e) {
            throw newClientException("Cannot read the reply: " + e, "InvalidResponse", e);
        } finally {
            response.close();
        }
    }

    private static ClientException newClientException(String strMessage, String strErrorCode, Throwable cause)
    {
        ClientException e = new ClientException(strMessage, strErrorCode, null);
        e.initCause(cause);
        return e;
    }
}
