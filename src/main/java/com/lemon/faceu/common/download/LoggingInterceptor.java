/*
 * Logs each OkHttp call's URL before it goes out and its round-trip time once the response
 * arrives. A failure is logged with its message, or with the exception itself when the message is
 * empty, and is then rethrown wrapped in a new IOException that keeps the original as its cause.
 */
package com.lemon.faceu.common.download;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

public class LoggingInterceptor implements Interceptor {
	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();

		long startTime = System.nanoTime();
		Logger.i("LoggingInterceptor", "Sending request %s", request.url());
		Response response;
		try {
			response = chain.proceed(request);
		} catch (IOException e) {
			Logger.e("LoggingInterceptor", "Sending request %s failed, errMsg: %s", request.url(), StringUtils.isEmpty(e.getMessage()) ? e : e.getMessage());
			throw new IOException("proceed failed", e);
		}

		long endTime = System.nanoTime();
		// Nanoseconds are divided by 1e6 to give milliseconds, so 12,345,678 ns is logged as
		// 12.3ms.
		Logger.i("LoggingInterceptor", "Received response for %s in %.1fms", response.request().url(), (endTime - startTime) / 1e6d);

		return response;
	}
}
