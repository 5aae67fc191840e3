package com.draribex.plugin.manifest.DASH.parser;

import java.io.IOException;

/**
 * Thrown when a manifest or a timestamp can't be read. An IOException, so the loaders' and the
 * downloader's catch blocks take it.
 */
public class ParserException extends IOException {

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }

    public static ParserException createForMalformedManifest(String message, Throwable cause) {
        return new ParserException(message, cause);
    }
}
