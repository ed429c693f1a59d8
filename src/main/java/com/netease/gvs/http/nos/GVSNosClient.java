/*
 * Sends one part of an upload to a storage server as an HTTP PUT, copying the caller's headers
 * onto the request and streaming the body from either a GVSFileParter's input stream or a file
 * opened here. One lazily created instance holds a single HttpClient backed by a thread-safe
 * connection manager, so requests started from different threads share it. Both upload methods
 * build the request on the caller's thread and execute it elsewhere. There each logs the response
 * and consumes its entity, and an I/O failure goes to GVSExceptionHandler.
 */
package com.netease.gvs.http.nos;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.data.GVSFileParter;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class GVSNosClient {

	private static GVSNosClient mClient = null;
	
	/**
	 * Creates the client on the first call; every later call returns that same instance and its
	 * HttpClient.
	 */
	public static GVSNosClient getInstance() {
		if (null == mClient) {
			mClient = new GVSNosClient();
		}
		return mClient;
	}
	
	public static final String TAG = GVSNosClient.class.getSimpleName();
	
	private HttpClient mHttpClient;
	
	/**
	 * The first DefaultHttpClient only supplies default params and its scheme registry. The client
	 * that is kept is rebuilt on a ThreadSafeClientConnManager, so execute calls from several
	 * upload threads can each get a connection.
	 */
	private GVSNosClient() { 
		DefaultHttpClient client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
		mHttpClient = new DefaultHttpClient(
				new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
	}
	
	public void uploadPart(String serverUrl, Map<String, String> headers, 
			GVSFileParter fileParter, JsonHttpResponseHandler response) {
		
		final HttpPut request = new HttpPut(serverUrl);
		Set<Entry<String, String>> set = headers.entrySet();
		for (Entry<String, String> entry : set) {
			request.addHeader(entry.getKey(), entry.getValue());
		}
		
		// Without a stream the PUT goes out with no body; the stream is not read here but when
		// execute sends the request on the worker thread.
		if (fileParter.getInputStream() != null) {
			BasicHttpEntity entity = new BasicHttpEntity();
			entity.setContent(fileParter.getInputStream());
			request.setEntity(entity);
		}
		
		// Each call starts its own thread, so execute blocks there and not on the caller.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					HttpResponse response = mHttpClient.execute(request);
					GVSLogger.e(TAG, "response:" + response.toString());
					// Consuming the entity releases the connection back to the manager so later
					// uploads can reuse it.
					if (response.getEntity() != null) {
						response.getEntity().consumeContent();
					}
				} catch (IOException e) {
					GVSExceptionHandler.handleException(e);
				}
			}
		});
		thread.start();
	}
	
	public void uploadPart(String serverUrl, Map<String, String> headers, 
			File file, int off, int range, JsonHttpResponseHandler response) {
		
		final HttpPut request = new HttpPut(serverUrl);
		Set<Entry<String, String>> set = headers.entrySet();
		for (Entry<String, String> entry : set) {
			request.addHeader(entry.getKey(), entry.getValue());
		}

		InputStream inputStream = null;
		try {
			// The file is opened on the caller's thread; a missing file is reported and the method
			// returns without posting any request. The file stream is wrapped together with off
			// and range, and the request body reads through that wrapper.
			inputStream = new InputSubStream(new FileInputStream(file), off, range, true);
		} catch (FileNotFoundException e) {
			GVSExceptionHandler.handleException(e);
			return;
		}
		
		if (inputStream != null) {
			BasicHttpEntity entity = new BasicHttpEntity();
			entity.setContent(inputStream);
			request.setEntity(entity);
		}
		
		
		final InputStream body = inputStream;
		// Unlike the stream overload, execution is posted to the handler from
		// GVSHandler.getHandler() instead of a new thread.
		GVSHandler.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				try {
					HttpResponse response = mHttpClient.execute(request);
					GVSLogger.e(TAG, "response:" + response.toString());
					if (response.getEntity() != null) {
						response.getEntity().consumeContent();
					}
				} catch (IOException e) {
					GVSExceptionHandler.handleException(e);
					// On an I/O failure the file-backed body stream is closed here.
					if (body != null) {
						try {
							body.close();
						} catch (IOException ignored) {
						}
					}
				}
			}
		});

	}
}
