/*
 * Gives a client-side facade for bucket and object operations, and delegates every call to one
 * CSObjectOperation. Each constructor chooses between credential mode and pre-signed signature
 * mode, with a default endpoint unless one is given, and then calls initialize. initialize checks
 * the endpoint scheme and builds the operation object from the stored fields. The convenience
 * overloads pack their arguments into request objects and forward them, so the request-based
 * methods are the single path to the backend.
 */
package com.lorsalix.backuphelper.Base.CloudStorage;

import com.lorsalix.backuphelper.Base.CloudStorage.Auth.CSCredentials;
import com.lorsalix.backuphelper.Base.CloudStorage.Exception.CSException;
import com.lorsalix.backuphelper.Base.CloudStorage.Exception.ClientException;
import com.lorsalix.backuphelper.Base.CloudStorage.Internal.CSObjectOperation;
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
import com.lorsalix.backuphelper.Base.CloudStorage.Model.PutObjectRequest;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.PutObjectResult;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * 提供基础的OSS功能接口，包括上传下载文件、罗列文件、删除文件等。
 */
public class CloudStorage {

    /**
     * Created once in initialize and used by every public method; it is never replaced afterwards.
     */
    private CSObjectOperation csObectOperation;

    /**
     * Used only when m_bIsSigned is false; the signature constructors leave it null.
     */
    private CSCredentials m_csCredentials;
    private String m_strEndpoint = "http://oss.aliyuncs.com";
    private URI m_uriEndpoint;
    /**
     * Chooses which CSObjectOperation constructor initialize calls. Only the two signature
     * constructors set it to true.
     */
    private boolean m_bIsSigned = false;
    private String m_strSignature;

    /**
     * Uses the default endpoint with credentials; bAlwaysRetry is passed through to
     * CSObjectOperation.
     */
    public CloudStorage(CSCredentials credentials, boolean bAlwaysRetry) {
        m_csCredentials = credentials;
        initialize(bAlwaysRetry);
    }

    public CloudStorage(String strEndpoint, CSCredentials credentials, boolean bAlwaysRetry) {
        m_strEndpoint = strEndpoint;
        m_csCredentials = credentials;
        initialize(bAlwaysRetry);
    }

    /**
     * Signature mode: requests use the given signature instead of credentials.
     */
    public CloudStorage(String strEndpoint, String strSignature, boolean bAlwaysRetry){
        m_strEndpoint = strEndpoint;
        m_strSignature = strSignature;
        m_bIsSigned = true;
        initialize(bAlwaysRetry);
    }

    public CloudStorage(String strSignature, boolean bAlwaysRetry) {
        m_strSignature = strSignature;
        m_bIsSigned = true;
        initialize(bAlwaysRetry);
    }

