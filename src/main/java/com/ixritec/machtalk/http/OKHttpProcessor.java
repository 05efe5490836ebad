/*
 * Sends HTTP requests through OkHttp and returns their results to ICallback objects. send drops
 * requests that need login while logged out, and drops repeats of an in-flight request.
 * buildRequest turns the params map into a JSON body and adds signing headers. Control keys in the
 * map (need_login, can_repeat, need_uid, locale, json_string) steer this and are never sent as
 * parameters. Replies come back through MyOkhttpCallback: text and failures are posted to the
 * Handler's thread, while file downloads are delivered on the OkHttp thread.
 */
package com.ixritec.machtalk.http;

import android.os.Handler;
import android.text.TextUtils;

import com.ixritec.machtalk.http.core.FileDownload;
import com.ixritec.machtalk.http.core.ICallback;
import com.ixritec.machtalk.http.core.RequestProcessor;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.ErrorCode;
import com.ixritec.machtalk.util.LogUtil;
import com.ixritec.machtalk.util.StorageConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OKHttpProcessor implements RequestProcessor {
	private static final String TAG = OKHttpProcessor.class.getSimpleName();
	private OkHttpClient client = null;
	private Handler handler = null;
	/**
	 * Shared by every instance: key is the URL plus params.toString(), value is the send time in
	 * milliseconds; entries go when a reply or failure arrives, or through clearUrlList and
	 * clearUrlCache.
	 */
	private static Map<String, Long> requestTimes = new Hashtable<String, Long>();

	public OKHttpProcessor() {
		client = new OkHttpClient();
		// Handler() binds to the constructing thread's Looper, so the processor must be created on
		// a thread that has one; all postResult callbacks run there.
		handler = new Handler();

		// 设置http的参数
		int cacheSize = 10 * 1024 * 1024; // 10 MiB
		File f = new File(StorageConfig.cacheDir);// 获取缓存的目录
		Cache cache = new Cache(f, cacheSize);

		client = new OkHttpClient();
		OkHttpClient.Builder builder = client.newBuilder();

		builder.connectTimeout(10, TimeUnit.SECONDS); // 连接超时10秒
		builder.readTimeout(10, TimeUnit.SECONDS); // 读取超时10秒
		builder.writeTimeout(30, TimeUnit.SECONDS); // 写入超时30秒
		builder.cache(cache);
		// Only this built client is used for calls, with a 10 MiB disk cache and 10/10/30 second
		// connect/read/write timeouts.
		client = builder.build();
	}

	@Override
	public void post(final String url, Map<String, Object> params, ICallback callback) {
		send(url, "POST", params, callback);
	}

	@Override
	public void delete(String url, Map<String, Object> params, ICallback callback) {
		send(url, "DELETE", params, callback);
	}

	@Override
	public void put(String url, Map<String, Object> params, ICallback callback) {
		send(url, "PUT", params, callback);
	}

	@Override
	public void get(final String url, Map<String, Object> params, ICallback callback) {
		send(url, "GET", params, callback);
	}

	private void send(String url, String method, Map<String, Object> params, ICallback callback) {
		LogUtil.info(method + ":" + url);
		// 接口要求登录但当前与服务器断开时，直接回调失败
		if(requiresLogin(params) && !AppGlobals.loggedIn){
			LogUtil.debug(TAG, "此请求需要登录，但当前与服务器连接断开");
			if(callback != null){
				postResult(ErrorCode.HTTP_RESPONSE_CONNECT_EXCEPTION, false, callback);
			}
			return;
		}

		Request request = buildRequest(url, method, params);
		LogUtil.info("headers=" + request.headers().toString());

		String recordUrl = (params == null) ? url : url + params.toString();
		// can_repeat skips the 15-second check but still records the time, so a later
		// non-repeatable copy is blocked.
		if(params != null && params.containsKey("can_repeat")){
			requestTimes.put(recordUrl, System.currentTimeMillis()); // 记录请求的时间
			client.newCall(request).enqueue(new MyOkhttpCallback(recordUrl, url, callback));
		} else{
			Long time = requestTimes.get(recordUrl);
			// A match sent at most 15000 ms ago is dropped, and its callback is never called.
			if (time != null && (System.currentTimeMillis() - time) <= 15 * 1000) {
				LogUtil.warn(TAG, recordUrl + ":正在发送中，不要重复发送");
			} else {
				requestTimes.put(recordUrl, System.currentTimeMillis()); // 记录请求的时间
				client.newCall(request).enqueue(new MyOkhttpCallback(recordUrl, url, callback));
			}
		}

	}

	private Request buildRequest(String url, String method, Map<String, Object> params) {
		Request.Builder req = new Request.Builder();
		String paramsStr = buildParamsJson(params);

		// POST always has a body, at least "{}"; DELETE sends a body only when params is non-null;
		// PUT may send an empty string; GET has none.
		if ("POST".equalsIgnoreCase(method)) {
			if(TextUtils.isEmpty(paramsStr)){
				paramsStr = "{}";
			}
			req.url(url).post(createBody(paramsStr));
		} else if ("DELETE".equalsIgnoreCase(method)) {
			req.url(url);
			if(params == null){
				req.delete();
			} else{
				req.delete(createBody(paramsStr));
			}
		} else if ("PUT".equalsIgnoreCase(method)) {
			req.url(url).put(createBody(paramsStr));
		} else if ("GET".equalsIgnoreCase(method)) {
			req.url(url).get();
		}

		// Signs with the same paramsStr that became the body, so the sign covers exactly the bytes
		// sent; params is non-null here because requiresLogin returned true.
		if(requiresLogin(params)){
			signRequest(req, url, method.toUpperCase(), paramsStr, params.containsKey("need_uid"));
		}

		// Sent as a header only; buildParamsJson leaves locale out of the body.
		if(params != null && params.containsKey("locale")){
			req.header("locale", (String)params.get("locale"));
		}
		return req.build();
	}

	private boolean requiresLogin(Map<String, Object> params){
		if(params != null && params.containsKey("need_login")){
			return true;
		}
		return false;
	}

	private void signRequest(Request.Builder builder, String url, String method, String paramsStr, boolean needUID){
		if(AppGlobals.loggedIn){
			// 如果含有url参数，切除
			int paramIndex = url.indexOf('?');
			if(paramIndex > 0){
				url = url.substring(0, paramIndex);
			}

			String openId = AppGlobals.user.getOpenId();

			// ts is the local clock plus AppGlobals.serverTimeOffset, and the same value goes into
			// both the sign and the ts header.
			String ts = String.valueOf(System.currentTimeMillis() + AppGlobals.serverTimeOffset);
			url = url.substring(url.indexOf(':') + 3);
			if (url.contains("?")) {
				url = url.substring(0, url.indexOf("?"));
			}

			String subURL = url.substring(url.indexOf('/'));
			String srcSign = method + subURL + paramsStr + ts + AppGlobals.user.getAPIkey();
			String sign = DataUtil.sha1(srcSign);

			builder.header("ts", ts)
					.header("openId", openId == null ? "" : openId)
					.header("sign", sign);

			if(needUID){ // 需要时附加uid头
				builder.header("uid", AppGlobals.user.getUid());
			}
		}
	}

	private RequestBody createBody(String paramsStr) {
		LogUtil.info("params:" + paramsStr);
		return RequestBody.create(MediaType.parse("application/json"), paramsStr);
	}

	/**
	 * json_string is returned as is and all other keys are ignored. Otherwise control keys and
	 * null values are skipped, e.g. {need_login=true, id=5, x=null} gives {"id":5}. With nothing
	 * left, the result is "".
	 */
	private String buildParamsJson(Map<String, Object> params){
		if(params == null){
			return "";
		}

		if(params.containsKey("json_string")){
			return (String)params.get("json_string");
		}

		JSONObject para = new JSONObject();
		for (String key : params.keySet()) {
			if("locale".equals(key) ||
					"need_login".equals(key) ||
					"can_repeat".equals(key) ||
					"need_uid".equals(key)){
				continue;
			}

			Object value = params.get(key);
			if(value == null){
				continue;
			}

			try {
				para.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// 如果post参数中有内容，则序列化，后面所有逻辑就用这个序列化后的参数值
		if (para.length() > 0) {
			return para.toString();
		} else{
			return "";
		}
	}

	/**
	 * Hops to the Handler's thread so callbacks never run on OkHttp's worker; a null callback
	 * makes this a no-op.
	 */
	private void postResult(final String result, final boolean success, final ICallback callback) {
		if(callback == null){
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					callback.onSuccess(result);
				} else {
					callback.onFailed(result);
				}
			}
		});
	}

	/**
	 * Runs on OkHttp's thread. It holds the requestTimes key to release and the plain URL, which
	 * names image and fallback downloads.
	 */
	private class MyOkhttpCallback implements Callback {

		private ICallback callback;
		private String requestData;
		private String url;

		public MyOkhttpCallback(){}

		public MyOkhttpCallback(String requestData, String url, ICallback callback){
			this.requestData = requestData;
			this.url = url;
			this.callback = callback;
		}

		@Override
		public void onFailure(Call call, IOException e) {

			// Freeing the key lets the same request be sent again at once; the exception type
			// picks the code (-3003 timeout, -3004 connect, -3000 other).
			requestTimes.remove(requestData);

			LogUtil.warn("http 请求失败的原因===：" + e.toString());

			if(e instanceof SocketTimeoutException){
				postResult(ErrorCode.HTTP_RESPONSE_CONNECT_TIMEOUT, false, callback);
			} else if(e instanceof ConnectException){
				postResult(ErrorCode.HTTP_RESPONSE_CONNECT_EXCEPTION, false, callback);
			} else{
				postResult(ErrorCode.HTTP_RESPONSE_FAIL, false, callback);
			}
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			requestTimes.remove(requestData);
			// Non-2xx statuses go to onFailed with -3000; the key is freed either way.
			if (response.isSuccessful()) {
				String resultDesc = "-1";

				if (response.body() == null) {
					postResult(ErrorCode.HTTP_RESPONSE_BODY_ERROR, false, callback);
					return;
				}

				if(response.body().contentType() == null){
					postResult(ErrorCode.HTTP_RESPONSE_TYPE_ERROR, false, callback);
					LogUtil.info("Response[" + call.request().url().toString() + "]\n服务端未设置contentType，app不能解析此响应");
					response.close();
					return;
				} else{
					String contentTypeStr = response.body().contentType().toString();
					LogUtil.info("contentType=" + contentTypeStr);

					// Any content type containing "/json" or "text/plain" is treated as the API
					// reply and passed to onSuccess(String) on the Handler thread.
					if(contentTypeStr.contains("/json") || contentTypeStr.contains("text/plain")){
						LogUtil.debug("httpProcessor", "onResponse 1");
						resultDesc = response.body().string();
						postResult(resultDesc, true, callback);
					} else if(contentTypeStr.contains("text/html")){
						resultDesc = null;
						LogUtil.info("返回内容为网页类型, 要求为json，请检查：" + response.body().string());
						postResult(ErrorCode.HTTP_RESPONSE_TYPE_ERROR, false, callback);
					} else {
						// contentLength is -1 when unknown, so len becomes 0; a known 1024 bytes
						// stays 1024.
						long len = Math.max(response.body().contentLength(), 0);
						String fileName = null;

						// 一般情况下取以下头作为文件名，如果没有，就取url中的文件名，
						// 当下载的是图片时，取url中的文件名。
						String dispositionHeader = response.header("Content-Disposition");
						LogUtil.info("dispositionHeader="+ dispositionHeader);
						// Images always take the last URL segment. Otherwise the text after the
						// last '=' of Content-Disposition is used with surrounding quotes removed,
						// e.g. filename="a.bin" gives a.bin. The URL segment is the fallback.
						if(contentTypeStr.contains("image")){
							//图片
							fileName = url.substring(url.lastIndexOf("/") + 1);
						} else if (dispositionHeader != null &&
								dispositionHeader.toLowerCase().contains("filename")) {
							//文件名
							fileName = dispositionHeader.substring(dispositionHeader.lastIndexOf("=") + 1).trim();
							if (fileName.startsWith("\"") && fileName.endsWith("\"")) {
								fileName = fileName.substring(1, fileName.length() - 1);
							}
						} else {
							//文件名
							fileName = url.substring(url.lastIndexOf("/") + 1);
						}
						// The body stream is handed over still open and is closed here only when
						// there is no callback; the callback runs directly on this OkHttp thread.
						InputStream is = response.body().byteStream();
						FileDownload fileDownload = new FileDownload();
						fileDownload.setFileName(fileName);
						fileDownload.setFileSize(len);
						fileDownload.setInputStream(is);
						if(callback != null){
							callback.onSuccess(fileDownload);
						} else {
							response.close();
						}
						resultDesc = "fileName:" + fileName + " fileSize=" + len;
					}
				}
				LogUtil.info("Response[" + call.request().url().toString() + "]\n" + resultDesc);

			}
			else{
				LogUtil.info("Response[" + call.request().url().toString() + "]\n" + response.toString());
				postResult(ErrorCode.HTTP_RESPONSE_FAIL, false, callback);
				response.close();
			}
		}
	}

	@Override
	public void clearUrlList() {
		requestTimes.clear();
	}

	@Override
	public void clearUrlCache(String url) {
		String result = null;
		synchronized (requestTimes) {
			for(String k : requestTimes.keySet()){
				if(k.contains(url)){
					result = k;
					break;
				}
			}
		}

		if(result != null){
			LogUtil.debug(TAG, "findkey : " + result);
			requestTimes.remove(result);
		}
	}


}
