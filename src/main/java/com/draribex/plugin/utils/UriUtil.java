/*
 * Splits URI strings into four boundary offsets and uses them to resolve a relative reference
 * against a base URI, such as a media part against its playlist URL. parseOffsets finds the
 * boundaries. resolve picks a case from the reference's offsets, copies the needed prefix of the
 * base into one StringBuilder, appends the reference, and passes the path range to
 * removeDotSegments. That method collapses "." and ".." in place and returns the finished string.
 */
package com.draribex.plugin.utils;

import android.net.Uri;
import android.text.TextUtils;

/**
 * 網址工具類別
 */
public final class UriUtil {

    /**
     * Position of the scheme's colon, or -1 when there is no scheme.
     */
    public static final int SCHEME_INDEX = 0;
    /**
     * End of the authority, which is also where the path starts; without "//" it is just after the
     * colon, or 0.
     */
    public static final int AUTHORITY_INDEX = 1;
    /**
     * End of the path: the '?' position, or the query end when there is no '?'.
     */
    public static final int PATH_INDEX = 2;
    public static final int QUERY_INDEX = 3;
    public static final int PARTS_COUNT = 4;

    private UriUtil() {
    }

    /**
     * Removes all dot segments (.. and .) in place
     *
     * @param builder String builder containing the string to convert
     * @param start   Offset where to start parsing
     * @param end     Offset where string ends
     */
    public static String removeDotSegments(StringBuilder builder, int start, int end) {

        if (start >= end)
            return builder.toString();

        // The leading slash is skipped so the first segment is found after it; ".." deletions are
        // clamped to start, so they never remove it.
        if (builder.charAt(start) == '/')
            start++; // 起始字元若為斜線則略過

        int off = start;
        int left = off;

        // Each pass finds the next segment [left, off); off == end is allowed so a last segment
        // with no trailing slash is still checked. Example: "/a/b/../c" with start 0 and end 9
        // becomes "/a/c" with end 4.
        while (off <= end) {
            // 尚未到達斜線或結尾時繼續往後找
            if (off != end && builder.charAt(off) != '/') {
                off++;
                continue;
            }

            int fromNext = off + (off != end ? 1 : 0); // 若"off" == end則代表是行末

            if (off == left + 1 && builder.charAt(left) == '.') { // . 名稱處理
                builder.delete(left, fromNext);
                // end shrinks by the deleted length so it keeps marking the path end; text after
                // it, such as a query, is not touched but shifts left.
                end -= fromNext - left;
            } else if (off == left + 2 &&
                    builder.charAt(left) == '.' && builder.charAt(left + 1) == '.') { // ..名稱處理

                // left - 2 steps back over the slash before ".." so lastIndexOf finds the slash
                // ahead of the previous segment; in "/a/b/../c" it finds 2, and "b/../" from 3 to
                // 8 is removed.
                int lastSlash = left - 2; // 往上至最後一個斜線
                lastSlash = builder.lastIndexOf("/", lastSlash) + 1; // Plus one so that slash stays at start

                // 刪除起點不可早於"start"
                int removeFrom = lastSlash > start ? lastSlash : start;

                builder.delete(removeFrom, fromNext); // 刪除當前..點點與往上的網址名稱
                end -= fromNext - removeFrom; // 最後的字元位置調整
                // Resuming at the previous segment's start lets a following ".." collapse the next
                // level up.
                left = lastSlash; // 從上一段的起點重新檢查
            } else {
                left = off + 1;
            }

            off = left;
        }

        return builder.toString();
    }

    /**
     * 判斷網址是否為絕對網址
     */
    public static boolean isAbsolute(String uri) {
        if (uri == null)
            return false;
        // parseOffsets treats a colon before the first slash as a scheme, so "a:b" counts as
        // absolute while "a/b:c" does not.
        int[] offsets = parseOffsets(uri);
        return offsets[SCHEME_INDEX] != -1;
    }

