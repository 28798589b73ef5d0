/*
 * Downloads the update package on its own thread into a fixed file under Common.SDCARD_PATH,
 * resuming with HTTP Range requests and reporting through an UpdateCallback. run first asks the
 * server for the content length and presizes the file. It then keeps requesting the remaining byte
 * range and writes it at m_nReceivedBytes, until the stream ends at the full length, m_bStop is
 * set, or the attempt budget from setTimeoutCount runs out. A complete file must match the
 * expected MD5 and pass Util.isValidApk before success is reported; every other outcome reports
 * failure.
 */
package com.lorsalix.backuphelper.SelfUpdate;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;

public class DownloadUpdateThread extends ThreadEx {

	private static final String UPDATE_FILE = "202CloudBackup.apk";//下载存放的文件名和格式
	private UpdateCallback m_UpdateListener;
	private AppMain m_AppMain;
	
	private String m_strDownloadUrl;
	private String m_strVerCode;
	private String m_strUpdateMd5;
	/**
	 * Last progress percentage reported; a new value is sent only when the computed percentage is
	 * at least one point above it.
	 */
	private int nCurrentProgress;       //当前进度
	/**
	 * Byte offset where the next write and the next Range request start. It is kept across retries
	 * so a dropped connection resumes instead of restarting, and it is reset to 0 when the server
	 * answers 200.
	 */
	private int m_nReceivedBytes;       //已接收文件的大小
	/**
	 * Checked by the download loop after each buffer; setting it from another thread ends the
	 * download after the next read, and the download is then reported as failed.
	 */
	public boolean m_bStop = false;     //是否停止下载线程
	/**
	 * Attempt budget shared by both phases of run. It starts at 0, so setTimeoutCount must be
	 * called before the thread starts, or the loop is skipped and onDownloadUpdateFail fires at
	 * once.
	 */
	private int m_nTimeoutCount;        //超时次数
	
	public DownloadUpdateThread(UpdateCallback listener, AppMain am, String strDownloadUrl, String strVerCode,String appMd5, String strThreadName) {
		super(strThreadName);
		m_AppMain = am;
		m_strDownloadUrl = strDownloadUrl;
		m_strVerCode = strVerCode;
		m_strUpdateMd5 = appMd5;
		m_UpdateListener = listener;
	}
	
	public void setTimeoutCount(int count) {
	    m_nTimeoutCount = count;
	}
	
	
	/**
	 * Presizes the target file to the full content length so that later seek-and-write passes can
	 * fill any offset; mode rwd writes file content synchronously to storage.
	 */
	private void createDownloadFile(File file, int fileLength) throws IOException {
	    RandomAccessFile out = new RandomAccessFile(file, "rwd");
	    out.setLength(fileLength);  //指定随机访问文件的长度
	    out.close();
	}
	
