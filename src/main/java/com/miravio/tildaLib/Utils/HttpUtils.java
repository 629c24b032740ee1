/*
 * Sends a GET, or a form-encoded POST when post data is given, over HttpURLConnection. The body
 * comes back either as text with timing metadata or as raw bytes. Both request methods share the
 * same setup: the hostname check is delegated to the platform default for https, timeouts are set
 * per scheme, and a bearer token is added when one is given. Failures are logged and returned as
 * null, and a finally block closes the stream and disconnects.
 */
package com.miravio.tildaLib.Utils;

import android.text.TextUtils;

import com.miravio.tildaLib.Utils.Logger.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@SuppressWarnings("javadoc")
public class HttpUtils {
    static private final String TAG = HttpUtils.class.getSimpleName();

    /**
     * Result of a text request: responseString holds the body with each line ended by a newline.
     * lastModified is epoch milliseconds from Last-Modified, or else from the Date header, and 0
     * if neither parses. httpNotModified is set only for a 304 reply, and responseString then
     * stays null.
     */
    public static class HttpResponse {
        public String responseString = null;
        public long lastModified = 0;
        public boolean httpNotModified = false;
    }
	/**
	 * Delegates each check to the platform default hostname verifier; it is set on every https
	 * connection.
	 */
	static private final HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

    /**
     * RFC 1123 style pattern for the Date header; Locale.US makes English day and month names
     * parse on any device. SimpleDateFormat keeps mutable parse state, so its use is synchronized
     * on the instance.
     */
    private static final SimpleDateFormat HttpDateFormat = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

