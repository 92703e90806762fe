package com.pelbelia.dot.android.sdk.models;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * The parsed format of filter profile information.
 */
public class FilterProfileInfo {
    /**
     * enum PropertyType defines the property type(PUBLIC, PRIVATE).
     */
    public enum PropertyType {
        PRIVATE, PUBLIC
    }

    private int mIndex;
    /**
     * New instances report PRIVATE until setProperty is called, so an unparsed profile is never
     * reported as PUBLIC.
     */
    private PropertyType mPropertyType = PropertyType.PRIVATE;
    private int mLength;
    private String mName;

    /**
     * Get filter profile index.
     *
     * @return The filter profile index.
     */
    public int getIndex() {
        return mIndex;
    }

    /**
     * Set filter profile index.
     *
     * @param index The filter profile index.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void setIndex(int index) {
        mIndex = index;
    }

    /**
     * Get the filter profile property type.
     *
     * @return The property type. Values are in PropertyType.
     */
    public PropertyType getPropertyType() {
        return mPropertyType;
    }

    /**
     * Sets the property type returned by getPropertyType, which starts as PRIVATE.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void setProperty(PropertyType property) {
        mPropertyType = property;
    }

    /**
     * Get filter profile name length.
     *
     * @return filter profile name length.
     */
    public int getLength() {
        return mLength;
    }

    /**
     * Set filter profile name length.
     *
     * @param length The filter profile length.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void setLength(int length) {
        // Stored as given and never checked against the length of the name set by setName.
        mLength = length;
    }

    /**
     * Get filter profile name.
     *
     * @return The filter profile name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Set filter profile name.
     *
     * @param name The filter profile name.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void setName(String name) {
        mName = name;
    }

    @Override
    @NonNull
    public String toString() {
        // Unset fields print as their defaults: 0 for index and length, PRIVATE, and "null" for
        // the name.
        return "Index: " + mIndex + ", PropertyType: " + mPropertyType + ", Length: " + mLength
                + ", Name: " + mName;
    }
}
