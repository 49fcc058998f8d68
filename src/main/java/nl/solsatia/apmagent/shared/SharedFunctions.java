package nl.solsatia.apmagent.shared;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import nl.solsatia.apmagent.json.JSONException;
import nl.solsatia.org.apache.http.Header;
import nl.solsatia.org.apache.http.HttpEntity;
import nl.solsatia.org.apache.http.HttpResponse;
import nl.solsatia.org.apache.http.HttpVersion;
import nl.solsatia.org.apache.http.client.HttpClient;
import nl.solsatia.org.apache.http.client.config.RequestConfig;
import nl.solsatia.org.apache.http.client.entity.EntityBuilder;
import nl.solsatia.org.apache.http.client.methods.HttpPost;
import nl.solsatia.org.apache.http.client.protocol.HttpClientContext;
import nl.solsatia.org.apache.http.config.Registry;
import nl.solsatia.org.apache.http.config.RegistryBuilder;
import nl.solsatia.org.apache.http.conn.socket.ConnectionSocketFactory;
import nl.solsatia.org.apache.http.conn.socket.PlainConnectionSocketFactory;
import nl.solsatia.org.apache.http.conn.ssl.DefaultHostnameVerifier;
import nl.solsatia.org.apache.http.conn.ssl.NoopHostnameVerifier;
import nl.solsatia.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import nl.solsatia.org.apache.http.entity.ContentType;
import nl.solsatia.org.apache.http.impl.client.HttpClientBuilder;
import nl.solsatia.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import nl.solsatia.org.apache.http.protocol.HttpContext;
import nl.solsatia.org.apache.http.ssl.SSLContextBuilder;
import nl.solsatia.org.apache.http.ssl.TrustStrategy;

public class SharedFunctions {
	private static final Logger logger = new Logger(SharedFunctions.class.getSimpleName());
	private static final String jarVersion = "2.0.0";

	private static final String dateFormat = "yyyy/MM/dd HH:mm:ss.SSS";

	private static final String envInstance = "CF_INSTANCE_INDEX";
	private static final String envCompany = "APMTOOL_COMPANY";
	private static final String instanceId;
	private static final String companyName;
	private static String tmpDir;
	private static String sep;
	static {
		String tempInstance = "0";
		String tempCompanyName = "none";
		try {
			String envInstanceValue = System.getenv(envInstance);
			if (envInstanceValue != null && !envInstanceValue.equals("")) {
				tempInstance = envInstanceValue;
			}
			String envCompanyValue = System.getenv(envCompany);
			if (envCompanyValue != null && !envCompanyValue.equals("")) {
				tempCompanyName = envCompanyValue;
			}
		} catch (SecurityException e) {
			logger.info("No permission to read environment setting " + envInstance);
		}
		instanceId = tempInstance;
		companyName = tempCompanyName;
		logger.info("Instance ID " + instanceId + ", company name " + companyName);

		tmpDir = System.getProperty("java.io.tmpdir");
		sep = System.getProperty("file.separator");
	}

	public static String getInstanceId() {
		return instanceId;
	}

	public static String limitMessage(String message, int maxSize) {
		if (message == null) {
			return "";
		}

		if (maxSize == 0) {
			return message;
		}

		return message.length() > maxSize ? message.substring(0, maxSize) : message;
	}

	// limit String length
	public static String limitString(String input, int maxSize) {
		if (input == null) {
			return null;
		}

		return input.length() > maxSize ? input.substring(0, maxSize) : input;
	}

	/**
	 * Get stack trace as string
	 *
	 */
	public static String getStackTrace(Exception e) {
		/* Get stack trace. */
		StackTraceElement[] stes = e.getStackTrace();
		String stackTrace = "\n\n";

		if (stes != null) {
			for (StackTraceElement ste : stes) {
				stackTrace += "\n  " + ste.getClassName() + "." + ste.getMethodName() + " (" + ste.getFileName() + ":" + ste.getLineNumber() + ")";
			}
		}
		return e.getMessage() + stackTrace;
	}

