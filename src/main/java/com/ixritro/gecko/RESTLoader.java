package com.ixritro.gecko;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One request to the server as a loader. GET and DELETE send the params in the query, POST and
 * PUT form-encoded. The response's data is null when no answer came.
 */
public class RESTLoader extends AsyncTaskLoader<RESTLoader.RESTResponse> {

	public enum HTTPVerb {
		GET, POST, PUT, DELETE
	}

	public static class RESTResponse {
		private final String data;
		private final int code;

		public RESTResponse(String data, int code) {
			this.data = data;
			this.code = code;
		}

		public String getData() {
			return data;
		}

		public int getCode() {
			return code;
		}
	}

	private static final int TIMEOUT = 15000;

	private final HTTPVerb verb;
	private final Uri action;
	private final Bundle params;
	private RESTResponse response;

	public RESTLoader(Context context, HTTPVerb verb, Uri action, Bundle params) {
		super(context);
		this.verb = verb;
		this.action = action;
		this.params = params == null ? new Bundle() : params;
	}

	@Override
	public RESTResponse loadInBackground() {
		try {
			List<? extends NameValuePair> list = paramsToList(params);
			String url = action.toString();
			HttpUriRequest request;
			if (verb == HTTPVerb.GET || verb == HTTPVerb.DELETE) {
				String query = URLEncodedUtils.format(list, "UTF-8");
				url += (url.endsWith("?") ? "" : url.contains("?") ? "&" : "?") + query;
				request = verb == HTTPVerb.GET ? new HttpGet(url) : new HttpDelete(url);
			} else {
				HttpEntityEnclosingRequestBase body = verb == HTTPVerb.POST ? new HttpPost(url)
						: new HttpPut(url);
				body.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
				request = body;
			}
			DefaultHttpClient client = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
			HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
			HttpResponse answer = client.execute(request);
			String data = answer.getEntity() == null ? "" : EntityUtils.toString(answer.getEntity(), "UTF-8");
			return new RESTResponse(data, answer.getStatusLine().getStatusCode());
		} catch (Exception e) {
			return new RESTResponse(null, 0);
		}
	}

	@Override
	public void deliverResult(RESTResponse data) {
		response = data;
		super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		if (response != null)
			deliverResult(response);
		else
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		response = null;
	}

	/** Every param as text, ints and doubles too; a null value stays null. */
	public static List<? extends NameValuePair> paramsToList(Bundle params) {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			list.add(new BasicNameValuePair(key, value == null ? null : value.toString()));
		}
		return list;
	}
}
