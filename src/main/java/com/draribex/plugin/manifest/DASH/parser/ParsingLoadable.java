package com.draribex.plugin.manifest.DASH.parser;

import android.net.Uri;

import com.draribex.plugin.manifest.DASH.parser.dataSource.DataSpec;
import com.draribex.plugin.manifest.DASH.parser.dataSource.DefaultHttpDataSource;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Loads a URI through a data source and parses the body into a result.
 */
public class ParsingLoadable<T> implements Loader.Loadable {

    /** Reads a loaded body into a result. */
    public interface Parser<T> {
        T parse(Uri uri, InputStream inputStream) throws IOException;
    }

    private static final AtomicLong NEXT_LOAD_TASK_ID = new AtomicLong();

    public final long loadTaskId;
    public final DataSpec dataSpec;
    public final int type;
    private final DefaultHttpDataSource dataSource;
    private final Parser<? extends T> parser;
    private volatile T result;
    private volatile long bytesLoaded;

    public ParsingLoadable(DefaultHttpDataSource dataSource, Uri uri, int type, Parser<? extends T> parser) {
        this.dataSource = dataSource;
        this.dataSpec = new DataSpec(uri);
        this.type = type;
        this.parser = parser;
        this.loadTaskId = NEXT_LOAD_TASK_ID.getAndIncrement();
    }

    @Override
    public void load() throws IOException {
        try {
            InputStream inputStream = new FilterInputStream(dataSource.open(dataSpec)) {
                @Override
                public int read() throws IOException {
                    int b = super.read();
                    if (b >= 0) {
                        bytesLoaded++;
                    }
                    return b;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    int count = super.read(buffer, offset, length);
                    if (count > 0) {
                        bytesLoaded += count;
                    }
                    return count;
                }
            };
            result = parser.parse(dataSource.getUri(), inputStream);
        } finally {
            dataSource.close();
        }
    }

    public T getResult() {
        return result;
    }

    /** The URI after redirects, or the requested one before the load. */
    public Uri getUri() {
        Uri uri = dataSource.getUri();
        return uri != null ? uri : dataSpec.uri;
    }

    public Map<String, List<String>> getResponseHeaders() {
        Map<String, List<String>> headers = dataSource.getResponseHeaders();
        return headers != null ? headers : Collections.<String, List<String>>emptyMap();
    }

    public long bytesLoaded() {
        return bytesLoaded;
    }
}
