/*
 * Base for identified models: holds a Long id that Gson maps to the JSON key id, and prints every
 * field through reflection in toString.
 */
package com.draralor.automap.models;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.ToStringBuilder;

public abstract class Model {

    @SerializedName("id")
    protected Long _id;

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        this._id = id;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