    /**
     * Must run after the constructor has set the endpoint and mode fields, because it reads them
     * to build the operation object.
     */
    private void initialize(boolean bAlwaysRetry) {

        try{
            if (m_strEndpoint.startsWith("http://") || m_strEndpoint.startsWith("https://")) {
                m_uriEndpoint = new URI(m_strEndpoint);
            } else {
                // Any other scheme, such as a bare host name, is rejected with an
                // IllegalArgumentException that has an empty message.
                throw new IllegalArgumentException("");
            }
        }catch(URISyntaxException e){
            // A malformed URI surfaces as the same unchecked exception type, so callers handle
            // only IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }

        if(m_bIsSigned){
            csObectOperation = new CSObjectOperation(m_uriEndpoint,m_strSignature,bAlwaysRetry);
        }else {
            csObectOperation = new CSObjectOperation(m_uriEndpoint, m_csCredentials, bAlwaysRetry);
        }
    }

    /**
     * 列出相关bucket下满足prefix的文件
     * @param strBucketName bucket名
     * @param strPrefix 前缀
     * @return
     * @throws CSException
     * @throws ClientException
     */
    public ObjectListing listObjects(String strBucketName, String strPrefix) throws CSException, ClientException {
        // The other three request arguments are passed as null, and only the bucket and prefix are
        // supplied.
        return listObjects(new ListObjectsRequest(strBucketName , strPrefix, null, null, null));
    }

    /**
     * 列出某个bucket中的文件
     * @param listObjectsRequest
     * @return
     * @throws CSException
     * @throws ClientException
     */
    public ObjectListing listObjects(ListObjectsRequest listObjectsRequest) throws CSException, ClientException {
        return csObectOperation.listObjects(listObjectsRequest);
    }

    /**
     * 简单文件上传接口。
     * @param strBucketName 存储空间名
     * @param strObjectKey 文件名
     * @param content 要上传的内容
     * @param metadata 属性内容
     * @return
     * @throws CSException
     * @throws ClientException
     */
    public PutObjectResult putObject(String strBucketName, String strObjectKey, InputStream content, ObjectMetadata metadata) throws CSException, ClientException{
        PutObjectResult putObjectResult;
        // Wraps the four arguments in a PutObjectRequest so that the upload goes through the
        // request-based overload.
        putObjectResult = putObject(new PutObjectRequest(strBucketName,strObjectKey,content,metadata));
        return putObjectResult;
    }

    /**
     * 简单文件上传接口。
     * @param putObjectRequest
     * @return
     * @throws CSException
     * @throws ClientException
     */
    public PutObjectResult putObject(PutObjectRequest putObjectRequest) throws CSException, ClientException {
        PutObjectResult putObjectResult;
        putObjectResult = csObectOperation.putObject(putObjectRequest);

        return putObjectResult;
    }

    /**
     * 数据追加上传(Append Object)接口，以追加写的方式将内容上传至指定的Object尾部。
     * @param appendObjectRequest
     * @return
     * @throws CSException
     * @throws ClientException
     */
    public AppendObjectResult appendObject(AppendObjectRequest appendObjectRequest) throws CSException, ClientException {
        // Forwarded unchanged; the append position and any result checks are handled by
        // CSObjectOperation.
        return csObectOperation.appendObject(appendObjectRequest);
    }

    /**
     * 拷贝一个存储空间内的文件到另一个存储空间或覆盖同一个存储空间的文件
     * @param strSrcBucketName 源存储空间名
     * @param strSrcObjectKey 源存储空间内的文件
     * @param strDstBucketName 目标存储空间名
     * @param strDstObjectKey 目标文件名
     * @return
     * @throws CSException
     * @throws ClientException
     */
    public CopyObjectResult copyObject(String strSrcBucketName, String strSrcObjectKey, String strDstBucketName, String strDstObjectKey) throws CSException, ClientException{
        CopyObjectResult copyObjectResult;
        // Packs source and destination into one CopyObjectRequest and delegates to the request
        // overload.
        copyObjectResult = copyObject(new CopyObjectRequest(strSrcBucketName,strSrcObjectKey,strDstBucketName,strDstObjectKey));
        return copyObjectResult;
    }

    /**
     * 拷贝一个存储空间内的文件到另一个存储空间或覆盖同一个存储空间的文件
     * @param copyObjectRequest
     * @return
     * @throws CSException
     * @throws ClientException
     */
    public CopyObjectResult copyObject(CopyObjectRequest copyObjectRequest) throws CSException, ClientException {
        CopyObjectResult copyObjectResult;
        copyObjectResult = csObectOperation.copyObject(copyObjectRequest);

        return copyObjectResult;
    }

    /**
     * 下载指定存储空间下的某个文件
     * @param strBucketName 存储空间名
     * @param strObjectKey 文件名
     * @return
     * @throws CSException
     * @throws ClientException
     */
    public CSObject getObject(String strBucketName, String strObjectKey) throws CSException, ClientException {
        // Builds a request with only the bucket and key, so no range or other options are set.
        return getObject(new GetObjectRequest(strBucketName,strObjectKey));
    }

    /**
     * 下载指定存储空间下的某个文件
     * @param getObjectRequest
     * @return
     * @throws CSException
     * @throws ClientException
     */
    public CSObject getObject(GetObjectRequest getObjectRequest) throws CSException, ClientException {
        CSObject csObject;

        csObject = csObectOperation.getObject(getObjectRequest);

        return csObject;
    }

    /**
     * 获取某个文件的meta内容
     * @param strBucketName
     * @param strObjectKey
     * @return
     * @throws CSException
     * @throws ClientException
     */
    public ObjectMetadata getObjectMetadata(String strBucketName, String strObjectKey) throws CSException, ClientException {
        // Unlike most methods here, this one calls the operation object with plain strings,
        // without a request object.
        return csObectOperation.getObjectMetadata(strBucketName, strObjectKey);
    }

    /**
     * 删除存储空间下的某个文件
     * @param strBuckedName 存储空间名
     * @param strObjectKey 文件名
     * @throws CSException
     * @throws ClientException
     */
    public void deleteObject(String strBuckedName, String strObjectKey) throws CSException, ClientException {
        // Returns nothing; failures are reported only through the declared exceptions.
        csObectOperation.deleteObject(strBuckedName,strObjectKey);
    }

    /**
     * 批量删除存储空间中的文件
     * @param deleteObjectsRequest 删除文件的参数
     * @return
     * @throws CSException
     * @throws ClientException
     */
    public DeleteObjectsResult deleteObjects(DeleteObjectsRequest deleteObjectsRequest) throws CSException, ClientException {
        // The batch is sent as one request, and the per-key outcome is reported in
        // DeleteObjectsResult.
        return csObectOperation.deleteObjects(deleteObjectsRequest);
    }
}
