/*
 * Sends JSON POST and PUT bodies and GET requests through one AsyncHttpClient and hands each
 * response to a listener. Every request gets its own handler from handler(), bound to the main
 * looper, which routes both success and failure to the same onResponse call, so the listener can
 * tell them apart only by status code and body. GET calls do nothing until setContext has received
 * a non-null context, while POST and PUT do not check it.
 */
package com.dorritec.polnav.mobile.manager;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dorritec.polnav.mobile.util.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

/**
 * Single shared instance with one client; each request's response reaches the listener given with
 * that request.
 */
public class HttpMessageManager{
	private static final String TAG = "MSG_MGR";
	private static HttpMessageManager instance = null;
	/**
	 * The arguments leave the library's no-response workaround off and use port 80 for HTTP and
	 * port 443 for HTTPS.
	 */
	private final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
	private ByteArrayOutputStream outputStream = null;
	private Context context = null;
	private String tag = null;
	/**
	 * A fresh handler per request captures that request's listener, and passing the main looper
	 * makes its callbacks run on the UI thread.
	 */
	private AsyncHttpResponseHandler handler(final ResponseListener listener) {
		return new AsyncHttpResponseHandler(Looper.getMainLooper()) {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				HttpMessageManager.this.onFailure(listener, statusCode, headers, responseBody, error);
			}

			@Override
			public void onStart() {
				HttpMessageManager.this.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				HttpMessageManager.this.onSuccess(listener, statusCode, headers, responseBody);
			}
		};
	}
	private final DateFormat df;

	public interface ResponseListener{
		public void onResponse(int statusCode, Header[] headers, byte[] response);
	}

	public static HttpMessageManager getInstance(){
		if(instance == null){
			instance = new HttpMessageManager();
		}
		return instance;
	}
	private HttpMessageManager(){
		outputStream = new ByteArrayOutputStream();
		df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
	}
	/**
	 * Serializes the JSON to UTF-8 bytes. The result is null only if UTF-8 is unsupported, and
	 * that null is then sent on as the request body.
	 */
	private ByteArrayEntity toEntity(JSONObject json){
		ByteArrayEntity e = null;
		try {
			e = new ByteArrayEntity(json.toString().getBytes("UTF-8"));

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return e;
	}
	private void onFailure(ResponseListener listener, int statusCode, Header[] headers, byte[] responseBody, Throwable error){
		AppLogger.debug2(TAG, "AsyncHttpResponseHandler:onFailure ");
		// With a null listener the failure is only logged and the response is dropped.
		if(listener != null){
			listener.onResponse(statusCode, headers, responseBody);
		}
	}
	private void onStart(){
		AppLogger.debug2(TAG, "AsyncHttpResponseHandler:onStart ");
	}
	private void onSuccess(ResponseListener listener, int statusCode, Header[] headers, byte[] response){
		AppLogger.debug2(TAG, "AsyncHttpResponseHandler:onSuccess ");
		if(listener != null){
			listener.onResponse(statusCode, headers, response);
		}
	}
	private void installCookieStore(){
		if(context == null) return;
		com.loopj.android.http.PersistentCookieStore cs = new com.loopj.android.http.PersistentCookieStore(context);
		client.setCookieStore(cs);
	}
	public void postJson(String url, Header[] headers, JSONObject json, ResponseListener listener){
		// The content type is passed separately from the entity, so the bytes go out labelled
		// application/json.
		client.post(null, url, headers, toEntity(json), "application/json", handler(listener));

	}
	public void putJson(String url, Header[] headers, JSONObject json, ResponseListener listener){
		client.put(null, url, headers, toEntity(json), "application/json", handler(listener));

	}
	public void get(String url, ResponseListener listener){
		// Without a context the request is never sent and the listener is never called.
		if(context == null) return;
		client.get(url, handler(listener));
	}
	public void getWithHeaders(String url, Header[] headers, ResponseListener listener){
		if(context == null) return;
		client.get(null, url, headers, null, handler(listener));
	}
	public void setContext(Context context){
		this.context = context;
	}
}
