/*
 * Wraps a CloudStorage client bound to one bucket, turning uploads, metadata lookups, downloads,
 * copies, deletes and paged listings into calls that return a boolean, null or a result object
 * instead of throwing CSException or ClientException. Each network method is timed through
 * TestPerf at level 5. When Debug.bEnableBreakNetworkManual is on, most of them can fail early
 * through isBreakNetwork. A separate signing path runs alongside: beginSignature creates a builder
 * and a list, each *Signature call appends one canonical request string in call order, and
 * endSignature hands the list to SignatureMgr and drops it. Folders are zero-byte objects whose
 * user metadata records a content length and a valid size.
 */
package com.lorsalix.backuphelper.Base.CloudStorage;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.CloudStorage.Auth.CSCredentials;
import com.lorsalix.backuphelper.Base.CloudStorage.Exception.CSException;
import com.lorsalix.backuphelper.Base.CloudStorage.Exception.ClientException;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.CSObject;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.DeleteObjectsRequest;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.DeleteObjectsResult;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.GetObjectRequest;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.ListObjectsRequest;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.ObjectListing;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.ObjectMetadata;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.ObjectSummary;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.PutObjectRequest;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Test.TestPerf;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/*
*   beginSignature()之后收集各操作的签名请求，endSignature()调用时统一提交给SignatureMgr获取真实签名
*/

public class ASCloudStorage
{

    /**
     * User-metadata key holding a length as a decimal string; getMetadata also writes "-1" under
     * it to mark an object that was not found, and existObject reads that marker.
     */
    private final String CONTENT_LENGTH                 = "contentlength";
    /**
     * User-metadata key paired with CONTENT_LENGTH on folder objects; putFolderMetadata asserts it
     * is not larger than the content length.
     */
    private final String VALID_SIZE                     = "validsize";

    /**
     * Non-null only between beginSignature and endSignature; the *Signature methods check for null
     * and silently do nothing outside that window.
     */
    private SignaturePreviousBuilder                    m_signPreBuilder;
        /**
         * Canonical strings, one per *Signature call and in the same order as the calls;
         * SignatureMgr relies on that order, so nothing should reorder or dedupe it.
         */
        private List<String>                            m_signPreList;

    private CloudStorage                                m_cloudStorage;

    /**
     * Period of the simulated network failure: with the debug flag on, every 7th guarded call
     * fails.
     */
    private final int                                   NETWORK_BREAK_BASELINE  = 7;
    /**
     * Counts guarded calls only while the debug flag is on, so the failures start counting from
     * the first call made after the flag is set.
     */
    private int                                         m_nInvokeNumber         = 0;

    /**
     * Bucket used by every request and every canonical string this class builds.
     */
    private String                                      m_strBucketName         = "sample-storage-bucket";
    private String                                      m_strEndpoint           = "https://oss-cn-hangzhou.aliyuncs.com";


    /**
     * 初始化ASCloudStorage
     * @param bAlwaysRetry 是否无限重试，直到成功
     */
    public ASCloudStorage(boolean bAlwaysRetry)
    {
        // 这里将accessKey和secretKey设置为null
        CSCredentials csCredentials = new CSCredentials(null,null);
        // The credentials carry no keys, and signing goes through the SignatureMgr batch started
        // by beginSignature.
        // A stored setting (sp_user strCloudEndpoint) takes the place of the built-in endpoint.
        String strEndpoint = AppMain.GetApplication().getLCC().getUserSharedPerfs().getCloudEndpoint(m_strEndpoint);
        // bAlwaysRetry is passed straight to CloudStorage, which decides how failures are retried.
        m_cloudStorage = new CloudStorage(strEndpoint, csCredentials, bAlwaysRetry);
    }

