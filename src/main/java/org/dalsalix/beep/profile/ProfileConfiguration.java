package org.dalsalix.beep.profile;

import java.util.Properties;

/**
 * String properties used to configure a {@link Profile}. Safe for use by
 * several threads.
 */
public class ProfileConfiguration {

    // Properties is a Hashtable, so each call is synchronized.
    private final Properties properties = new Properties();

    /**
     * Returns the value of a property.
     *
     * @param key the name of the property (not null)
     * @param defaultValue the value returned when the property is not set
     * @return the value of the property, or <code>defaultValue</code> when it
     *         is not set
     */
    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Sets the value of a property.
     *
     * @param key the name of the property (not null)
     * @param value the new value (not null)
     */
    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }
}
