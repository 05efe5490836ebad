/*
 * Turns a JSON response string into a typed result for callers that subclass it with a concrete
 * type argument. onSuccess(String) first reads that argument by reflection, which also sets isList
 * when it is a List or ArrayList. Integer and Custom arguments only check the response code; any
 * other argument is parsed into Result with Gson. Failures and non-zero codes always go to
 * onFailed with the raw response.
 */
package com.ixritec.machtalk.http;

import com.google.gson.Gson;
import com.ixritec.machtalk.bean.export.Custom;
import com.ixritec.machtalk.http.core.FileDownload;
import com.ixritec.machtalk.http.core.ICallback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public abstract class HttpCallback<T> implements ICallback {

	private final static String TAG = "http";
	/**
	 * Set only inside getDataClass and read later in onSuccess; once set it stays true, which holds
	 * because a subclass's type argument never changes.
	 */
	private boolean isList = false;

	@Override
	public void onSuccess(String response) {
		Gson gson = new Gson();
		// Must run before the isList read below, since this call is what sets it.
		Class<T> claz = analysisClassInfo(this);
		String clazName = claz.getName();

		// Only the code is checked here; the data field is ignored and the callback always
		// receives 0.
		if (clazName.equals(Integer.class.getName())) {
			Result<T> result = gson.fromJson(response, Result.class);
			if (result.getCode() == 0) {
				onSuccess((T)Integer.valueOf(0));
			} else {
				onFailed(response);
			}
			return;
		}

		// The whole response text goes into a fresh instance, so the Custom class needs an
		// accessible no-argument constructor; if it cannot be created, onFailed gets the response.
		if (clazName.equals(Custom.class.getName())) {
			Result<T> result = gson.fromJson(response, Result.class);
			if (result.getCode() == 0) {
				// 导出原始结果数据，由应用层自行进行解析
				try {
					Custom data = (Custom)claz.newInstance();
					data.setContent(response);
					onSuccess((T)data);
				} catch (InstantiationException e) {
					onFailed(response);
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					onFailed(response);
					e.printStackTrace();
				}
			} else {
				onFailed(response);
			}
			return;
		}

		Result<T> result = isList ? fromJsonArray(gson, response, claz) : fromJsonObject(gson, response, claz);
		// A zero code with null data still counts as failure; list results also pass
		// result.getTotal().
		if(result.getCode() == 0 && result.getData() != null){
			if(isList){
				onSuccess(result.getData(), result.getTotal());
			} else{
				onSuccess(result.getData());
			}
		}else{
			onFailed(response);
		}
	}

	@Override
	public void onSuccess(FileDownload fd) {

	}

	public void onProgress(int percent) {

	}

	public abstract void onSuccess(T data);
	/**
	 * The default drops the total, so subclasses that don't need it implement only the
	 * one-argument form.
	 */
	public void onSuccess(T data, int total){
		onSuccess(data);
	}

	/**
	 * Reads the type argument from the concrete class's generic superclass, e.g. from an anonymous
	 * new HttpCallback<User>(){}; the cast in getDataClass needs that superclass to be
	 * parameterized.
	 */
	private Class<T> analysisClassInfo(Object callback){
		return getDataClass(callback.getClass().getGenericSuperclass());
	}

	/**
	 * Trace for HttpCallback<List<User>>: the raw type is HttpCallback, and the argument
	 * List<User> is parameterized, so it recurses; there the raw type List sets isList and User is
	 * returned.
	 */
	private Class<T> getDataClass(Type genType) {
		ParameterizedType paramType = (ParameterizedType)genType ;
		Type rawType = paramType.getRawType();
		if(rawType instanceof Class){
			String rawName = ((Class<?>)rawType).getName();
			if(rawName.equals(List.class.getName()) || rawName.equals(ArrayList.class.getName())){
				isList = true;
			}
		}
		Type[] actualTypeArguments = paramType.getActualTypeArguments();

		if(actualTypeArguments[0] instanceof ParameterizedType){
			// If the <T> is Map<String, String> or Result<User, String>
			return getDataClass(actualTypeArguments[0]);
		}
		return (Class<T>)actualTypeArguments[0];
	}

	public  Result<T> fromJsonObject(Gson gson, String response, Class<T> claz) {
		return gson.fromJson(response, new ParameterizedTypeImpl(Result.class, new Class[]{claz}));
	}

	public Result<T> fromJsonArray(Gson gson, String response, Class<T> claz) {
		// The inner type List<claz> becomes the type argument of Result, so data is parsed as a
		// list of claz.
		ParameterizedTypeImpl list = new ParameterizedTypeImpl(List.class, new Class[]{claz});
		return gson.fromJson(response, new ParameterizedTypeImpl(Result.class, new Type[]{list}));
	}

}
