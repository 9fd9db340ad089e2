/*
 * Wraps an OkHttp request body so that its bytes are gzip-compressed as they are written. The
 * wrapper keeps the wrapped body's content type.
 */
package com.lemon.faceu.common.download;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

public class GzipRequestBodyUtil {
	private static final String TAG = GzipRequestBodyUtil.class.getSimpleName();

	public static RequestBody gzip(final RequestBody body) {
		return new RequestBody() {
			@Override
			public MediaType contentType() {
				return body.contentType();
			}

			@Override
			public long contentLength() {
				// This reports -1, an unknown length, because the compressed size is not known
				// until writing finishes.
				return -1;
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
				body.writeTo(gzipSink);
				gzipSink.close();
			}
		};
	}
}
