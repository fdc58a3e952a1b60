/*
 * Parses a pipe-delimited "value|label" string into an inner list of Entry objects, each with its
 * own state and offset, and keeps a total, offset, tag and start date alongside. Subclasses supply
 * the stored date, note, rank, score, group id and label. parseEntries must run first: until then
 * the entry accessors throw on the null list, except joinEntryValues and getEntryValue, which
 * return an empty string. The text date setters parse the yyyy/MM/dd pattern with a US locale.
 */
package com.dorritec.polnav.mobile.dao;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class EntryGroup {

    private Date startDate;
    private long total;
    private long offset;
    private List<Entry> entries;
    private String tag;

    /**
     * The defaults give a non-null start date at the epoch and a non-null tag; entries stays null
     * until parseEntries runs.
     */
    public EntryGroup() {
        startDate = new Date(0);
        total = 0;
        offset = 0;
        tag = "";
    }

    abstract public Date  getDate();
    abstract public String getNote();
    abstract public Integer getRank();
    abstract public Integer getScore();
    abstract public Long getGroupId();
    abstract public String getLabel();
    abstract public void setDate(Date d);
    abstract public void setActive(Boolean bool);
    abstract public void setLabel(String lbl);
    abstract public void setRank(Integer r);
    abstract public void setScore(Integer s);

    /** Parses "value|label|value|label..." pairs into entries. */
    public void parseEntries(String data) {
        entries = new ArrayList<Entry>();
        // The character class makes the pipe literal. String.split also drops trailing empty
        // strings, so "a|" yields one value and no entries.
        String values[] = data.split("[|]");
        // Values are taken in pairs and an odd trailing value is ignored: "x|X|y|Y|z" gives entry
        // 0 (x, X) and entry 1 (y, Y).
        for (int i = 0; i < (values.length / 2); ++i) {
            Entry entry = new Entry();
            entry.offset = 0;
            entry.state  = 0;
            entry.index = i;
            entry.value = values[2 * i];
            entry.label = values[2 * i + 1];
            entries.add(entry);
        }
    }

    public void setEntryState(int index, int state) {
        entries.get(index).state = state;
    }

    public void setTotal(long value) {
        total = value;
    }

    public void setTag(String value) {
        tag = value;
    }

    public long getOffset() {
        return offset;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String joinEntryValues() {
        if ((entries == null) || entries.isEmpty()) {
            return "";
        }
        // Seeding the builder with the first value puts the separator only between values, so
        // entries a and b give "a|b".
        StringBuilder s = new StringBuilder(entries.get(0).value);
        for (int i = 1; i < entries.size(); ++i) {
            s.append("|").append(entries.get(i).value);
        }
        return s.toString();
    }

    public String getEntryValue(int index) {
        return (entries == null)? "" : entries.get(index).value;
    }

    public String getEntryLabel(int index) {
        return entries.get(index).label;
    }

    public int getEntryCount() {
        return entries.size();
    }

    /**
     * Precedence is 2, then 5, then 4, whatever the list order. States {4, 5} give 5, {4} gives 4,
     * and an empty list or one holding only other values gives 0.
     */
    public int getDominantState() {
        boolean isSynced = false;
        boolean hasAnySynced = false;
        boolean hasFailure = false;
        for (Entry entry : entries) {
            if (entry.state == 2) {
                isSynced = true;
            }
            else if (entry.state == 4) {
                hasFailure = true;
            }
            else if (entry.state == 5) {
                hasAnySynced = true;
            }
        }
        return isSynced? 2 : (hasAnySynced? 5 : (hasFailure? 4 : 0));
    }

    public int getEntryState (int index) {
        return entries.get(index).state;
    }

    public long getTotal() {
        return total;
    }

    public String getTag() {
        return tag;
    }

    public void setAllStates (int st) {
        for (Entry entry : entries) {
            entry.state = st;
        }
    }

    public void setAllStatesWithOffset (int st, long sz) {
        for (Entry entry : entries) {
            entry.state = st;
            entry.offset = sz;
        }
    }

    /**
     * The input must match yyyy/MM/dd. On a ParseException the stack trace is printed and setDate
     * is not called, so the previous date stays.
     */
    public void setDateText(String text) {
        Date day = new Date();
        DateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        try {
            day = format.parse(text);
            setDate(day);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setOffset(long o) {
        offset = o;
    }

    public void setStartDate(Date d) {
        startDate = d;
    }

    /**
     * Parses the same way as setDateText but writes this class's startDate field instead of the
     * subclass date.
     */
    public void setStartDateText(String text) {
        Date day = new Date();
        DateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        try {
            day = format.parse(text);
            setStartDate(day);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * This is an inner (non-static) class, so each Entry belongs to an enclosing group instance;
     * the group's setters change its public fields directly.
     */
    public class Entry {
        public int index;
        public String value;
        public String label;
        public int state;
        public long offset;

        public Entry(){
        }
    }
}