    private boolean isBreakNetwork()
    {

        // Debug-only failure injection: the counter only advances while the flag is set.
        if (Debug.bEnableBreakNetworkManual) {
            m_nInvokeNumber++;

            // The check runs after the increment, so calls 7, 14, 21 and so on return true; the
            // caller then reports failure without touching the network.
            if ((m_nInvokeNumber % NETWORK_BREAK_BASELINE) == 0)
                return true;
        }

        return false;
    }

    /**
     * 不无限重试的网络访问
     */
    public ASCloudStorage()
    {
        // The no-argument form does not retry forever.
        this(false);
    }

    public boolean beginSignature()
    {
        // Starting again discards any list gathered since the previous beginSignature that
        // endSignature never submitted.
        m_signPreBuilder = new SignaturePreviousBuilder();
        m_signPreList = new ArrayList<>();
        return true;
    }

    /**
     * Returns the live list rather than a copy, so endSignature's clear also empties any reference
     * a caller kept.
     */
    public List<String> getSignPreList() { return m_signPreList; }

    /**
     * 这里注意signature列表要和operation列表的顺序要一致
     */
    public void setSignPreList(List<String> listKeys) { m_signPreList.addAll(listKeys); }

    /**
     * Call only after beginSignature; the list is cleared and set to null afterwards. It returns
     * true only if SignatureMgr accepted the whole list without a ClientException.
     */
    public boolean endSignature()
    {
        boolean bResult = false;
        try {
            SignatureMgr.getInstance().requestSignatureList(m_signPreList);
            bResult = true;
        } catch (ClientException e) {
        }
        // Closing the window makes later *Signature calls no-ops until the next beginSignature.
        m_signPreBuilder = null;

        m_signPreList.clear();
        m_signPreList = null;

        return bResult;
    }

    /**
     * 上传一个文件
     * @param strFileName 在bucket中的文件名
     * @param buffer 要上传的文件的内容
     * @return boolean
     * true : 上传成功
     * false : 上传失败
     */

    public boolean putFile(String strFileName, byte[] buffer, int nOffset, int nSize)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(5, "AS::ASCloudStorage::putFile()");

        boolean bResult = false;

        if (buffer != null) {
            // Streams only buffer[nOffset, nOffset+nSize), and the declared content length is set
            // to the same nSize so the two match.
            InputStream content = new ByteArrayInputStream(buffer, nOffset, nSize);
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(nSize);

            // putObject already catches the client exceptions and reports them as false.
            if (putObject(strFileName, content, metadata))
                bResult = true;
        }

        if (bTPRet)
            tp.end(5, "AS::ASCloudStorage::putFile()");

