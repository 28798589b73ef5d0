/*
 * Transfers objects over HTTP: a GET into a local file or into an in-memory ByteBuffer, and a PUT
 * that uploads a local file. When ossAuth is true, each public method prefixes strDomain to strUrl
 * and adds Date and Authorization headers. The Authorization value comes from getOssSignature, an
 * HMAC-SHA1 over the verb, an empty Content-MD5, the content type, the date string and "/bucket/"
 * plus strUrl, joined by newlines. Data moves in 100 KiB chunks, and the running total goes to an
 * optional ProgressCallBack that can cancel the transfer. Low-level exceptions are rethrown as
 * InvalidParameterException, NetworkErrorException or a new IOException.
 */
package com.lorsalix.backuphelper.Midware.OSS;

import android.accounts.NetworkErrorException;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OSS {
    /**
     * Returning false cancels the transfer, and the calling method throws InterruptedException. In
     * downloads, total is whatever getContentLength returned, which is -1 when the server sends no
     * length.
     */
    public static abstract class ProgressCallBack {
        public abstract boolean onProgress(long downloaded, long total);
    }

    /*
    * Get GMT Time
    * */
    private static String getGmtTime() {
        Calendar cd = Calendar.getInstance();
        // Locale.US keeps day and month names in English, and the GMT zone is set on the formatter
        // itself, so the result does not depend on the device's locale or time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(cd.getTime());
    }

    /**
     * Signs strText with HmacSHA1 using strKey and returns the Base64 encoded result
     */
    private static String HmacSHA1Encrypt(String strText, String strKey) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        // The private key's UTF-8 bytes are used directly as the HMAC key.
        SecretKeySpec secretKey = new SecretKeySpec(strKey.getBytes("UTF-8"), "HmacSHA1");
        mac.init(secretKey);
        // Base64.NO_WRAP keeps the output free of line breaks, so nothing trails the
        // Authorization value.
        return Base64.encodeToString(mac.doFinal(strText.getBytes("UTF-8")), Base64.NO_WRAP);
    }
    /**
     * Yields "OSS " + public key + ":" + Base64 HMAC. If HMAC fails, it only logs and returns "",
     * so the request still goes out with an empty Authorization header instead of throwing.
     */
    private static String getOssSignature(String strPublicKey, String strPrivateKey, String strSignatureData) {
        String strSignature = "";

        try {
            strSignature = "OSS "
                    + strPublicKey
                    + ":"
                    + HmacSHA1Encrypt(strSignatureData, strPrivateKey);
        } catch (Exception e){
            Log.e("OSSException", "HmacSHA1Encrypt failed!");
        }

        return strSignature;
    }
    /**
     * Download file from internet
     * */
    public static void downloadUrlToFile(
        String strDomain,
        String strBucket,
        String strPublicKey,
        String strPrivateKey,
        String strUrl,
        boolean ossAuth,
        String strDstFile,
        OSS.ProgressCallBack cb
    ) throws NetworkErrorException, IOException, NullPointerException, InvalidParameterException, InterruptedException {
        // Both null checks run before any URL or connection is built, so bad arguments fail
        // without network traffic.
        if (strUrl == null) {
            throw new NullPointerException("CleanMaster.Cmn.downloadUrlToFile: url is null");
        }
        if (strDstFile == null) {
            throw new NullPointerException("CleanMaster.Cmn.downloadUrlToFile: file name is null");
        }

        OutputStream os = null;
        InputStream is = null;
        try {
            // Without auth, strUrl must be a complete URL. With auth, it is appended to strDomain
            // unchanged, and the same text is signed as the resource: bucket "b" and strUrl
            // "x/y.zip" sign "/b/x/y.zip".
            URL url = new URL(
                    (ossAuth == false ? "" : strDomain)+
                            strUrl
            );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            if(ossAuth == true) {
                // No x-oss headers are sent, so the canonicalized-headers part of the signed
                // string is empty and the date line is followed directly by the resource.
                String strCalc = "";
                String strDate = getGmtTime();
                String strSignature = "";

                // Signature data
                // HTTP-Verb
                strCalc += "GET" + "\n";
                // Content-MD5
                strCalc += "" + "\n";
                // Content-Type
                strCalc += "" + "\n";
                // Date
                strCalc += strDate + "\n";
                // CanonicalizedOSSHeaders
                // CanonicalizedResource
                strCalc += "/" + strBucket + "/";
                // Resource
                strCalc += strUrl;

                try {
                    strSignature = getOssSignature(strPublicKey, strPrivateKey, strCalc);
                } catch (Exception e) {
                    Log.e("OSSException", "Get OSS signature failed!");
                }

                // The header must carry the exact strDate that was signed, which is why the date
                // is computed once and reused.
                conn.setRequestProperty("Date", strDate);
                conn.setRequestProperty("Authorization", strSignature);
            }
            // getInputStream throws on HTTP error statuses, so a rejected signature reaches the
            // IOException catch with is still null and becomes NetworkErrorException.
            conn.connect();
            is = conn.getInputStream();
            // The output file is opened only after the response stream exists, so a failed
            // connection never creates or truncates strDstFile.
            os = new FileOutputStream(strDstFile);

            int size = conn.getContentLength();
            byte[] data = new byte[1024*100];
            int stat = 0;
            while ( true ) {
                int nReaded = is.read(data, 0, data.length);
                if ( nReaded == -1 )
                    break;

                os.write(data, 0, nReaded);

                stat += nReaded;

                if ( cb != null ) {
                    // InterruptedException is not an IOException, so it passes through the catches
                    // unchanged. The finally block closes both streams and leaves the partly
                    // written file in place.
                    if ( !cb.onProgress( stat, size ) )
                        throw new InterruptedException( "CleanMaster.Cmn.downloadUrlToFile: downloading is interrupted" );
                }
            }
            os.flush();
        } catch ( MalformedURLException e ) {
            // The replacement exceptions carry only a message, without the original exception as
            // cause.
            throw new InvalidParameterException("CleanMaster.Cmn.downloadUrlToFile: bad url format");
        } catch ( IOException e ) {
            // A null stream means the failure happened while connecting or opening the response;
            // otherwise it happened mid-transfer.
            if ( is == null )
                throw new NetworkErrorException("CleanMaster.Cmn.downloadUrlToFile: can not connect to url:" + strUrl);
            else
                throw new IOException("CleanMaster.Cmn.downloadUrlToFile: error occured while downloading");
        }  finally {
            if ( is != null ) is.close();
            if ( os != null) os.close();
        }
    }

    /**
     * Download file from internet into a ByteBuffer
     * */
    public static ByteBuffer downloadUrlToByteBuffer(
            String strDomain,
            String strBucket,
            String strPublicKey,
            String strPrivateKey,
            String strUrl,
            boolean ossAuth,
            OSS.ProgressCallBack cb
    ) throws NetworkErrorException, NullPointerException, InvalidParameterException, InterruptedException, IOException {
        if (strUrl == null) {
            // Only the URL is checked here; with ossAuth true, a null domain or bucket simply
            // becomes the text "null" through string concatenation.
            throw new NullPointerException("CleanMaster.Cmn.downloadUrlToFile: url is null");
        }

        InputStream is = null;
        try {
            URL url = new URL(
                    (ossAuth == false ? "" : strDomain) +
                            strUrl
            );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            if(ossAuth == true) {
                String strCalc = "";
                String strDate = getGmtTime();
                String strSignature = "";

                // Signature data
                // HTTP-Verb
                strCalc += "GET" + "\n";
                // Content-MD5
                strCalc += "" + "\n";
                // Content-Type
                strCalc += "" + "\n";
                // Date
                strCalc += strDate + "\n";
                // CanonicalizedOSSHeaders
                // CanonicalizedResource
                strCalc += "/" + strBucket + "/";
                // Resource
                strCalc += strUrl;

                try {
                    strSignature = getOssSignature(strPublicKey, strPrivateKey, strCalc);
                } catch (Exception e) {
                    Log.e("OSSException", "Get OSS signature failed!");
                }

                conn.setRequestProperty("Date", strDate);
                conn.setRequestProperty("Authorization", strSignature);
            }
            conn.connect();
            is = conn.getInputStream();

            int size = conn.getContentLength();
            byte[] data = new byte[1024*100];
            // Starting capacity follows the announced length but never exceeds one chunk: 5000
            // bytes gives 5000, 1 MB gives 102400, and an unknown length (-1) gives 102400.
            ByteBuffer byteBuffer = ByteBuffer.allocate(size > 0 ? Math.min(size, data.length) : data.length);
            int stat = 0;
            while ( true ) {
                int nReaded = is.read(data, 0, data.length);
                if ( nReaded == -1 )
                    break;

                // A chunk that does not fit triggers growBuffer with the exact size needed, so put
                // below never overflows.
                if ( byteBuffer.remaining() < nReaded )
                    byteBuffer = growBuffer(byteBuffer, byteBuffer.position() + nReaded);
                byteBuffer.put(data, 0, nReaded);

                stat += nReaded;

                if ( cb != null ) {
                    if ( !cb.onProgress( stat, size ) )
                        throw new InterruptedException( "CleanMaster.Cmn.downloadUrlToByteBuffer: downloading is interrupted" );
                }
            }
            // After flip, position is 0 and limit equals the number of bytes received, ready for
            // the caller to read.
            byteBuffer.flip();
            return byteBuffer;

        } catch ( MalformedURLException e ) {
            throw new InvalidParameterException("CleanMaster.Cmn.downloadUrlToFile: bad url format");
        } catch ( IOException e ) {
            if ( is == null )
                throw new NetworkErrorException("CleanMaster.Cmn.downloadUrlToFile: can not connect to url:" + strUrl);
            else throw new IOException("CleanMaster.Cmn.downloadUrlToFile: error occured while downloading");
        }  finally {
            if ( is != null ) is.close();
        }
    }

    /**
     * Grows to the larger of double the capacity and needed, computed in long and capped at
     * Integer.MAX_VALUE. Example: capacity 5000, position 4000, chunk 3000 gives needed 7000 and
     * doubled 10000, so 10000 is allocated. Flipping and copying carries over bytes 0..position,
     * and grown keeps its position at the end of the copied data so the next put appends.
     */
    private static ByteBuffer growBuffer(ByteBuffer buffer, int needed) {
        long newCapacity = Math.max((long) buffer.capacity() * 2, needed);
        ByteBuffer grown = ByteBuffer.allocate((int) Math.min(newCapacity, Integer.MAX_VALUE));
        buffer.flip();
        grown.put(buffer);
        return grown;
    }

    /*
    * Upload file to internet
    * */
    public static void uploadFileToUrl(
        String strDomain,
        String strBucket,
        String strPublicKey,
        String strPrivateKey,
        String strUrl,
        boolean ossAuth,
        String strFileName,
        OSS.ProgressCallBack cb
    ) throws NetworkErrorException, NullPointerException, InvalidParameterException, InterruptedException, IOException {
        if (strUrl == null) {
            throw new NullPointerException("OSS.uploadFileToUrl: url is null");
        }
        if (strFileName == null) {
            throw new NullPointerException("OSS.uploadFileToUrl: file name is null");
        }

        long nStartMs = System.currentTimeMillis();
        OutputStream os = null;
        FileInputStream fis = null;
        try {
            File f = new File(strFileName);
            // The local file is opened before any connection, so a missing file fails fast as
            // FileNotFoundException without network traffic.
            fis = new FileInputStream(f);

            URL url = new URL(
                    (ossAuth == false ? "" : strDomain) +
                            strUrl
            );

            // This sets a process-wide system property, before the connection is opened.
            System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            // This value must match the Content-Type line in the signed string below, or the
            // signature will not verify.
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // The declared length comes from the file size at this moment; nFileLength below reads
            // it again for progress totals.
            conn.setRequestProperty("Content-Length", String.valueOf(f.length()));
            if(ossAuth == true) {
                String strCalc = "";
                String strDate = getGmtTime();
                String strSignature = "";

                // Signature data
                // HTTP-Verb
                strCalc += "PUT" + "\n";
                // Content-MD5
                strCalc += "" + "\n";
                // Content-Type
                strCalc += "application/octet-stream" + "\n";
                // Date
                strCalc += strDate + "\n";
                // CanonicalizedOSSHeaders
                // CanonicalizedResource
                strCalc += "/" + strBucket + "/";
                // Resource
                strCalc += strUrl;

                try {
                    strSignature = getOssSignature(strPublicKey, strPrivateKey, strCalc);
                } catch (Exception e) {
                    Log.e("OSSException", "Get OSS signature failed!");
                }

                conn.setRequestProperty("Date", strDate);
                conn.setRequestProperty("Authorization", strSignature);
            }
            // Opening the output stream is where the connection is made; if it fails, os stays
            // null and the catch reports NetworkErrorException.
            os = conn.getOutputStream();

            long nFileLength = f.length();
            byte[] data = new byte[1024*100];
            int stat = 0;
            while ( true ) {
                int nReaded = fis.read(data, 0, data.length);
                if ( nReaded == -1 )
                    break;

                os.write(data, 0, nReaded);

                stat += nReaded;

                if ( cb != null ) {
                    if ( !cb.onProgress( stat, nFileLength) )
                        throw new InterruptedException( "OSS.downloadUrlToFile: uploading is interrupted" );
                }
            }
            os.flush();

            // Get Fail reason
            int responseCode = conn.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK) {
                return;
            } else {
                try {
                    // getErrorStream may return null; the resulting exception is caught by the
                    // Throwable catch below, so only the logging is lost.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));

                    StringBuffer stf = new StringBuffer();
                    String line = null;
                    while((line = reader.readLine()) != null){
                        stf.append(line);
                    }
                    Log.e("OSSException", "code:" + new String(conn.getResponseCode() + " "
                    ) + "error: "
                    + stf.toString());
                } catch (Throwable t) {
                    // The error body is only logged, so a failure to read it is ignored
                }
                // NetworkErrorException is not an IOException, so it bypasses the catches and only
                // the finally block runs.
                throw new NetworkErrorException("OSS.downloadUrlToFile: uploading failed");
            }

        } catch ( FileNotFoundException e ) {
            throw new FileNotFoundException("OSS.uploadFileToUrl: file does not exist");
        } catch ( MalformedURLException e ) {
            throw new InvalidParameterException("OSS.uploadFileToUrl: bad url format");
        } catch ( IOException e ) {
                // A null os means the failure came before the upload stream existed, so it is
                // reported as a connection failure.
                if ( os == null )
                    throw new NetworkErrorException("OSS.uploadFileToUrl: can not connect to url:" + strUrl);
            else
                throw new IOException("OSS.uploadFileToUrl: error occurred while uploading");
        }  finally {
            // Both streams are closed whether the method returns, is cancelled or throws.
            if ( os != null) os.close();
            if ( fis != null ) fis.close();
        }
    }
}
