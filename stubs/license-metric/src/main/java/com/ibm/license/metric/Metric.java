// Stand-in for the usage-metering library: one measured value of a metric type over a period.
package com.ibm.license.metric;

import java.util.Date;

public class Metric {

    private final String type;
    private final String subType;
    private final long value;
    private final Date start;
    private final Date end;

    public Metric(String type, String subType, long value, Date start, Date end) {
        this.type = type;
        this.subType = subType;
        this.value = value;
        this.start = start == null ? null : new Date(start.getTime());
        this.end = end == null ? null : new Date(end.getTime());
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public long getValue() {
        return value;
    }

    public Date getStart() {
        return start == null ? null : new Date(start.getTime());
    }

    public Date getEnd() {
        return end == null ? null : new Date(end.getTime());
    }
}