        return bResult;
    }
    public boolean putFile(String strFileName, byte[] buffer)
    {
        // Uploads the whole array, so the buffer must be non-null here because its length is read
        // before the overload's null check.
        return putFile(strFileName, buffer, 0, buffer.length);
    }
    /**
     * 上传一个文件
     * @param strFileName 在bucket中的文件名
     * @param file 要上传的文件
     * @return boolean
     * true : 上传成功
     * false : 上传失败
     */
    public boolean putFile(String strFileName, File file)
    {
        boolean bResult = false;

        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(5, "AS:ASCloudStorage::putFile()::File");

        try {

            // Any of these checks fails means false without a request, and an empty file is also
            // rejected.
            if (!file.exists()) {
                // TODO log this : file not exists
                return false;
            }

            if (!file.isFile()) {
                // TODO log this : file is not a normal file
                return false;
            }

            if (!file.canRead()) {
                // TODO log this : can not read this file
                return false;
            }

            if (file.length() == 0) {
                // TODO log this : file is empty
                return false;
            }

            // Uploads straight from the File through PutObjectRequest, bypassing putObject, so
            // this path has no isBreakNetwork check and no extra buffering.
            PutObjectRequest request = new PutObjectRequest(m_strBucketName, strFileName, file);
            m_cloudStorage.putObject(request);

            bResult = true;
        } catch (CSException e) {
            // TODO log this
            e.printStackTrace();
        } catch (ClientException e) {
            // TODO log this
            e.printStackTrace();
        } finally {

            if (bTPRet)
                tp.end(5, "AS:ASCloudStorage::putFile()::File");
        }

        return bResult;
    }

    public void putFileSignature(String strFileName)
    {
        // Signs with null metadata, unlike putFile's byte form, which sets a content length.
        putObjectSignature(strFileName, null);
    }

    public boolean putFolder(String strFolderName)
    {
        // A plain folder records 0 for both content length and valid size.
        return putFolderMetadata(strFolderName, 0, 0);
    }

    public boolean putFolderMetadata(String strFolderName, long lContentLength, long lValidSize)
    {
        // Active only when assertions are enabled; otherwise inconsistent sizes are stored as
        // given.
        assert lContentLength >= lValidSize;

        ObjectMetadata metadata = new ObjectMetadata();
        // The object body is empty; the sizes live only in user metadata. For example (4096, 1000)
        // stores "4096" and "1000".
        metadata.setContentLength(0);

        metadata.addUserMetadata(CONTENT_LENGTH, String.valueOf(lContentLength));
        metadata.addUserMetadata(VALID_SIZE, String.valueOf(lValidSize));

        return putFolderMetadata(strFolderName, metadata);
    }

    public boolean putFolderMetadata(String strFolderName, ObjectMetadata metadata)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(5, "AS::ASCloudStorage::putFolderMetadata1()");

        boolean bResult = false;

        // A zero-length stream is the folder body, so the object exists only to carry its key and
        // metadata.
        byte[] buffer = new byte[0];
        InputStream content = new ByteArrayInputStream(buffer);
        if (putObject(strFolderName, content, metadata))
            bResult = true;

        if (bTPRet)
            tp.end(5, "AS::ASCloudStorage::putFolderMetadata1()");

        return bResult;
    }

    public void putFolderSignature(String strFolderName)
    {
        putFolderSignature(strFolderName, 0, 0);
    }

    public void putFolderSignature(String strFolderName, long lContentLength, long lValidSize)
    {
        // Builds metadata the same way putFolderMetadata does, without the assertion.
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(0);

        metadata.addUserMetadata(CONTENT_LENGTH, String.valueOf(lContentLength));
        metadata.addUserMetadata(VALID_SIZE, String.valueOf(lValidSize));

        putFolderSignature(strFolderName, metadata);
    }

    public void putFolderSignature(String strFolderName, ObjectMetadata metadata)
    {
        putObjectSignature(strFolderName, metadata);
    }

    private boolean putObject(String strObjectKey, InputStream content, ObjectMetadata metadata)
    {
        boolean bResult = false;

        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(5, "AS::ASCloudStorage::putObject()");

        if (isBreakNetwork())
            return false;

        try {
            // Wraps in a 256 KiB (262144-byte) buffer before handing the stream to the client.
            content = new BufferedInputStream(content, 1024*256);
            m_cloudStorage.putObject(m_strBucketName, strObjectKey, content, metadata);
            bResult = true;

        } catch (CSException e) {

            // 上传失败
            e.printStackTrace();

        } catch (ClientException e) {

            // TODO log this
            e.printStackTrace();

        } finally {

            if (bTPRet)
                tp.end(5, "AS::ASCloudStorage::putObject()");

        }

        return bResult;
    }

    private void putObjectSignature(String strObjectKey, ObjectMetadata metadata)
    {
        // Outside a begin/end window there is no builder or list, so the request is skipped rather
        // than queued.
        if (m_signPreBuilder == null || m_signPreList == null) {
            // TODO log this
            return ;
        }

        // The builder returns the canonical string for this request, and its list position ties it
        // to the matching operation.
        String strCanonical = m_signPreBuilder.putObject(m_strBucketName, strObjectKey, metadata);
        m_signPreList.add(strCanonical);
    }

    public ObjectMetadata getMetadata(String strObjectKey)
    {
        ObjectMetadata metadata = null;

        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(5, "AS::ASCloudStorage::getMetadata()");

        if (isBreakNetwork())
            return metadata;

        try {

           metadata = m_cloudStorage.getObjectMetadata(m_strBucketName, strObjectKey);

        } catch (CSException e) {

            // A missing key is treated as a successful lookup: a synthetic metadata with
            // contentlength "-1" comes back instead of null. Any other service error leaves null.
            if (e.getErrorCode().equalsIgnoreCase("NoSuchKey")) {

                metadata = new ObjectMetadata();
                metadata.addUserMetadata(CONTENT_LENGTH, String.valueOf(-1)); // -1的contentLength表示文件在oss上不存在

            } else {

                // TODO log this
                e.printStackTrace();

            }

        } catch (ClientException e) {

            // TODO log this
            e.printStackTrace();

        } finally {

            if (bTPRet)
                tp.end(5, "AS::ASCloudStorage::getMetadata()");
        }

        return metadata;
    }

    public void getMetadataSignature(String strObjectKey)
    {
        if (m_signPreBuilder == null || m_signPreList == null) {
            // TODO log this
            return ;
        }
        // Shared by existObject's signing, since existObject is a metadata lookup.
        String strCanonical = m_signPreBuilder.getObjectMetadata(m_strBucketName, strObjectKey);
        m_signPreList.add(strCanonical);
    }

    public CSObject getObject(String strObjectKey,long range1, long range2)
    {
        CSObject object = null;

        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(5, "AS::ASCloudStorage::getObject()");

        if (isBreakNetwork())
            return object;

        try{

            GetObjectRequest getObjectRequest = new GetObjectRequest(m_strBucketName, strObjectKey);
            // The two bounds go to GetObjectRequest unchanged; the one-argument overload passes 0
            // and -1.
            getObjectRequest.setRange(range1, range2);
            object = m_cloudStorage.getObject(getObjectRequest);

        } catch (CSException e) {
            // TODO log this
            e.printStackTrace();

        } catch (ClientException e) {
            // TODO log this
            e.printStackTrace();

        } finally {

            if (bTPRet)
                tp.end(5, "AS::ASCloudStorage::getObject()");
        }

        return object;
    }

    public CSObject getObject(String strObjectKey)
    {
        return getObject(strObjectKey, 0, -1);
    }

    public void getObjectSignature(String strObjectKey)
    {
        if (m_signPreBuilder == null || m_signPreList == null) {
            // TODO log this
            return ;
        }
        String strCanonical = m_signPreBuilder.getObject(m_strBucketName, strObjectKey);
        m_signPreList.add(strCanonical);
    }

    public boolean copyObject(String strSrcObjectKey, String strDstObjectKey)
    {
        boolean bResult = false;

        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(5, "AS::ASCloudStorage::copyObject()");

        if (isBreakNetwork())
            return bResult;

        try {

            // Source and destination are both in m_strBucketName.
            m_cloudStorage.copyObject(m_strBucketName, strSrcObjectKey, m_strBucketName, strDstObjectKey);
            bResult = true;

        } catch (CSException e) {

            // TODO log this
            e.printStackTrace();

        } catch (ClientException e) {

            // TODO log this
            e.printStackTrace();

        } finally {

            if (bTPRet)
                tp.end(5, "AS::ASCloudStorage::copyObject()");
        }

        return bResult;
    }

    public void copyObjectSignature(String strSrcObjectKey, String strDstObjectKey)
    {
        if (m_signPreBuilder == null || m_signPreList == null) {
            // TODO log this
            return ;
        }
        String strCanonical = m_signPreBuilder.copyObject(m_strBucketName, strSrcObjectKey, m_strBucketName, strDstObjectKey);
        m_signPreList.add(strCanonical);
    }

    public boolean deleteObject(String strObjectKey)
    {
        boolean bResult = false;

        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(5, "AS::ASCloudStorage::deleteObject()");

        if (isBreakNetwork())
            return bResult;

        try {

            m_cloudStorage.deleteObject(m_strBucketName, strObjectKey);
            bResult = true;

        } catch (CSException e) {

            e.printStackTrace();

        } catch (ClientException e) {

            e.printStackTrace();

        } finally {

            if (bTPRet)
                tp.end(5, "AS::ASCloudStorage::deleteObject()");
        }

        return bResult;
    }

    public void deleteObjectSignature(String strObjectKey)
    {
        if (m_signPreBuilder == null || m_signPreList == null) {
            // TODO log this
            return ;
        }
        String strCanonical = m_signPreBuilder.deleteObject(m_strBucketName, strObjectKey);
        m_signPreList.add(strCanonical);
    }

    public boolean deleteObjects(List<String> listKeys)
    {
        boolean bResult = false;

        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(5, "AS::ASCloudStorage::deleteObjects()");

        // An empty key list returns false without sending a request.
        if (listKeys.size() == 0)
            return bResult;

        if (isBreakNetwork())
            return bResult;

        try {

            // 分批请求删除，每批最多1000个文件
            int i = 0;
            while (i < listKeys.size()) {

                int begin = i;
                // Takes at most 1000 keys per request. For example, 2500 keys give the batches
                // [0,1000), [1000,2000) and [2000,2500).
                int end = begin + ((listKeys.size() - begin >= 1000) ? 1000 : listKeys.size() - begin);

                DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(m_strBucketName);
                // subList is a view of listKeys, so the caller's list must not change while the
                // batches are sent.
                deleteObjectsRequest.setObjectKeys(listKeys.subList(begin, end));
                // Quiet mode is set on every batch, and the signing path uses the same setting.
                deleteObjectsRequest.setQuiet(true);

                DeleteObjectsResult deleteResult = m_cloudStorage.deleteObjects(deleteObjectsRequest);

                // A batch with a null deleted-object list ends the loop with false; batches
                // already sent are not undone.
                if (deleteResult.getDeletedObjects() == null)
                    return bResult;

                i += end - begin;
            }

            bResult = true;

        } catch (CSException e) {
            // TODO log this
            e.printStackTrace();

        } catch (ClientException e) {
            // TODO log this
            e.printStackTrace();

        } finally {

            if (bTPRet)
                tp.end(5, "AS::ASCloudStorage::deleteObjects()");
        }

        return bResult;
    }

    public void deleteObjectsSignature(List<String> listKeys)
    {
        if (m_signPreBuilder == null || m_signPreList == null) {
            // TODO log this
            return ;
        }
        // Builds one request over the whole list, not split into 1000-key batches.
        DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(m_strBucketName);
        deleteObjectsRequest.setObjectKeys(listKeys);
        deleteObjectsRequest.setQuiet(true);
        String strCanonical = m_signPreBuilder.deleteObjects(m_strBucketName, deleteObjectsRequest);
        m_signPreList.add(strCanonical);
    }

    /**
     * 判断一个文件在不在cloud storage上
     * @param bExist 是否存在
     * true：存在
     * false：不存在
     * @return false：网络出了问题，不能确定是否存在
     */
    public boolean existObject(String strObjectKey, AtomicBoolean bExist)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(5, "AS::ASCloudStorage::existObject()");

        boolean bRet = false;

        // getMetadata returns null only on a failed query. A missing object comes back as metadata
        // carrying contentlength "-1".
        ObjectMetadata metadata = getMetadata(strObjectKey);

        if (metadata != null) {
            // 查询成功
            bRet = true;
            // bExist is false only for the "-1" marker. Metadata with no contentlength entry, or
            // any other value, counts as present.
            if (metadata.getUserMetadata().containsKey(CONTENT_LENGTH)) {
                if (metadata.getUserMetadata().get(CONTENT_LENGTH).equals("-1"))
                    bExist.set(false);
                else
                    bExist.set(true);
            } else {
                bExist.set(true);
            }
        }

        if (bTPRet)
            tp.end(5, "AS::ASCloudStorage::existObject()");

        // bExist is left untouched when this returns false.
        return bRet;
    }

    public void existObjectSignature(String strObjectKey)
    {
        if (m_signPreBuilder == null || m_signPreList == null) {
            // TODO log this
            return ;
        }
        // Adds the same canonical string as getMetadataSignature, because existObject performs
        // exactly that lookup.
        getMetadataSignature(strObjectKey);
    }

    /**
     * 获取指定key开始的所有文件的list
     * 注意：一个正常的目录，其目录名后面应该加上'/'
     * 例如某个目录为0，其下有文件a.b,则目录的路径应该写成：0/而不是0
     * @param isDelimiter true：只会列出当前的文件夹下的文件和文件夹；false：会列出当前文件夹和所有文件夹下的所有文件
     */
    public List<String> getObjectList(String strObjectKey, boolean isDelimiter)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(5, "AS::ASCloudStorage::getObjectList1()");

        List<String> list = null;

        if (isBreakNetwork())
            return list;

        try {
            // The key is used as a raw prefix, so "0" also matches keys such as "01/x"; a trailing
            // '/' limits it to the folder.
            String strPrefix = strObjectKey;
            String strMarker = "";

            list = new ArrayList<>();
            while (true){

                ObjectListing listing = getObjectList(strPrefix, strMarker, isDelimiter);
                // Folder prefixes from the page go in first, then object keys, so the result is
                // grouped per page and not sorted overall.
                list.addAll(listing.getCommonPrefixes());
                for (ObjectSummary objectSummary : listing.getObjectSummaries()) {
                    list.add(objectSummary.getObjectKey());
                }
                // Each page's next marker feeds the following request, and the loop stops once the
                // marker comes back null or empty.
                strMarker = listing.getNextMarker();
                if (strMarker == null || strMarker.equals(""))
                    break;
            }

        } catch (CSException e) {

            // todo TODO 解析错误码，然后根据具体情况处理
            e.printStackTrace();
            // Any failure on any page throws away the keys already collected and returns null.
            list = null;

        } catch (ClientException e) {

            e.printStackTrace();
            list = null;

        } finally {

            if (bTPRet)
                tp.end(5, "AS::ASCloudStorage::getObjectList1()");
        }

        return list;
    }

    public void getObjectListSignature()
    {
        if (m_signPreBuilder == null || m_signPreList == null) {
            // TODO log this
            return ;
        }
        // Signs only the bucket listing, independent of prefix, marker or how many pages
        // getObjectList fetches.
        String strCanonical = m_signPreBuilder.listObjects(m_strBucketName);
        m_signPreList.add(strCanonical);
    }

    private ObjectListing getObjectList(String strPrefix, String strMarker, boolean isDelimiter)
        throws CSException, ClientException
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(5, "AS::ASCloudStorage::getObjectList2()");

        ListObjectsRequest listObjectsRequest = new ListObjectsRequest(m_strBucketName);
        listObjectsRequest.setPrefix(strPrefix);
        listObjectsRequest.setMarker(strMarker);
        // Each page holds up to 1000 entries; the public getObjectList loops to gather the rest.
        listObjectsRequest.setMaxKeys(1000);
        // With "/" as delimiter the listing stops at the next slash, so sub-folders come back as
        // common prefixes instead of their contents.
        if (isDelimiter)
            listObjectsRequest.setDelimiter("/");

        ObjectListing result = null;

        // Exceptions pass to the caller, so the perf end below runs only on success.
        result = m_cloudStorage.listObjects(listObjectsRequest);

        if (bTPRet)
            tp.end(5, "AS::ASCloudStorage::getObjectList2()");

        return result;
    }

}
