package com.draribex.plugin.manifest.DASH.parser;

import android.net.Uri;
import android.util.Xml;

import com.draribex.plugin.utils.UriUtil;
import com.draribex.plugin.utils.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an MPD into a DashManifest: periods (start, duration), adaptation sets (media type),
 * representations (id, bandwidth, width, height), BaseURL at each level, SegmentTemplate (with its
 * SegmentTimeline) inherited from period to representation, the MPD type, availabilityStartTime,
 * timeShiftBufferDepth, mediaPresentationDuration and the first UTCTiming. Text and image
 * adaptation sets and representations without a SegmentTemplate are left out. Anything that can't
 * be read is reported as a ParserException.
 */
public class DashManifestParser {
    private static final long TIME_UNSET = -9223372036854775807L;
    private static final Pattern XS_DURATION = Pattern.compile(
            "^(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?$");

    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(inputStream, null);
            Element mpd = readTree(xpp);
            if (mpd == null || !"MPD".equals(mpd.name)) {
                throw ParserException.createForMalformedManifest("No MPD element", null);
            }
            return parseMpd(uri.toString(), mpd);
        } catch (XmlPullParserException | RuntimeException e) {
            throw ParserException.createForMalformedManifest(e.getMessage(), e);
        }
    }

    private DashManifest parseMpd(String manifestUri, Element mpd) throws ParserException {
        boolean dynamic = "dynamic".equals(mpd.attr("type"));
        String availabilityStartTime = mpd.attr("availabilityStartTime");
        long availabilityStartTimeMs = availabilityStartTime == null ? TIME_UNSET : Util.parseXsDateTime(availabilityStartTime);
        long timeShiftBufferDepthMs = parseDurationMs(mpd.attr("timeShiftBufferDepth"), TIME_UNSET);
        long presentationDurationMs = parseDurationMs(mpd.attr("mediaPresentationDuration"), TIME_UNSET);
        Element utcTimingElement = mpd.child("UTCTiming");
        UtcTimingElement utcTiming = utcTimingElement == null ? null
                : new UtcTimingElement(utcTimingElement.attr("schemeIdUri"), utcTimingElement.attr("value"));
        String mpdBaseUrl = baseUrl(manifestUri, mpd);

        // Period starts: Period@start, else the previous period's end (0 for the first). Durations:
        // Period@duration, else up to the next start, else up to the presentation's end.
        List<Element> periodElements = mpd.children("Period");
        int periodCount = periodElements.size();
        long[] startsMs = new long[periodCount];
        long[] durationsMs = new long[periodCount];
        long previousEndMs = 0;
        for (int i = 0; i < periodCount; i++) {
            startsMs[i] = parseDurationMs(periodElements.get(i).attr("start"), previousEndMs);
            durationsMs[i] = parseDurationMs(periodElements.get(i).attr("duration"), TIME_UNSET);
            previousEndMs = startsMs[i] == TIME_UNSET || durationsMs[i] == TIME_UNSET ? TIME_UNSET : startsMs[i] + durationsMs[i];
        }
        for (int i = 0; i < periodCount; i++) {
            if (durationsMs[i] != TIME_UNSET || startsMs[i] == TIME_UNSET) {
                continue;
            }
            if (i + 1 < periodCount && startsMs[i + 1] != TIME_UNSET) {
                durationsMs[i] = startsMs[i + 1] - startsMs[i];
            } else if (i + 1 == periodCount && presentationDurationMs != TIME_UNSET) {
                durationsMs[i] = presentationDurationMs - startsMs[i];
            }
        }

        List<Period> periods = new ArrayList<>();
        for (int i = 0; i < periodCount; i++) {
            Element periodElement = periodElements.get(i);
            String periodBaseUrl = baseUrl(mpdBaseUrl, periodElement);
            SegmentTemplate periodTemplate = SegmentTemplate.parse(periodElement, null);
            List<AdaptationSet> adaptationSets = new ArrayList<>();
            for (Element setElement : periodElement.children("AdaptationSet")) {
                List<Element> representationElements = setElement.children("Representation");
                String mimeType = setElement.attr("mimeType");
                if (mimeType == null && !representationElements.isEmpty()) {
                    mimeType = representationElements.get(0).attr("mimeType");
                }
                int type = parseType(setElement.attr("contentType"), mimeType);
                if (type == AdaptationSet.TYPE_TEXT || type == AdaptationSet.TYPE_IMAGE) {
                    continue;
                }
                String setBaseUrl = baseUrl(periodBaseUrl, setElement);
                SegmentTemplate setTemplate = SegmentTemplate.parse(setElement, periodTemplate);
                List<Representation> representations = new ArrayList<>();
                for (Element representationElement : representationElements) {
                    SegmentTemplate template = SegmentTemplate.parse(representationElement, setTemplate);
                    if (template == null || representationElement.child("SegmentBase") != null
                            || representationElement.child("SegmentList") != null) {
                        continue;
                    }
                    representations.add(buildRepresentation(representationElement, setElement,
                            baseUrl(setBaseUrl, representationElement), template, dynamic, startsMs[i],
                            durationsMs[i], availabilityStartTimeMs, timeShiftBufferDepthMs));
                }
                adaptationSets.add(new AdaptationSet(type, representations));
            }
            periods.add(new Period(startsMs[i], durationsMs[i], adaptationSets));
        }
        return new DashManifest(utcTiming, periods);
    }

    private Representation buildRepresentation(Element representation, Element adaptationSet, String baseUrl,
                                               SegmentTemplate template, boolean dynamic, long periodStartMs,
                                               long periodDurationMs, long availabilityStartTimeMs,
                                               long timeShiftBufferDepthMs) throws ParserException {
        Format format = new Format(
                parseInt(representation.attr("bandwidth"), -1),
                parseInt(representation.attr("width"), parseInt(adaptationSet.attr("width"), -1)),
                parseInt(representation.attr("height"), parseInt(adaptationSet.attr("height"), -1)));
        long[] timelineStarts = null;
        long[] timelineDurations = null;
        if (template.timeline != null) {
            long periodEnd = periodDurationMs == TIME_UNSET ? TIME_UNSET
                    : template.presentationTimeOffset + periodDurationMs * template.timescale / 1000;
            List<long[]> segments = expandTimeline(template.timeline, periodEnd);
            timelineStarts = new long[segments.size()];
            timelineDurations = new long[segments.size()];
            for (int i = 0; i < segments.size(); i++) {
                timelineStarts[i] = segments.get(i)[0];
                timelineDurations[i] = segments.get(i)[1];
            }
        } else if (template.duration <= 0) {
            throw ParserException.createForMalformedManifest("SegmentTemplate without duration or SegmentTimeline", null);
        } else if (template.endNumber < 0 && periodDurationMs == TIME_UNSET
                && (!dynamic || availabilityStartTimeMs == TIME_UNSET)) {
            // Such an index would count its segments from the wall clock without a start time.
            throw ParserException.createForMalformedManifest("Segment count unknown: no period duration and no availabilityStartTime", null);
        }
        return new Representation.MultiSegmentRepresentation(representation.attr("id"), format,
                Collections.singletonList(new BaseUrl(baseUrl)), template.initialization, template.media,
                template.timescale, template.startNumber, template.endNumber, template.duration,
                template.presentationTimeOffset, timelineStarts, timelineDurations, availabilityStartTimeMs,
                periodStartMs, timeShiftBufferDepthMs);
    }

    /**
     * S elements to (start, duration) pairs, in timescale units. A missing S@t continues from the
     * previous segment's end; S@r=-1 repeats up to the next S@t or the period end.
     */
    private static List<long[]> expandTimeline(List<Element> timeline, long periodEnd) throws ParserException {
        List<long[]> segments = new ArrayList<>();
        long time = 0;
        for (int i = 0; i < timeline.size(); i++) {
            Element s = timeline.get(i);
            time = parseLong(s.attr("t"), time);
            long segmentDuration = parseLong(s.attr("d"), 0);
            if (segmentDuration <= 0) {
                throw ParserException.createForMalformedManifest("S without duration", null);
            }
            long repeat = parseLong(s.attr("r"), 0);
            if (repeat < 0) {
                long end = i + 1 < timeline.size() ? parseLong(timeline.get(i + 1).attr("t"), TIME_UNSET) : periodEnd;
                repeat = end == TIME_UNSET ? 0 : (end - time + segmentDuration - 1) / segmentDuration - 1;
            }
            for (long r = 0; r <= repeat; r++) {
                segments.add(new long[]{time, segmentDuration});
                time += segmentDuration;
            }
        }
        return segments;
    }

    /** 2 video, 1 audio, 3 text, 4 image, from AdaptationSet@contentType or the MIME type. */
    private static int parseType(String contentType, String mimeType) {
        String type = contentType != null ? contentType
                : mimeType != null ? mimeType.substring(0, Math.max(mimeType.indexOf('/'), 0)) : "";
        switch (type) {
            case "video":
                return AdaptationSet.TYPE_VIDEO;
            case "audio":
                return AdaptationSet.TYPE_AUDIO;
            case "text":
            case "application":
                return AdaptationSet.TYPE_TEXT;
            case "image":
                return AdaptationSet.TYPE_IMAGE;
            default:
                return AdaptationSet.TYPE_UNKNOWN;
        }
    }

    /** The element's first BaseURL resolved against the enclosing base, or that base. */
    private static String baseUrl(String parentBaseUrl, Element element) {
        Element baseUrl = element.child("BaseURL");
        return baseUrl == null || baseUrl.text.trim().isEmpty() ? parentBaseUrl
                : UriUtil.resolve(parentBaseUrl, baseUrl.text.trim());
    }

    /** xs:duration (e.g. PT1H2M3.5S) in ms; years and months count 365 and 30 days. */
    static long parseDurationMs(String value, long defaultValue) throws ParserException {
        if (value == null) {
            return defaultValue;
        }
        Matcher matcher = XS_DURATION.matcher(value.trim());
        if (!matcher.matches()) {
            throw ParserException.createForMalformedManifest("Invalid duration: " + value, null);
        }
        long[] unitSeconds = {0, 0, 365 * 86400L, 30 * 86400L, 86400L, 3600L, 60L};
        BigDecimal seconds = BigDecimal.ZERO;
        for (int group = 2; group <= 6; group++) {
            if (matcher.group(group) != null) {
                seconds = seconds.add(BigDecimal.valueOf(Long.parseLong(matcher.group(group)) * unitSeconds[group]));
            }
        }
        if (matcher.group(7) != null) {
            seconds = seconds.add(new BigDecimal(matcher.group(7)));
        }
        long ms = seconds.movePointRight(3).longValue();
        return matcher.group(1) != null ? -ms : ms;
    }

    private static int parseInt(String value, int defaultValue) {
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    private static long parseLong(String value, long defaultValue) {
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    /** Reads the document into a tree of elements (names without namespace prefix). */
    private static Element readTree(XmlPullParser xpp) throws XmlPullParserException, IOException {
        Element root = null;
        ArrayList<Element> open = new ArrayList<>();
        for (int event = xpp.next(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
            if (event == XmlPullParser.START_TAG) {
                Element element = new Element(xpp.getName());
                for (int i = 0; i < xpp.getAttributeCount(); i++) {
                    element.attributes.put(localName(xpp.getAttributeName(i)), xpp.getAttributeValue(i));
                }
                if (open.isEmpty()) {
                    root = element;
                } else {
                    open.get(open.size() - 1).children.add(element);
                }
                open.add(element);
            } else if (event == XmlPullParser.END_TAG) {
                open.remove(open.size() - 1);
            } else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
                open.get(open.size() - 1).text += xpp.getText();
            }
        }
        return root;
    }

    private static String localName(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    private static final class Element {
        final String name;
        final Map<String, String> attributes = new HashMap<>();
        final List<Element> children = new ArrayList<>();
        String text = "";

        Element(String name) {
            this.name = localName(name);
        }

        String attr(String attributeName) {
            return attributes.get(attributeName);
        }

        Element child(String childName) {
            for (Element element : children) {
                if (element.name.equals(childName)) {
                    return element;
                }
            }
            return null;
        }

        List<Element> children(String childName) {
            List<Element> found = new ArrayList<>();
            for (Element element : children) {
                if (element.name.equals(childName)) {
                    found.add(element);
                }
            }
            return found;
        }
    }

    /** A SegmentTemplate with the attributes and timeline it inherits from the enclosing levels. */
    private static final class SegmentTemplate {
        String initialization;
        String media;
        long timescale = 1;
        long startNumber = 1;
        long endNumber = -1;
        long duration = -1;
        long presentationTimeOffset;
        List<Element> timeline;

        /** The element's SegmentTemplate over the parent's, the parent's, or null when neither. */
        static SegmentTemplate parse(Element element, SegmentTemplate parent) {
            Element templateElement = element.child("SegmentTemplate");
            if (templateElement == null) {
                return parent;
            }
            SegmentTemplate template = new SegmentTemplate();
            if (parent != null) {
                template.initialization = parent.initialization;
                template.media = parent.media;
                template.timescale = parent.timescale;
                template.startNumber = parent.startNumber;
                template.endNumber = parent.endNumber;
                template.duration = parent.duration;
                template.presentationTimeOffset = parent.presentationTimeOffset;
                template.timeline = parent.timeline;
            }
            if (templateElement.attr("initialization") != null) {
                template.initialization = templateElement.attr("initialization");
            }
            if (templateElement.attr("media") != null) {
                template.media = templateElement.attr("media");
            }
            template.timescale = parseLong(templateElement.attr("timescale"), template.timescale);
            template.startNumber = parseLong(templateElement.attr("startNumber"), template.startNumber);
            template.endNumber = parseLong(templateElement.attr("endNumber"), template.endNumber);
            template.duration = parseLong(templateElement.attr("duration"), template.duration);
            template.presentationTimeOffset = parseLong(templateElement.attr("presentationTimeOffset"), template.presentationTimeOffset);
            Element timelineElement = templateElement.child("SegmentTimeline");
            if (timelineElement != null) {
                template.timeline = timelineElement.children("S");
            }
            return template;
        }
    }
}
