/*
 * One name-value pair of a manifest clause: an attribute, whose value may be typed, or a
 * directive, whose value is a String.
 */
package com.zalnoren.util.manparser;

/**
 * Holds the name and the value of a clause attribute or directive.
 * 
 */
public final class AttributePair {
    /**
     * The name of the attribute or directive.
     */
    public final String key;
    /**
     * The value of the attribute or directive.
     */
    public final Object value;

    /**
     * Creates a new pair.
     * 
     * @param key the name
     * @param value the value
     */
    public AttributePair(final String key, final Object value) {
        this.key = key;
        this.value = value;
    }

    /** 
     * @see Object#toString()
     */
    public String toString() {
        return key + '=' + value;
    }
}