	private static void trustAllHosts() {
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[] {};
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}
		} };

		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Throwable error) {
			error.printStackTrace();
		}
	}
	
	/**
	 * Text request without the mobile headers that returns only the body, so a failure and a 304
	 * Not Modified both come back as null.
	 */
	public static String doHttpUrlConnectionAction(String desiredUrl, String accessToken, String etag, String postData) {
        HttpResponse ret = doHttpUrlConnectionAction(desiredUrl, accessToken, etag, postData, false);
        if (ret != null) {
            return ret.responseString;
        }
        return null;
	}

    /**
     * Builds the request and, for a conditional request, may return a 304 marker; otherwise it
     * reads the whole body line by line. Any exception, including the IOException that
     * getInputStream throws for error status codes, yields null.
     */
    public static HttpResponse doHttpUrlConnectionAction(String desiredUrl, String accessToken, String etag, String postData, boolean fakeMobileYoutube) {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        HttpResponse ret = null;

        try {
            URL url = new URL(desiredUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            // https gets a 20 s connect and a 30 s read timeout; plain http gets only a 15 s read
            // timeout and keeps the default connect timeout.
            if (desiredUrl.startsWith("https:")) {
                ((HttpsURLConnection) urlConnection).setHostnameVerifier(HOSTNAME_VERIFIER);
                urlConnection.setConnectTimeout(20000); //20 Sec
                urlConnection.setReadTimeout(30000); //30 Sec
            } else
                urlConnection.setReadTimeout(15000); //15 Sec

            if (!TextUtils.isEmpty(accessToken)) {
                urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }

            // The tag is sent both as If-None-Match, which lets the server reply 304, and as an
            // ETag header.
            if (!TextUtils.isEmpty(etag)) {
                urlConnection.setRequestProperty("If-None-Match", etag);
                urlConnection.setRequestProperty("ETag", etag);
            }

            // When the flag is set, a mobile-browser Referer and User-Agent are sent.
            if (fakeMobileYoutube) {
                urlConnection.setRequestProperty("Referer", "https://m.youtube.com/");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.23 Mobile Safari/537.36");
            }

            // Non-empty post data switches the method to POST, and the body is written and its
            // stream closed before connect, so the request is complete before the response is
            // read.
            if (!TextUtils.isEmpty(postData)) {
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" );
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postData.length()) );
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                OutputStream out = urlConnection.getOutputStream();

                OutputStreamWriter wr = new OutputStreamWriter(out);
                wr.write(postData);
                wr.flush ();
                wr.close ();
                out.close();
            } else
                urlConnection.setRequestMethod("GET");

            urlConnection.connect();

            // The 304 check runs only for conditional requests, and the early return releases the
            // connection before it hands back a response with no body.
            if (!TextUtils.isEmpty(etag)) {
                int code = urlConnection.getResponseCode();
                if (code == java.net.HttpURLConnection.HTTP_NOT_MODIFIED) {
                    ret = new HttpResponse();
                    ret.httpNotModified = true;
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Throwable ingore) {
                        }
                    }

                    if (urlConnection != null) {
                        try {
                            urlConnection.disconnect();
                        } catch (Throwable ignore) {
                        }
                    }

                    return ret;
                }
            }

            InputStream inputStream = urlConnection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line = "";
            StringBuilder builder = new StringBuilder();
            // readLine drops line terminators, so a newline is re-appended to each line: a
            // non-empty body always ends with a newline, and CRLF becomes LF.
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            ret = new HttpResponse();
            ret.responseString = builder.toString();
            ret.lastModified = urlConnection.getLastModified();
            // getLastModified returns 0 when the header is absent, so the Date header is tried
            // instead; a missing or unparsable date leaves 0 because the parse exception is
            // swallowed.
            if (0L == ret.lastModified) {
                try {
                    String httpTime = urlConnection.getHeaderField("Date");
                    synchronized (HttpDateFormat) {
                        ret.lastModified = HttpDateFormat.parse(httpTime).getTime();
                    }
                } catch (Throwable ignore) {
                }
            }

        } catch (Throwable error) {
            Logger.e(TAG, "doHttpUrlConnectionAction EXCEPTION " + error.toString());
            ret = null;

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable thr) {}
            }

            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Throwable thr) {}
            }
        }
        return ret;
    }

	/**
	 * Uses the same request setup as the text variant, without conditional or mobile headers, and
	 * reads the body as bytes. Returns null on a malformed URL, on any exception or on an error
	 * status.
	 */
	public static byte[] doHttpUrlBinary(String desiredUrl,  String accessToken, String  postData) {
        byte[] ret = null;
		HttpURLConnection urlConnection = null;
		InputStream in = null;

		try {
	        URL url = null;
	        // A malformed URL is logged and returns null at once; finally still runs but has
	        // nothing to close.
	        try {
	        	url = new URL(desiredUrl);
	        } catch (MalformedURLException e1) {
	    		Logger.e(TAG, "doHttpUrlBinary INVALID URL " + desiredUrl);
	    		return null;
	        }
	        urlConnection = (HttpURLConnection) url.openConnection();

	        if (desiredUrl.startsWith("https:")) {
	        	((HttpsURLConnection)urlConnection).setHostnameVerifier(HOSTNAME_VERIFIER);
	        	urlConnection.setConnectTimeout(20000); //20 Sec
	            urlConnection.setReadTimeout(30000); //30 Sec
	        } else
	        	urlConnection.setReadTimeout(15000); //15 Sec

	        if (!TextUtils.isEmpty(accessToken)) {
	        	urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }

	        if (!TextUtils.isEmpty(postData)) {
	            urlConnection.setRequestMethod("POST");
	            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" );
	            urlConnection.setRequestProperty("Content-Length", Integer.toString(postData.length()) );
	            urlConnection.setRequestProperty("Connection", "Keep-Alive");
	            urlConnection.setDoInput(true);
	            urlConnection.setDoOutput(true);

	            OutputStream out = urlConnection.getOutputStream();

	            OutputStreamWriter wr = new OutputStreamWriter(out);
	            wr.write(postData);
	            wr.flush ();
	            wr.close ();
	            out.close();

	        } else {
	        	urlConnection.setRequestMethod("GET");
	        }

	        urlConnection.connect();

		    in = urlConnection.getInputStream();
		    // Reads in 10 KB chunks until read reports end of stream, gathering them in memory, so
		    // the whole body is held at once.
		    byte[] buffer = new byte[10240];
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    int size = 0;
		    while ((size = in.read(buffer)) > 0) {
		        baos.write(buffer, 0, size);
		    }
		    ret = baos.toByteArray();

		} catch (MalformedURLException error) {
			Logger.e(TAG, "doHttpUrlBinary INVALID URL " + desiredUrl);

		} catch (Throwable error) {
    		Logger.e(TAG, "doHttpUrlBinary EXCEPTION " + error.toString());

		} finally {
			if (in != null){
                try {
                    in.close();
                } catch (Throwable thr) {
                }
			}

			if (urlConnection != null) {
				try {
					urlConnection.disconnect();
                } catch (Throwable thr) {}
			}
		}
		return ret;
	}
}
