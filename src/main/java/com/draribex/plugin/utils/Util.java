package com.draribex.plugin.utils;

import android.os.SystemClock;

import com.draribex.plugin.manifest.DASH.parser.ParserException;
import com.draribex.plugin.p2pcom.models.storage.MediaData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the engine's parts.
 */
public final class Util {

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /**
     * Stands for an unknown size: a range ending at POSITIVE_INFINITY - 1 is open-ended.
     */
    public static final long POSITIVE_INFINITY = Long.MAX_VALUE;

    /**
     * "Unset" time value, as used by the manifest parser.
     */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /**
     * xs:dateTime: date, 'T', time with optional fraction, then 'Z', an offset or nothing (UTC).
     */
    private static final Pattern XS_DATE_TIME = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})[Tt](\\d{2}):(\\d{2}):(\\d{2})([.,](\\d+))?"
                    + "([Zz]|([+-])(\\d{2}):?(\\d{2}))?");

    private Util() {
    }

    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        return outputStream.toByteArray();
    }

    /**
     * Same mapping as MediaData.parseMediaType: "audio" is AUDIO, anything else VIDEO.
     */
    public static MediaData.MediaType parseMediaType(String mediaType) {
        return MediaData.parseMediaType(mediaType);
    }

    /**
     * The other way: AUDIO is "audio", VIDEO "video" (the media type names of requests and
     * subscriptions).
     */
    public static String parseMediaType(MediaData.MediaType mediaType) {
        return mediaType == MediaData.MediaType.AUDIO ? "audio" : "video";
    }

    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    public static boolean areEqual(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    public static long msToUs(long timeMs) {
        return (timeMs == TIME_UNSET) ? timeMs : (timeMs * 1000);
    }

    /**
     * The current Unix time in ms: the server clock (elapsedRealtime plus the known offset) when
     * an offset is known, otherwise the device clock.
     */
    public static long getNowUnixTimeMs(long elapsedRealtimeEpochOffsetMs) {
        return elapsedRealtimeEpochOffsetMs == TIME_UNSET
                ? System.currentTimeMillis()
                : SystemClock.elapsedRealtime() + elapsedRealtimeEpochOffsetMs;
    }

    /**
     * Parses an xs:dateTime ("2024-01-01T00:00:20Z", "2024-01-01T02:00:20.5+02:00") into epoch
     * milliseconds. Without a zone the time is taken as UTC.
     *
     * @throws ParserException if the value is not an xs:dateTime
     */
    public static long parseXsDateTime(String value) throws ParserException {
        Matcher matcher = value == null ? null : XS_DATE_TIME.matcher(value.trim());
        if (matcher == null || !matcher.matches()) {
            throw ParserException.createForMalformedManifest("Invalid date/time format: " + value, null);
        }
        int offsetMinutes = 0;
        if (matcher.group(10) != null) {
            offsetMinutes = Integer.parseInt(matcher.group(11)) * 60 + Integer.parseInt(matcher.group(12));
            if ("-".equals(matcher.group(10))) {
                offsetMinutes = -offsetMinutes;
            }
        }
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        calendar.clear();
        calendar.set(
                Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)) - 1,
                Integer.parseInt(matcher.group(3)),
                Integer.parseInt(matcher.group(4)),
                Integer.parseInt(matcher.group(5)),
                Integer.parseInt(matcher.group(6)));
        long timeMs = calendar.getTimeInMillis();
        if (matcher.group(8) != null) {
            // Only the first three digits of the fraction count: ".5" is 500 ms, ".1234" 123 ms.
            String fraction = (matcher.group(8) + "00").substring(0, 3);
            timeMs += Integer.parseInt(fraction);
        }
        return timeMs - offsetMinutes * 60000L;
    }
}