	/**
	 * Renders each byte as two upper-case hex digits, so a byte of 10 gives "0A" and -1 (0xFF
	 * after masking) gives "FF"; null or empty input yields an empty string.
	 */
	private String bytes2HexString(byte[] src) {
        String s = "";
        if (src != null && src.length > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < src.length; i++) {
                String hex = Integer.toHexString(src[i] & 0xFF);
                if (hex.length() == 1) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hex.toUpperCase());
            }
            s = stringBuilder.toString();
        }

        return s;
    }

	/**
	 * Hashes the whole file in 10 KB chunks and compares the hex digest with the expected MD5,
	 * ignoring case and surrounding spaces. A null or blank expected value, or any read or digest
	 * error, counts as a mismatch.
	 */
	private boolean isExpectedMd5(File file) {
	    if (m_strUpdateMd5 == null || m_strUpdateMd5.trim().length() == 0) {
	        return false;
	    }
	    InputStream in = null;
	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        in = new FileInputStream(file);
	        byte[] buffer = new byte[10240];
	        int nRead;
	        while ((nRead = in.read(buffer)) != -1) {
	            md.update(buffer, 0, nRead);
	        }
	        return bytes2HexString(md.digest()).equalsIgnoreCase(m_strUpdateMd5.trim());
	    } catch (Exception e) {
	        Lg.e(e);
	        return false;
	    } finally {
	        if (in != null) {
	            try {
	                in.close();
	            } catch (IOException e) {
	                Lg.e(e);
	            }
	        }
	    }
	}
	
	public void run() {
	    super.run();
	    int fileLength = 0;  //总文件长度
	    boolean bRetry = false;
	    boolean bGetFileLength = false;
	    boolean bDownloadComplete = false;   //是否下载完成
	    m_UpdateListener.onDownloadUpdateStart();

	    // The version code is appended as the whole query string, so version code 12 requests the
	    // download URL followed by ?12.
	    String strUrl = m_strDownloadUrl + "?" +  m_strVerCode;              //发送给云端服务器数据
	    File fileDownLoad = new File(Common.SDCARD_PATH, UPDATE_FILE);

	    // A file left from an earlier run is deleted, so this run always starts from an empty file
	    // and a zero offset.
	    if(fileDownLoad.exists()) {     //对存在的文件进行清理，防止出现错误信息
            fileDownLoad.delete();//原有文件存在，先删除原文件
        }

	    /* 异常处理 */
	    while(m_nTimeoutCount > 0) {            //超时多少次
	        if(bRetry) {
                bRetry = false;
                Lg.e("DownloadUpdate retry...");
            }
	        
	        // First phase: only the status and Content-Length are used here, and the body is not
	        // read. Until a 200 or 206 arrives, each failed try costs one attempt, and the
	        // continue in finally restarts the loop, which also discards any exception that was
	        // already logged.
	        if (!bGetFileLength) {
	            HttpURLConnection urlConnection = null;
	            try {
    	            Lg.i("DownloadUpdate:" + strUrl);
    	            URL url = new URL(strUrl);
    	            urlConnection = (HttpURLConnection)url.openConnection();
    	            urlConnection.setConnectTimeout(5000);
    	            urlConnection.setRequestMethod("GET");
    	            urlConnection.connect();
    	            int nResponseCode = urlConnection.getResponseCode();
    	            if (nResponseCode == HttpURLConnection.HTTP_OK)
                    {
    	                //200：请求成功
    	                //206：请求的数据已发送,返回一部分数据部分数据后，Range会将key添加到头部，返回206，但实际上能返回真正的数据。此数据对 Range 的响应包含了 Content-Range 头，以指示Range 的范围
    	                 fileLength = urlConnection.getContentLength();   //获取网络连接中的内容长度
    	                 createDownloadFile(fileDownLoad, fileLength);
    	                 bGetFileLength = true;
                    }
    	            else if (nResponseCode == HttpURLConnection.HTTP_PARTIAL)
    	            {
    	                 fileLength = urlConnection.getContentLength();
    	                 createDownloadFile(fileDownLoad, fileLength);
    	                 bGetFileLength = true;
    	            }
	            } catch (Exception e) {
	                Lg.e(e);
	                Lg.e("DownloadUpdate getFileLength Exception retry...");
	            } finally {
	                if (urlConnection != null) {
                        urlConnection.disconnect();
                        urlConnection = null;
                    }
	                if (!bGetFileLength) {
	                    m_nTimeoutCount--;
	                    continue;
	                }
	            }
	        }

	        RandomAccessFile raFile = null;  //写入下载文件
	        BufferedInputStream in = null;
	        HttpURLConnection urlConnection = null;
	        try {
	            URL url = new URL(strUrl);
	            urlConnection = (HttpURLConnection)url.openConnection();
	            urlConnection.setDoInput(true);
	            urlConnection.setReadTimeout(10 * 1000);
	            urlConnection.setConnectTimeout(10 * 1000);
	            urlConnection.setRequestMethod("GET");                         //GET方法获取数据
	            // Asks only for the bytes still missing: with 4000 of 10000 bytes received, this
	            // sends bytes=4000-9999.
	            urlConnection.setRequestProperty("Range", "bytes=" + m_nReceivedBytes + "-" + (fileLength - 1)); //bytes=6067464-14359452
                //发送其它信息的类型,x-www-form-urlencoded指表单数据以普通表单形式编码，utf-8指编码格式
	            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
	            urlConnection.connect();
	            
	            int nResponseCode = urlConnection.getResponseCode();
	            // A 200 reply may carry the whole file rather than the asked-for range, so it is
	            // written from the start of the file.
	            if (nResponseCode == HttpURLConnection.HTTP_OK || nResponseCode == HttpURLConnection.HTTP_PARTIAL)
                {
	                if (nResponseCode == HttpURLConnection.HTTP_OK) {
	                    m_nReceivedBytes = 0;
	                }
	                raFile = new RandomAccessFile(fileDownLoad, "rwd");  //RandomAccessFile读写文件
	                //将指针移到m_nReceivedBytes，可以在指定位置开始增添数据,可实现断点续传
	                raFile.seek(m_nReceivedBytes);                       //从已接收的位置开始下载
	                byte[] buffer = new byte[10240];  //1024*10字节缓冲区

	                in = new BufferedInputStream(urlConnection.getInputStream());
	                while(true)
    	            {
    	                int nRead = in.read(buffer);          //读取数据
    	                if(nRead > 0)
                        {                   //有数据
    	                    raFile.write(buffer, 0, nRead);   //向RandFile写数据体，从buffer向RandFile写入nRead字节
    	                    m_nReceivedBytes += nRead;         //增加已下载的数据量
    	                }
    	                
    	                /* 更新进度 */
    	                int nProgress = (int)((float)m_nReceivedBytes / fileLength * 100.0f);
    	                if (nProgress - nCurrentProgress >= 1) {
    	                    nCurrentProgress = nProgress;
    	                    m_UpdateListener.onDownloadUpdateProgress(nProgress);
    	                }
                        //下载完成，nRead = -1时表示文件下载完成
    	                if (nRead < 0) {
    	                    if(m_nReceivedBytes == fileLength) {
                                bDownloadComplete = true;
                            } else {
                                bDownloadComplete = false;
                            }
    	                    break;
    	                }
    	                
    	                if (m_bStop) //标志位
    	                    break;
    	            }
                }
	            else
	            {
    	            // Any other status costs one attempt and waits 500 ms; if ThreadEx.Sleep
    	            // returns false, the retry loop stops and failure is reported.
    	            Lg.e("ResponseCode:" + nResponseCode + ", msg:" + urlConnection.getResponseMessage() + " retry...");
    	            bRetry = true;
    	            m_nTimeoutCount --;
    	            if(!ThreadEx.Sleep(500))
    	            {
    	                break;
    	            }
	            }
	        }
            catch(SocketTimeoutException e)
	        {
                // A read or connect timeout costs one attempt and retries at once, without the 500
                // ms pause used for other I/O errors.
                bRetry = true;
	            m_nTimeoutCount --;
	            Lg.e(e);
	            Lg.e("DownloadUpdate SocketTimeoutException retry");
	        }
	        catch(IOException e)
            {
                bRetry = true;
                m_nTimeoutCount --;
                Lg.e(e);
                if(!ThreadEx.Sleep(500))
                {
                    break;
                }
                Lg.e("DownloadUpdate IOException retry");
            }
            finally
            {
                // The stream, file and connection are closed on every pass, so each retry opens
                // new ones.
                if(in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch(IOException e)
                    {
                        Lg.e(e);
                    }
                }
                if (raFile != null)
                {
                    try
                    {
                        raFile.close();
                    }
                    catch(IOException e)
                    {
                        Lg.e(e);
                    }
                }

                if(urlConnection != null)
                {
                    urlConnection.disconnect();
                }
            }
	        
	        // m_bStop also ends the outer loop; because bDownloadComplete is then false, a stopped
	        // download is reported as failed.
	        if (bDownloadComplete || m_bStop) {
	            break;
	        }
	    }
	    
	    if(bDownloadComplete) { //下载结束后回调
	    	// Even a full-length file counts as failed unless its MD5 matches and Util.isValidApk
	    	// accepts it.
	    	if(!isExpectedMd5(fileDownLoad) || !Util.isValidApk(m_AppMain.getApplicationContext(), fileDownLoad))
	    		m_UpdateListener.onDownloadUpdateFail();
	    	else
	    		m_UpdateListener.onDownloadUpdateSuccess();
	    } else {
        	m_UpdateListener.onDownloadUpdateFail();
        }
	}
	

    /**
     * Message payload for download notifications: SelfUpdate reads nPro for progress changes and
     * shows strDownloadResult as text when a download finishes.
     */
    public static class DownloadUpdateMsg {
        public int nPro = 0;
        public String strDownloadResult;
        public DOWNLOAD_UPDATE_RESULT eResult;
    }

    public enum DOWNLOAD_UPDATE_RESULT {
        FAIL,                   //下载失败
        SUCCESS,              //下载成功
    }
    

}