    /**
     * 將相對網址依據基準網址解析為完整網址
     *
     * @param mediaPlaylist current media playlist uri
     * @param partUri       part uri that is relative to media playlist
     */
    public static String resolve(String mediaPlaylist, String partUri) {
        StringBuilder builder = new StringBuilder();
        // An empty partUri parses to all-zero offsets and so takes the fragment branch, returning
        // the base without its fragment.
        mediaPlaylist = mediaPlaylist != null ? mediaPlaylist : "";
        partUri = partUri != null ? partUri : "";
        int[] uriOffsets = parseOffsets(partUri);
        if (uriOffsets[SCHEME_INDEX] != -1) {
            //Absolute http:// uri, only remove dot segments
            builder.append(partUri);
            return removeDotSegments(builder, uriOffsets[AUTHORITY_INDEX],
                    uriOffsets[PATH_INDEX]);
        }

        int[] mediaPlaylistOffsets = parseOffsets(mediaPlaylist);
        if (uriOffsets[QUERY_INDEX] == 0) {
            //只有片段識別碼(#)，沿用原網址
            return builder.append(mediaPlaylist, 0, mediaPlaylistOffsets[QUERY_INDEX]).append(partUri).toString();
        }
        // A path end of 0 means partUri begins with '?', so the base is kept up to its own query.
        if (uriOffsets[PATH_INDEX] == 0) {
            //只有查詢字串，沿用原網址的路徑
            return builder.append(mediaPlaylist, 0, mediaPlaylistOffsets[PATH_INDEX]).append(partUri).toString();
        }
        // Without a scheme, a nonzero authority end only comes from a leading "//"; only the
        // base's scheme and colon are kept, or nothing if it has none.
        if (uriOffsets[AUTHORITY_INDEX] != 0) {
            //代表以"//"開頭並帶有主機名稱
            // e.g.: partUri being "//real.hostname/path1/path2/blah.png"
            builder.append(mediaPlaylist, 0, mediaPlaylistOffsets[SCHEME_INDEX] + 1)
                    .append(partUri);
            return removeDotSegments(builder, mediaPlaylistOffsets[SCHEME_INDEX] + 1 + uriOffsets[AUTHORITY_INDEX],
                    mediaPlaylistOffsets[SCHEME_INDEX] + 1 + uriOffsets[PATH_INDEX]);
        }

        if (partUri.charAt(uriOffsets[AUTHORITY_INDEX]) == '/') {
            //代表使用 "/" 開頭 e.g. "/path1/path2"
            builder.append(mediaPlaylist, 0, mediaPlaylistOffsets[AUTHORITY_INDEX]).append(partUri);
            int authorityIndex = mediaPlaylistOffsets[AUTHORITY_INDEX];
            return removeDotSegments(builder, authorityIndex, authorityIndex + uriOffsets[PATH_INDEX]);
        } else if (mediaPlaylistOffsets[SCHEME_INDEX] + 2 < mediaPlaylistOffsets[AUTHORITY_INDEX]
                && mediaPlaylistOffsets[AUTHORITY_INDEX] == mediaPlaylistOffsets[PATH_INDEX]) {
            //代表既有權限但是路徑為空
            builder.append(mediaPlaylist, 0, mediaPlaylistOffsets[AUTHORITY_INDEX])
                    .append('/').append(partUri);
            int authorityIndex = mediaPlaylistOffsets[AUTHORITY_INDEX];
            return removeDotSegments(builder, authorityIndex, authorityIndex + uriOffsets[PATH_INDEX] + 1);
        } else {
            //相對路徑，接在原網址路徑的最後一個斜線之後
            int lastSlash = mediaPlaylist.lastIndexOf('/', mediaPlaylistOffsets[PATH_INDEX] - 1);
            //If no slash is present, start right after the authority
            int baseEnd = lastSlash == -1 ? mediaPlaylistOffsets[AUTHORITY_INDEX] : lastSlash + 1;

            builder.append(mediaPlaylist, 0, baseEnd).append(partUri);
            return removeDotSegments(builder, mediaPlaylistOffsets[AUTHORITY_INDEX], baseEnd + uriOffsets[PATH_INDEX]);
        }
    }

    public static Uri resolveToUri(String mediaPlaylist, String partUri) {
        return Uri.parse(resolve(mediaPlaylist, partUri));
    }

    /**
     * 解析網址並獲得對應的位置與開頭
     */
    public static int[] parseOffsets(String uriStr) {
        int[] offsets = new int[PARTS_COUNT];
        if (TextUtils.isEmpty(uriStr)) {
            offsets[SCHEME_INDEX] = -1;
            return offsets;
        }

        int length = uriStr.length();

        int fragmentIndex = uriStr.indexOf('#');
        // Everything from '#' on is outside every later limit.
        length = fragmentIndex != -1 ? fragmentIndex : length; //  片段識別碼"#"之前為有效長度

        int queryIndex = uriStr.indexOf('?');
        if (queryIndex == -1 || queryIndex > length)
            queryIndex = length;

        int pathIndex = uriStr.indexOf('/');
        if (pathIndex == -1 || pathIndex > queryIndex)
            pathIndex = queryIndex;

        // The first slash only serves as the limit for a scheme colon.
        int schemeIndex = uriStr.indexOf(':');
        // 冒號出現在第一個斜線之後則不是scheme
        if (schemeIndex > pathIndex)
            schemeIndex = -1;

        // With no scheme this tests for a leading "//", as in a protocol-relative reference.
        boolean hasAuthority = schemeIndex + 2 < queryIndex &&
                uriStr.charAt(schemeIndex + 1) == '/' &&
                uriStr.charAt(schemeIndex + 2) == '/';

        int authorityIndex = schemeIndex + 1;
        if (hasAuthority) {
            authorityIndex = uriStr.indexOf('/', schemeIndex + 3);
            if (authorityIndex == -1 || authorityIndex > queryIndex)
                authorityIndex = queryIndex;
        }

        offsets[SCHEME_INDEX] = schemeIndex;
        offsets[AUTHORITY_INDEX] = authorityIndex;
        offsets[PATH_INDEX] = queryIndex;
        offsets[QUERY_INDEX] = length;

        return offsets;
    }
}
