package com.draralor.automap.models;

/**
 * Car tag. The public fields are local state filled by the app, so they are transient and never
 * read from or written to JSON.
 */
public class Tag extends Model {

    private String name;

    /**
     * TagsFragment resets it from the current filter every time the tags load.
     */
    public transient boolean isSelected;
    public transient int taggedActiveCars;
    public transient int taggedUnactiveCars;

    public String getName() {
        return name;
    }
}
