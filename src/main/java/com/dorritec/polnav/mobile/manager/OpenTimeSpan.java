/*
 * Immutable value holding a flag mask plus a start and an end value, compared and hashed on all
 * three fields.
 */
package com.dorritec.polnav.mobile.manager;

/**
 * 开放时间段数据类。
 *
 * @property flags 标志位掩码
 * @property startValue 时间段开始值
 * @property endValue 时间段结束值
 */
public final class OpenTimeSpan {
    private final int flags;
    private final int startValue;
    private final int endValue;

    public OpenTimeSpan(int flags, int startValue, int endValue) {
        this.flags = flags;
        this.startValue = startValue;
        this.endValue = endValue;
    }

    public final int getFlags() {
        return flags;
    }

    public final int getStart() {
        return startValue;
    }

    public final int getEnd() {
        return endValue;
    }

    /**
     * 复制数据创建一个新对象。
     */
    public final OpenTimeSpan copy(int flags, int startValue, int endValue) {
        // Builds the new span from the arguments alone; this object's fields are not used, so
        // every value must be passed.
        return new OpenTimeSpan(flags, startValue, endValue);
    }

    /**
     * getEndValue, getStartValue and getFlagsValue return the same fields as getEnd, getStart and
     * getFlags.
     */
    public final int getEndValue() {
        return endValue;
    }

    public final int getStartValue() {
        return startValue;
    }

    public final int getFlagsValue() {
        return flags;
    }

    @Override
    public String toString() {
        // Example: flags 5, start 480 and end 1020 print as openTime:[101]<480,1020>.
        return "openTime:[" + Integer.toBinaryString(flags) + "]<" + startValue + "," + endValue + ">";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OpenTimeSpan)) {
            return false;
        }
        OpenTimeSpan that = (OpenTimeSpan) other;
        if (this.flags != that.flags) {
            return false;
        }
        if (this.startValue != that.startValue) {
            return false;
        }
        return this.endValue == that.endValue;
    }

    @Override
    public int hashCode() {
        // The same example hashes to (5*31+480)*31+1020 = 20705; equal spans always hash alike,
        // since equals and hashCode use the same three fields.
        int result = flags;
        result = 31 * result + startValue;
        result = 31 * result + endValue;
        return result;
    }

}
