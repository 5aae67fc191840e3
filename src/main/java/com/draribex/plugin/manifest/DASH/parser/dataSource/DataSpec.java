package com.draribex.plugin.manifest.DASH.parser.dataSource;

import android.net.Uri;

/**
 * What a data source is asked to open.
 */
public class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
