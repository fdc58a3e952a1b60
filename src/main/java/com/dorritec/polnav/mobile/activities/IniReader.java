package com.dorritec.polnav.mobile.activities;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Minimal INI parser that maps each section name to a Properties object. Lines before the first
 * section header are dropped.
 */
class IniReader
{
    /**
     * A repeated section header replaces the earlier section's keys completely.
     */
    protected HashMap sections = new HashMap();

    private transient String currentSection;

    private transient Properties currentProperties;

    /**
     * Creates new IniReader.
     *
     * @param file path of the ini file to read.
     * @throws IOException thrown when file reading fails.
     */
    public IniReader(final String file) throws IOException
    {
        BufferedReader br = new BufferedReader(new FileReader(file));
        try
        {
            readAll(br);
        }
        finally
        {
            br.close();
        }
    }

    /**
     * gets ini file value based on specified key and section.
     *
     * @param section ini file section.
     * @param key value for the given section identifier.
     * @return String value, or null if the section does not exist.
     */

    public String getValue(final String section, final String key)
    {
        Properties p = (Properties) sections.get(section);

        if (p == null)
        {
            return null;
        }

        // A missing key also returns null.
        return p.getProperty(key);
    }

    /**
     * parsing individual lines of ini file.
     * a line of the form [mySection] starts a new section,
     * a line of the form key = value is stored in the current section's Properties.
     *
     * @param line the line in the ini file to parse.
     */
    protected void parseLine(String line)
    {
        line = line.trim();
        String newSection;
        // The whole trimmed line must be bracketed, so "[a] x" is not a header. "[]" yields a
        // section named by the empty string.
        if (line.matches("\\[.*\\]"))
        { // new section
            newSection = line.replaceFirst("\\[(.*)\\]", "$1");
            currentSection = newSection;
            currentProperties = new Properties();
            sections.put(currentSection, currentProperties);

        }
        else if (line.matches(".*=.*"))
        { // key-value pair
            if (currentProperties != null)
            {
                int i = line.indexOf('=');
                String name = line.substring(0, i).trim();
                String value = line.substring(i + 1).trim();
                currentProperties.setProperty(name, value);
            }
        }

    }

    /**
     * reads the whole ini file based on specified Buffered reader.
     *
     * @param br buffered reader instance to read with.
     * @throws IOException thrown if reading fails.
     */
    protected void readAll(final BufferedReader br) throws IOException
    {

        String line;

        while ((line = br.readLine()) != null)
        {
            parseLine(line);
        }
    }
}
