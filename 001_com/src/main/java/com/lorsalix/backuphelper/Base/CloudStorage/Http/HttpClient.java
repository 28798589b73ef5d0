/*
 * Sends one HTTP request over HttpURLConnection and wraps the reply in a ResponseMessage. execute
 * opens the connection, applies timeouts and headers, connects through InterruptibleTaskExeThread,
 * streams a PUT or POST body when its length is positive, then fills the response with status,
 * body stream, headers and length. On success the connection is not disconnected but kept on the
 * response so the body stays readable. On any exception it is disconnected and the exception
 * rethrown.
 */
package com.lorsalix.backuphelper.Base.CloudStorage.Http;

import com.lorsalix.backuphelper.Base.CloudStorage.Internal.ClientConfiguration;
import com.lorsalix.backuphelper.Base.CloudStorage.Internal.HttpRequest;
import com.lorsalix.backuphelper.Base.CloudStorage.Internal.ResponseMessage;
import com.lorsalix.backuphelper.Base.CloudStorage.Utils.HttpUtils;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Extern.Utils.Interrupt.InterruptibleHttpInputStream;
import com.lorsalix.backuphelper.Extern.Utils.Interrupt.InterruptibleTaskExeThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpClient {
	/**
	 * Chunk size for copying the request body: a 5000-byte body goes out as 2048, 2048 and 904
	 * bytes.
	 */
	private static final int BUFFER_SIZE = 2048;

	public HttpClient() {
	}

	public ResponseMessage execute(HttpRequest httpRequest) throws Exception {
		// A JVM-wide property, set again on every call, that lets HttpURLConnection send headers
		// it would otherwise refuse to set.
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
		HttpURLConnection httpConnection = this.openConnection(httpRequest.getUri());
		try {
			this.setHttpConfiguration(httpConnection);

			// True only when a body will be written, so doOutputStream runs only for a PUT or POST
			// with a positive length.
			boolean bGetOutputStrem = false;
			HttpMethod httpMethod = httpRequest.getMethod();
			httpConnection.setRequestMethod(httpMethod.toString());
			switch (httpMethod) {
			case PUT:
			case POST:
				// A zero or negative length leaves output off, so such a PUT or POST goes out with
				// no body.
				if ((httpRequest.getContentLength() > 0)) {
					httpConnection.setDoOutput(true);
					bGetOutputStrem = true;

					// stream the body with a fixed content length; the long form (API 19) only when
					// the length does not fit an int, so older devices keep the int form
					if (httpRequest.getContentLength() > Integer.MAX_VALUE)
						httpConnection.setFixedLengthStreamingMode(httpRequest.getContentLength());
					else
						httpConnection.setFixedLengthStreamingMode((int) httpRequest.getContentLength());
				}
				break;
			case GET:
			case HEAD:
			case DELETE:
			default:
				break;
			}

			this.generateRequestHeaders(httpConnection, httpRequest);
			// Runs after the method, streaming mode and headers are set, and before any body is
			// written.
			InterruptibleTaskExeThread.GetInstance().Operate(
						InterruptibleTaskExeThread.FUNC_TYPE.CONNECT, httpConnection, null, null, 0, 0, null);

			if (bGetOutputStrem) {
				doOutputStream(
						httpRequest.getContent(),
						httpRequest.getContentLength(),
						httpConnection);
			}
			ResponseMessage responseMessage = new ResponseMessage(httpRequest);
			this.generateResponseMessage(httpConnection, responseMessage);
			return responseMessage;
		} catch (Exception e) {
			// Disconnect happens only on failure; the success path leaves the connection open for
			// the response.
			httpConnection.disconnect();
			throw e;
		}
	}

	private void setHttpConfiguration(HttpURLConnection httpConnection) {
		// A new ClientConfiguration on each call supplies both timeouts.
		ClientConfiguration config = new ClientConfiguration();
		httpConnection.setDoInput(true);
		// set connection timeout
		httpConnection.setConnectTimeout(config.getConnectionTimeout());

		// set socket timeout
		httpConnection.setReadTimeout(config.getReadTimeout());

		httpConnection.setUseCaches(false);
		httpConnection.setDefaultUseCaches(false);

		// set gzip
		httpConnection.addRequestProperty("Accept-Encoding",
				"gzip");

		// set compress
		httpConnection.addRequestProperty("Accept-Encoding",
				"compress");

		// JVM-wide, so it affects every later HTTP connection in the process, not just this one.
		System.setProperty("http.keepAlive", "false");
	}

	/**
	 * setRequestProperty replaces earlier values for the same key, so a caller's Accept-Encoding
	 * overrides both values added in setHttpConfiguration.
	 */
	private void generateRequestHeaders(HttpURLConnection httpConnection,
			HttpRequest httpRequest) {

		for (Map.Entry<String, String> entry : httpRequest.getHeaders()
				.entrySet()) {
			httpConnection.setRequestProperty(entry.getKey(), entry.getValue());
		}
	}

	private void generateResponseMessage(HttpURLConnection httpConnection,
			ResponseMessage responseMessage) throws IOException {
		// After redirects are followed this can differ from the requested URI.
		responseMessage.setUrl(httpConnection.getURL().toString());
		// set status code
		responseMessage.setStatusCode(httpConnection.getResponseCode());
		handleResponseContent(httpConnection, responseMessage);

		Map<String, List<String>> httpHeaders = httpConnection
				.getHeaderFields();

		Map<String, String> responseHeaders = new HashMap<String, String>();
		// Only the first value of each header is kept; the null key of the status line is skipped.
		for (Map.Entry<String, List<String>> entry : httpHeaders.entrySet()) {
			String strKey = entry.getKey();
			String strValue = entry.getValue().get(0);
			if (strKey != null)
				responseHeaders.put(strKey, strValue);
		}

		HttpUtils.convertHeaderCharsetFromIso88591(responseHeaders);
		responseMessage.setHeaders(responseHeaders);
		// The lookup is case-sensitive, and a non-numeric value throws NumberFormatException,
		// which execute catches to disconnect and rethrow.
		if (responseHeaders.containsKey("Content-Length")) {
			responseMessage.setContentLength(Long
					.parseLong(responseHeaders.get("Content-Length")));
		}

		// keep the connection on the response so its content stream stays usable
		responseMessage.setHttpUrlConnection(httpConnection);
	}

	private void handleResponseContent(HttpURLConnection httpConnection,
			ResponseMessage responseMessage) throws IOException {
		InterruptibleHttpInputStream content = null;

		int nStatusCode = responseMessage.getStatusCode();
		// Integer division picks the status class: 204 gives 2, 404 gives 4, and a code of -1
		// gives 0.
		switch (( nStatusCode / 100)) {
		// 2xx: read the normal body
		case 2: {
			InputStream is = httpConnection.getInputStream();
			content = (is != null) ? new InterruptibleHttpInputStream(httpConnection, is) : null;
			responseMessage.setContent(content);
			break;
		}

		// 3xx: no content
		case 3:
			break;

		// 4xx, 5xx or no status: read the error body, except for 404
		case 4:
		case 5:
		case 0: {
			// A 404 leaves the response content unset.
			if(nStatusCode != 404)
			{
				InputStream is = httpConnection.getErrorStream();
				content = (is != null) ? new InterruptibleHttpInputStream(httpConnection, is) : null;
				responseMessage.setContent(content);
			}
			break;
		}

		default:
			break;
		}
	}

	/*
	 * Open HTTP connection
	 */
	private HttpURLConnection openConnection(String strUrl) throws IOException {
		// Any IOException is replaced by a new one with no message or cause, after the URL is
		// printed.
		try {
			URL url = new URL(strUrl);
			return (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			System.out.println("Open http url connection failed! This url is " + strUrl.toString());
			throw new IOException();
		}
	}

	/*
	 * construct HTTP Body
	 */
	private void doOutputStream(InputStream inputStream, long contentLength,
			HttpURLConnection conn) throws IOException, InterruptedException {
		TestPerf tp = TestPerf.getInstance();
		// Timing at level 4; end is called only if begin returned true.
		boolean bTPRet = tp.begin(4, "BOTTOM::HttpClient::doOutputStream()");

		OutputStream os = null;
		// Non-positive length: nothing is opened or written.
		if (contentLength <= 0) {// content length is
			// not available
			if(bTPRet)
				tp.end(4, "BOTTOM::HttpClient::doOutputStream()");
		} else {
			try
			{
				os = conn.getOutputStream();
				byte[] buffer = new byte[BUFFER_SIZE];
				int nReadLength = 0;
				
				InterruptibleTaskExeThread ito = InterruptibleTaskExeThread.GetInstance();
				
				// Each read chunk of nReadLength bytes is handed to the WRITE operation at offset
				// 0 until the input reports end of stream.
				while ((nReadLength = inputStream.read(buffer)) != -1)
				{
					ito.Operate(InterruptibleTaskExeThread.FUNC_TYPE.WRITE, conn, os, buffer, 0, nReadLength, null);
				}
				os.flush();
			}
			finally
			{
				if(bTPRet)
					tp.end(4, "BOTTOM::HttpClient::doOutputStream()");

				// Errors from close are swallowed so they cannot replace an exception thrown from
				// the write loop.
				if(os != null)
				{
					try
					{
						os.close();
					}
					catch (IOException e) {}
				}
			}
		}
	}

}
