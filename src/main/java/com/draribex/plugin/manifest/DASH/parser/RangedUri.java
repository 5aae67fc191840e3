package com.draribex.plugin.manifest.DASH.parser;

import com.draribex.plugin.utils.UriUtil;

/**
 * A segment or initialization reference as written in the manifest (template already expanded),
 * resolved against a base URL when asked.
 */
public class RangedUri {
    public final String referenceUri;

    public RangedUri(String referenceUri) {
        this.referenceUri = referenceUri;
    }

    public String resolveUriString(String baseUri) {
        return UriUtil.resolve(baseUri, referenceUri);
    }

    @Override
    public String toString() {
        return referenceUri;
    }
}