	/**
	 * Get stack trace as string
	 *
	 */
	public static String getStackTrace(Throwable e) {
		/* Get stack trace. */
		StackTraceElement[] stes = e.getStackTrace();
		String stackTrace = "\n\n";

		if (stes != null) {
			for (StackTraceElement ste : stes) {
				stackTrace += "\n  " + ste.getClassName() + "." + ste.getMethodName() + " (" + ste.getFileName() + ":" + ste.getLineNumber() + ")";
			}
		}
		return e.getMessage() + stackTrace;
	}

	/**
	 * Returns path in the temp directory of the system
	 * Handles / and \ correctly for temp and separator
	 * As a final safety measure, adds the separator-char to the end if it was
	 * forgotten
	 *
	 */
	public static String getTempPath() {
		if (sep.equals("\\") && tmpDir.indexOf("/") > 0) {
			// Windows machine
			tmpDir = tmpDir.replace("/", "\\");
		}

		if (sep.equals("/") && tmpDir.indexOf("\\") > 0) {
			// Unix-like machine
			tmpDir = tmpDir.replace("\\", "/");
		}

		if (!tmpDir.endsWith(sep)) {
			// Not ending with separator
			return tmpDir + sep;
		}
		return tmpDir;
	}


	/**
	 * Handles / and \ correctly for path
	 * As a final safety measure, adds the separator-char to the end if it was
	 * forgotten
	 * Adds the list of items toAppendList to the path if the list is not null
	 *
	 */
	public static String getTempPath(String[] toAppendList) {
		StringBuilder result = new StringBuilder(128);

		result.append(getTempPath());
		if (toAppendList != null) {
			for (String toAppend : toAppendList) {
				result.append(toAppend).append(sep);
			}
		}

		return result.toString();
	}

	/**
	 * Returns a filename in the temp directory of the system
	 * Puts path and filename together based on the system separator char
	 * If path does not end with separator, adds one
	 * If fileName is null, the return value will point to a directory
	 *
	 */
	public static String getTempFile(String[] toAppendList, String fileName) {
		StringBuilder result = new StringBuilder(128);

		result.append(getTempPath());
		if (toAppendList != null) {
			for (String toAppend : toAppendList) {
				result.append(toAppend).append(sep);
			}
		}

		if (fileName != null) {
			result.append(fileName);
		}
		return result.toString();
	}


	/**
	 * Returns a filename in the temp directory of the system
	 * Puts path and filename together based on the system separator char
	 * If path does not end with separator, adds one
	 *
	 */
	public static String getTempFile(String fileName) {
		StringBuilder result = new StringBuilder(128);

		result.append(getTempPath());
		// If fileName is null, the file will be a directory/folder
		if (fileName != null) {
			result.append(fileName);
		}
		return result.toString();
	}

	/**
	 * Create a string representation of the BigDecimal rounded half up to two decimals
	 *
	 */
	public static String formatDecimal(BigDecimal value) {
		BigDecimal rounded = value.setScale(2, BigDecimal.ROUND_HALF_UP);

		return rounded.toPlainString();
	}

	/**
	 * Create a string representation of the Date according to the dateformat, in default locale
	 *
	 */
	public static String formatDate(Date value) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
		TimeZone timeZone = TimeZone.getDefault();
		simpleDateFormat.setTimeZone(timeZone);

