/*
 * Performs one HTTP GET or POST as an AsyncTask on a shared thread pool, retries failures, and
 * yields the raw body to subclasses that override onPostExecute. Requests target either a full URL
 * or a method name appended to a process-wide root URL. A static CookieManager that accepts all
 * cookies is the default handler, so every connection shares one cookie store. Failures are
 * recorded in the error field rather than thrown.
 */
package com.rallanor.android.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public class APIRequest extends AsyncTask<APIRequest.Parameter, Void, byte[]> {

	public static final int CONNECT_TIMEOUT_MILLIS = 5000;

	/** Wraps a parameter to be posted to the APIRequest */
	public static final class Parameter extends Pair<String, Object> {
		/**
		 * Creates a new Parameter from the string key and object value.
		 *
		 * @param k Key
		 * @param v Value
		 */
		public Parameter(final String k, final Object v) {
			super(k, v);
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			// Renders as key="value": Parameter("id", 7) gives id="7", and a null value gives
			// id="(null)".
			sb.append(first).append("=\"").append(second == null ? "(null)" : second.toString()).append("\"");
			return sb.toString();
		}
	}

	private static final String LOGGING_TAG = "rallanor-api";

	private static CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	static {
		// Runs once when the class loads, so cookies go to cookieManager from the first request
		// on.
		CookieHandler.setDefault(cookieManager);
	}

	public static CookieStore cookieStore() {
		return cookieManager.getCookieStore();
	}

	public static CookieManager cookieManager() {
		return cookieManager;
	}

	protected final URL url;
	protected URL failoverUrl;
	private final boolean post;
	/**
	 * Set by doInBackground on failure and by subclasses while parsing; null means no failure was
	 * recorded.
	 */
	protected Error error;

	private Context context = null;

	/**
	 * Total tries doInBackground makes after I/O failures. A value below 1 still allows one try.
	 */
	private int maxAttempts = 3;

	// flag to indicate if we send nvps or content to REST API
	private boolean json = true;

	// Holds parameters passed to execute method
	Parameter[] requestParameters = null;

	/**
	 * Must be set through setSecureRootAPIURL before a request is built from a method name. A null
	 * root is formatted as the text null, which has no protocol, so the URL comes out null.
	 */
	private static String rootSecureAPIURL;

	private Map<String, String> contextParameters = null;

	public Error getError() {
		return error;
	}

	public APIRequest(String method, boolean post, Context context) {
		url = mobileWebServiceMethodUrl(method);
		this.post = post;
		this.context = context;
	}

	public APIRequest(URL url, boolean isPost, Context context) {
		this.url = url;
		this.post = isPost;

		this.context = context;
	}

	private static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(80);
	/**
	 * Shared by all requests. Up to 60 threads run before work is queued, the queue then holds 80
	 * more, and only after that do threads grow to 80. Beyond that the executor rejects the task.
	 */
	private static ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, workQueue);

	/**
	 * Passes a null parameter array, which each request builder treats as no parameters. As with
	 * any AsyncTask, a request can be executed only once.
	 */
	public AsyncTask<Parameter, Void, byte[]> execute() {
		return super.executeOnExecutor(threadPoolExecutor,null) ;
	}

	public AsyncTask<Parameter, Void, byte[]> executeWithParams(final Parameter[] aParameters) {
		return super.executeOnExecutor(threadPoolExecutor,aParameters) ;
	}

	public static URL mobileWebServiceMethodUrl(String term) {
		URL url = null;
		try {
			// The term is appended with no separator added. A malformed result is printed and null
			// is returned.
			url = new URL(String.format("%s%s", rootSecureAPIURL, term));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Decodes with the platform default charset and ends each line with a newline. It closes the
	 * stream in every case, and an error on close replaces any read error as the one thrown.
	 */
	private static String readStreamToString(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		IOException ex = null;
		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			ex = e;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				ex = e;
			}
			if (ex != null) {
				throw ex;
			}
		}
		return sb.toString();
	}

	/**
	 * Copies the stream into memory in 2048-byte chunks and closes it even on failure; a close
	 * error takes precedence over a read error.
	 */
	private static byte[] readStreamToByteArray(InputStream in) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(in,8192);

		int bytesRead = 0;
		byte[] buffer = new byte[2048];
		ByteArrayOutputStream output = new ByteArrayOutputStream(buffer.length);

		IOException ex = null;
		try {
			while((bytesRead = bis.read(buffer,0,buffer.length)) != -1) {
				output.write(buffer,0,bytesRead);
			}
		} catch (IOException e) {
			ex = e;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				ex = e;
			}
			if (ex != null) {
				throw ex;
			}
		}

		return output.toByteArray();

	}


	/**
	 * Performs an HTTP GET to the specified url and with the given parameters.
	 *
	 * @param url URL to connect to
	 * @param parameters Parameters to pass
	 *
	 * @return bytes of the response body, or null if none was read
	 *
	 * @throws IOException if the connection fails
	 */
	protected static byte[] doGet(URL url, Pair<String, Object>[] parameters) throws IOException {
		url = prepareGetRequest(url, parameters);
		byte[] result = null;
		boolean retry;
		// These five tries are shared by 5xx retries and redirects. The condition pre-decrements,
		// so passes run with attempts 5, 4, 3, 2, 1 and the loop stops after the fifth.
		int attempts = 5;
		do {
			retry = false;

			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setUseCaches(false);
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setConnectTimeout( CONNECT_TIMEOUT_MILLIS );
			urlConnection.setRequestMethod("GET");
			// May throw IOException, for example on a connect timeout. That leaves this method and
			// is retried by doInBackground.
			int code = urlConnection.getResponseCode();
			switch (code/100) {
			// server error
			case 5:
				// Server errors retry at once, with no delay and no body read. If all five tries
				// get a 5xx, the result stays null.
				retry = true;
				break;

			// client error 
			case 4:
				// A client error is not retried. getInputStream then throws for the 4xx status, so
				// the catch below logs it and the result stays null.
				Log.e(LOGGING_TAG, "GET request "+url+"failed with error code "+
						urlConnection.getResponseCode()+" "+
						urlConnection.getResponseMessage());
				break;

				// redirects (3)
			case 3:
				// Only 301 and 302 are followed; other 3xx codes are not retried and are read like
				// a normal response.
				switch (code) {
				case HttpURLConnection.HTTP_MOVED_PERM:
				case HttpURLConnection.HTTP_MOVED_TEMP:
					final String location = urlConnection.getHeaderField("Location");
					url = new URL(url, location);   // handle HTTP 1.0 case as well the 1.1 relative redirect case.
					final Map<String, List<String>> headers = urlConnection.getHeaderFields();
					final List<String> cookies = headers.get("Set-Cookie");
					if (cookies != null) {
						for (String set_cookie : cookies) {
							List<HttpCookie> httpCookies = HttpCookie.parse(set_cookie);
							for (HttpCookie httpCookie : httpCookies) {
								// A bare "rallanor.com" domain gets a leading dot so the cookie
								// matches subdomains.
								if (httpCookie != null && httpCookie.getDomain()!= null && httpCookie.getDomain().equals("rallanor.com")) {
									httpCookie.setDomain(".rallanor.com");
								}
								cookieManager.getCookieStore().add(null, httpCookie);
							}
						}
					}
					// The next pass requests the new URL and counts against the same five tries.
					retry = true;
					Log.d(LOGGING_TAG, "GET request redirected to "+location);
					break;
				}
				break;
			}
			if (!retry) {
				try {
					InputStream in = urlConnection.getInputStream();
					if (in != null) {
						BufferedInputStream bis = new BufferedInputStream(in);
						result = readStreamToByteArray(bis);
						bis.close();
					}
				} catch (IOException ex) {
					Log.e(LOGGING_TAG, "GET request failed with error code "+
							urlConnection.getResponseCode()+" "+
							urlConnection.getResponseMessage());					
				}
			}
			urlConnection.disconnect();
		} while (retry && (--attempts > 0));
		return result;
	}

	/**
	 * Sends one POST with no retry or redirect handling based on status. The body is JSON or
	 * form-encoded according to json, in UTF-8 either way.
	 */
	protected static byte[] doPost(URL url, Pair<String, Object>[] parameters, final boolean json ) throws IOException {

		HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
		urlConnection.setConnectTimeout( CONNECT_TIMEOUT_MILLIS );
		String content_type = (json) ? "application/json; charset=UTF-8":"application/x-www-form-urlencoded";
		urlConnection.setRequestProperty("Content-Type", content_type);
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setRequestMethod("POST");
		OutputStream os = urlConnection.getOutputStream();

		if(json) {
			JSONObject jo = preparePostRequestJSON(url, parameters);
			os.write(jo.toString().getBytes("UTF-8"));
		} else {
			String postRequestParams = preparePostRequest(parameters);
			os.write(postRequestParams.getBytes("UTF-8"));
		}
		os.close();
		// Forces the exchange to complete before the body is read. An error status makes
		// getInputStream throw below, which is logged and leaves the result null.
		urlConnection.getResponseCode();

		byte[] result = null;
		try {
			InputStream in = urlConnection.getInputStream();
			if (in != null) {
				BufferedInputStream bis = new BufferedInputStream(in);
				result = readStreamToByteArray(bis);
				bis.close();
			}
		} catch (IOException ex) {
			Log.e(LOGGING_TAG, "POST request failed with error code "+
					urlConnection.getResponseCode()+" "+
					urlConnection.getResponseMessage());
		}
		urlConnection.disconnect();
		return result;
	}

	/**
	 * Appends the encoded pairs after a "?": ("id", 123) and ("q", "a b") give ?id=123&q=a+b. With
	 * no parameters, the URL is returned unchanged.
	 */
	protected static URL prepareGetRequest(URL url, Pair<String, Object>[] parameters) {
		if ((parameters != null) && (parameters.length != 0)) {
			StringBuilder postString = new StringBuilder();
			for (Pair<String, Object> parameter : parameters) {
				if (postString.length() > 0) {
					postString.append('&');
				}
				try {
					postString.append(URLEncoder.encode(parameter.first, "UTF-8"));
					postString.append('=');
					// A null parameter value is sent as an empty value.
					postString.append(URLEncoder.encode(parameter.second == null ? "" : parameter.second.toString(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
				}
			}
			try {
				url = new URL(url.toString()+"?"+postString.toString());
			} catch (MalformedURLException e) {
				Log.e(LOGGING_TAG, "Malformed URL "+url.toString()+" Parameters:"+postString.toString(), e);
				// Rethrown unchecked, so it escapes doInBackground's IOException handling.
				throw new RuntimeException(e);
			}
		}
		if (Log.isLoggable(LOGGING_TAG, Log.DEBUG)) {
			Log.d(LOGGING_TAG, "API GET: "+url.toString());
		}
		return url;
	}

	// Example: id=123&name=myname&category=mycategory&visible=true
	private static String preparePostRequest(Pair<String, Object>[] parameters) {
		// Each pair is followed by "&": ("id", 5) and ("x", "a&b") give id=5&x=a%26b once the
		// trailing & is removed.
		String postRequestParams = "";
		if ((parameters == null) || (parameters.length == 0)) {
			return postRequestParams;
		}

		for(Pair<String,Object> kv:parameters) {
			// Keys and values are URL encoded; a null value becomes "null".
			try {
				postRequestParams = postRequestParams + URLEncoder.encode(kv.first, "UTF-8") +"=" + URLEncoder.encode(String.valueOf(kv.second), "UTF-8") + "&";
			} catch (UnsupportedEncodingException e) {
			}
		}

		// remove last &
		if(postRequestParams!=null && postRequestParams.length()>0) {
			postRequestParams = postRequestParams.substring(0, postRequestParams.length()-1);
		}
		return postRequestParams;
	}

	// Example: { id:123, name:"myname", category:"mycategory", visible:true }
	protected static JSONObject preparePostRequestJSON(URL url, Pair<String, Object>[] parameters) throws UnsupportedEncodingException {
		if ((parameters == null) || (parameters.length == 0)) {
			return new JSONObject();
		}

		// A null value is stored as JSONObject.NULL, so the key is still sent. A repeated key
		// keeps the later value, and a pair that put rejects is skipped after its stack trace is
		// printed.
		JSONObject requestParams = new JSONObject();
		for(Pair<String,Object> kv:parameters) {
			try {
				requestParams.put(kv.first, kv.second == null ? JSONObject.NULL : kv.second);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (Log.isLoggable(LOGGING_TAG, Log.DEBUG)) {
			Log.d(LOGGING_TAG, "API POST: "+url+"\n"+requestParams.toString());
		}
		return requestParams;
	}

	@Override
	protected byte[] doInBackground(Parameter... parameters) {

		saveParameters(parameters);

		URL url = this.url;
		
		byte[] result = null;
		boolean retry = false;
		int attempts = 0;
		long sleepMillis = 1000;
		do {
			try {
				// One try here can mean several HTTP requests, because of doGet's own loop.
				// SSLException is caught first because it is a subclass of IOException.
				result = post ? doPost(url, parameters,json) : doGet(url, parameters);
				retry = false;
			} catch (SSLException e) {
				// A failed TLS handshake is not retried; its error is kept for the consumer.
				error = new Error(e);
				return null;
			} catch (IOException e) {
				++attempts;
				if (attempts >= maxAttempts) {
					error = new Error(e);
					return null;
				}
				retry = true;
			}
			
			if (retry) {
				try {
					Thread.sleep(sleepMillis);
				} catch (InterruptedException e) {
					// An interrupt ends the loop with result null and no error set, which
					// APIJSONRequest then reports as an empty response.
					retry = false;
				}
				sleepMillis *= 2;
			}
		} while (retry);
		return result;
	}

	private void saveParameters(Parameter[] parameters) {
		this.requestParameters = parameters;
	}

	public void setContextParameter(String key, Integer value) {
		// The map is created on first use, and a null Integer throws NullPointerException on
		// toString.
		if (contextParameters == null) {
			contextParameters = new HashMap<String, String>();
		}
		this.contextParameters.put(key, value.toString());
	}

	public void setContextParameter(String key, String value) {
		if (contextParameters == null) {
			contextParameters = new HashMap<String, String>();
		}
		this.contextParameters.put(key, value);
	}

	public void setContextParameter(String key, Long value) {
		if (contextParameters == null) {
			contextParameters = new HashMap<String, String>();
		}
		this.contextParameters.put(key, value.toString());		
	}

	public int getIntContextParameter(String key) {
		int value = 0;
		if (this.contextParameters == null || this.contextParameters.size() == 0) {
			return value;
		}

		if(this.contextParameters.containsKey(key)) {
			// Returns 0 when the key is missing. Stored text that is not an int, such as
			// 5000000000 set through the Long setter, makes Integer.valueOf throw
			// NumberFormatException.
			value = Integer.valueOf(this.contextParameters.get(key));
		}
		return value;
	}

	public String getStringContextParameter(String key) {
		String value = null;
		if (this.contextParameters == null || this.contextParameters.size() == 0) {
			return value;
		}
		if(this.contextParameters.containsKey(key)) {
			value = this.contextParameters.get(key);
		}
		return value;
	}

	public long getLongContextParameter(String key) {
		long value = 0;
		if (this.contextParameters == null || this.contextParameters.size() == 0) {
			return value;
		}
		if(this.contextParameters.containsKey(key)) {
			// Returns 0 when the key is missing; a stored null or non-numeric text makes
			// Long.parseLong throw NumberFormatException.
			value = Long.parseLong(this.contextParameters.get(key));
		}
		return value;
	}

	protected void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void setContextParameters(Map<String, String> contextParams) {
		// Keeps the caller's map itself, so later setContextParameter calls write into that map,
		// and a null argument drops all parameters.
		this.contextParameters = contextParams;
	}

	/**
	 * Sets the number of attempts made before a failing request gives up.
	 * @param maxattempts maximum number of attempts
	 */
	public void setMaxAttempts(int maxattempts) {
		// Limits only the doInBackground loop; doGet's five-try loop is separate.
		this.maxAttempts = maxattempts;
	}

	public int getMaxAttempts() {
		return this.maxAttempts;
	}

	public static void setSecureRootAPIURL(String url) {
		// Static, so it changes the base for every request built from a method name afterwards.
		// Requests already constructed keep the URL they resolved.
		APIRequest.rootSecureAPIURL = url;
	}

	public void setFailoverUrl(URL failoverUrl) {
		this.failoverUrl = failoverUrl;
	}

	public void setJson(final boolean json) {
		// Only POST requests consult it: true sends a JSON body, false a form-encoded one.
		this.json = json;
	}

}
