package com.draribex.plugin.core.models;

/**
 * A rule, sent by the tracker, that keeps peers out for some segments: by segment number
 * ("segment"), by timestamp ("timestamp"), by URL template ("urlTemplate", '*' as wildcard; an
 * allow-list when isExclude is false) or by time of day or date ("time", UTC).
 */
public class Prevent {

    private static final String TIME_OF_DAY = "^\\d{2}:\\d{2}:\\d{2}$";
    private static final String DATE_TIME = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z$";

    public final String start;
    public final String end;
    public final String type;
    public final boolean isExclude;
    public final String urlTemplate;

    public Prevent(String start, String end, String type, boolean isExclude, String urlTemplate) {
        this.start = start == null ? "" : start.trim();
        this.end = end == null ? "" : end.trim();
        this.type = type == null ? "" : type;
        this.isExclude = isExclude;
        this.urlTemplate = urlTemplate == null ? "" : urlTemplate;
    }

    /**
     * True for a known type whose fields can be used: numeric bounds for "segment" and
     * "timestamp", a template for "urlTemplate", two times of day or two UTC dates for "time".
     */
    public boolean isValid() {
        switch (type) {
            case "segment":
            case "timestamp":
                return parseLong(start) != null && parseLong(end) != null;
            case "urlTemplate":
                return !urlTemplate.isEmpty();
            case "time":
                return (start.matches(TIME_OF_DAY) && end.matches(TIME_OF_DAY))
                        || (start.matches(DATE_TIME) && end.matches(DATE_TIME));
            default:
                return false;
        }
    }

    public String getEnd() {
        return end;
    }

    /**
     * The end as a number, or Long.MIN_VALUE when it is not one.
     */
    public long getEndL() {
        Long value = parseLong(end);
        return value == null ? Long.MIN_VALUE : value;
    }

    public String getStart() {
        return start;
    }

    /**
     * The start as a number, or Long.MAX_VALUE when it is not one, so an unusable rule matches
     * nothing.
     */
    public long getStartL() {
        Long value = parseLong(start);
        return value == null ? Long.MAX_VALUE : value;
    }

    public String getType() {
        return type;
    }

    public String getUrlTemplate() {
        return urlTemplate;
    }

    public boolean isExclude() {
        return isExclude;
    }

    private static Long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(value);
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }
}