		return simpleDateFormat.format(value);
	}

	/**
	 * Create a string representation of any value
	 * Numbers/dates will be formatted for readability
	 * @param data
	 * @return string representation
	 *
	 */
	public static String formatString(Object data) {
		if (data == null) {
			return "null";
		} else if (data instanceof java.math.BigDecimal) {
			// For readability
			return formatDecimal((BigDecimal) data);
		} else if (data instanceof java.lang.Float && Float.isFinite((Float) data)) {
			// For readability
			BigDecimal bigDecimal = new BigDecimal((Float) data);
			return formatDecimal(bigDecimal);
		} else if (data instanceof java.lang.Double && Double.isFinite((Double) data)) {
			// For readability
			BigDecimal bigDecimal = new BigDecimal((Double) data);
			return formatDecimal(bigDecimal);
		} else if (data instanceof java.util.Date) {
			return formatDate((Date) data);
		}
		// Default
		return data.toString();
	}

	/**
	 * Returns version of the jar
	 *
	 */
	public static String getJarversion() {
		return jarVersion;
	}

	/**
	 * Set the default handler for uncaught java exceptions in the running thread
	 *
	 */
	public static void setUncaughtExceptionHandler(Thread thread, final Logger logger) {
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				logger.logLow(Level.ERROR, "Uncaught thread-exception: " + thread.getName() + ", " + e.getMessage(), e);
			}
		});
	}

	public static RequestConfig getDefaultRequestConfig(int connectTimeout, int socketTimeout, int connectionRequestTimeout) {
		RequestConfig.Builder builder = RequestConfig.custom()
				// Determines the timeout in milliseconds until a connection is established.
				.setConnectTimeout(connectTimeout)
				// Defines the socket timeout (SO_TIMEOUT) in
				// milliseconds, which is the timeout for waiting for
				// data or, put differently, a maximum period
				// inactivity between two consecutive data packets).
				.setSocketTimeout(socketTimeout)
				// Returns the timeout in milliseconds used when
				// requesting a connection from the connection
				// manager.
				.setConnectionRequestTimeout(connectionRequestTimeout);

		return builder.build();
	}

	public static HttpPost getHttpPost(RequestConfig defaultRequestConfig, String url, String content, boolean compress) throws UnsupportedEncodingException, IOException {
		HttpEntity requestEntity = null;
		boolean localCompress = false;

		if (compress) {
			if (content != null && content.length() > 150) {
				// Calculate length without and with compression to see if it really is worthwhile
				int uncompressedLength = content.getBytes("UTF-8").length;
				int compressedLength = compress(content).length;

				double ratio = compressedLength * 100.0 / uncompressedLength;
				if (ratio < 95.0) {
					localCompress = true;
					logger.logLow(Level.DEBUG,
							"doRequest " + url + " with compression from " + uncompressedLength + " to " + compressedLength + " ratio " + String.format("%.2f", ratio) + "%: " + limitString(content, 128), null);
				} else {
					logger.logLow(Level.DEBUG, "doRequest " + url + " : " + limitString(content, 128), null);
				}
			} else {
				logger.logLow(Level.DEBUG, "doRequest " + url + " : " + limitString(content, 128), null);
			}
		} else {
			logger.logLow(Level.DEBUG, "doRequest " + url + " : " + limitString(content, 128), null);
		}

		if (localCompress) {
			// setBinary, setText are both doing setContent as well. So setting it again would be overwriting the previous one.
			requestEntity = EntityBuilder.create().setText(content).setContentType(ContentType.APPLICATION_JSON).gzipCompress().build();
		} else {
			requestEntity = EntityBuilder.create().setText(content).setContentType(ContentType.APPLICATION_JSON).build();
		}

		HttpPost post = new HttpPost(url);
		post.setConfig(defaultRequestConfig);

		post.setProtocolVersion(HttpVersion.HTTP_1_1);

		post.addHeader("Pragma", "no-cache");
		post.addHeader("Cache-Control", "no-cache");
		post.addHeader("Accept-Encoding", "gzip");
		post.addHeader("Content-Type", "application/json");
		if (localCompress) {
			// Only set the request content as compressed when request is compressed
			post.addHeader("Content-Encoding", "gzip");
		}
		post.setEntity(requestEntity);
		return post;
	}

	// Compress string using GZip
	public static byte[] compress(String text) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			OutputStream out = new GZIPOutputStream(baos);
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return baos.toByteArray();
	}

	public static String decompress(byte[] bytes) {
		try {
			InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				baos.write(buffer, 0, len);
			}
			in.close();
			return new String(baos.toByteArray(), "UTF-8");
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	public static HttpClientBuilder getHttpClientBuilder(boolean acceptSelfSignedCertificate, boolean noHostnameVerifier, int staleCheckFrequency) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		final HttpClientBuilder clientBuilder = HttpClientBuilder.create();

		SSLContext sslContext = SSLContext.getDefault();
		if (acceptSelfSignedCertificate) {
			sslContext =
					new SSLContextBuilder().loadTrustMaterial(null,
							new TrustStrategy() {

								@Override
								public boolean isTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
									// Only a self-signed certificate, a chain of one; other chains go to the default trust managers
									return x509Certificates.length == 1;
								}

							}).build();
		}
		clientBuilder.setSSLContext(sslContext);

		SSLConnectionSocketFactory sslSocketFactory =
				new SSLConnectionSocketFactory(sslContext,
						noHostnameVerifier ? (HostnameVerifier) new NoopHostnameVerifier() : (HostnameVerifier) new DefaultHostnameVerifier());

		Registry<ConnectionSocketFactory> socketFactoryRegistry =
				RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.register("https", sslSocketFactory)
						.build();

		PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		// Validate pooled connections that have been inactive for the given time
		connMgr.setValidateAfterInactivity(staleCheckFrequency);
		clientBuilder.setConnectionManager(connMgr);
		clientBuilder.disableRedirectHandling().disableCookieManagement();

		return clientBuilder;
	}

	public static String doRequest(HttpClient httpClient, HttpPost post) throws IOException, JSONException {
		HttpContext context = HttpClientContext.create();
		// The response may be GZIP-compressed; getResponse reads and closes the stream
		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(post, context);

			String result = getResponse(httpResponse);
			logger.logLow(Level.TRACE, "Response: " + result, null);

			return result;
		} catch (IOException | JSONException e) {
        	String errMsg = e.getMessage();
        	if (httpResponse != null && httpResponse.getStatusLine() != null) {
        		int statusCode = httpResponse.getStatusLine().getStatusCode();
        		String reason = httpResponse.getStatusLine().getReasonPhrase();
        		errMsg += " HTTP " + statusCode + " " + reason;
        	}
        	logger.error(errMsg, e);
            throw e;
		}
	}

	public static String doXasRequest(HttpClient httpClient, HttpPost post) throws InterruptedException, IOException, JSONException {
		HttpContext context = HttpClientContext.create();
		// The response may be GZIP-compressed; getResponse reads and closes the stream
		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(post, context);

			String sessionId = handleCookie(httpResponse);
			// The body is only read for tracing; the session id is returned
			String response = getResponse(httpResponse);
			logger.logLow(Level.TRACE, "Response: " + response, null);
			logger.logLow(Level.TRACE, "Session Id: " + sessionId, null);

			return sessionId;
		} catch (IOException e) {
        	logger.error(e.getMessage(), e);
            throw e;
		}
	}

	// Extract response to simple string that could be processed
	private static String getResponse(HttpResponse httpResponse) throws IOException, JSONException {
		Scanner scanner = null;
		InputStream responseBodyStream = httpResponse.getEntity().getContent();

		Header contentEncodingHeader = httpResponse.getFirstHeader("Content-Encoding");

		try {
			if (contentEncodingHeader != null
                    && contentEncodingHeader.getValue().equalsIgnoreCase("gzip")) {
				// GZIP-response, add GZIP-stream
				responseBodyStream = new GZIPInputStream(responseBodyStream);
			}

			scanner = new Scanner(responseBodyStream, "UTF-8");
			scanner.useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			if (scanner != null) {
				scanner.close();
			}
			responseBodyStream.close();
		}
	}

	private static String handleCookie(HttpResponse httpResponse) {
		for (Header h : httpResponse.getHeaders("Set-Cookie")) {
			String cookie = h.getValue();
			logger.logLow(Level.TRACE, "Cookie: " + cookie, null);
			if (cookie.indexOf("XASSESSIONID") > -1) {
				int indexOfIs = cookie.indexOf("=");
				int indexOfSemiColon = cookie.indexOf(";");
				if (indexOfIs > -1 && indexOfSemiColon > -1) {
					return cookie.substring(indexOfIs + 1, indexOfSemiColon);
				}
			}
		}
		return null;
	}

    public static long getTimestamp() {
        Date date =new Date();
        return date.getTime();
    }
}
