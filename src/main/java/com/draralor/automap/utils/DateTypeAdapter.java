package com.draralor.automap.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Writes a Date as milliseconds since the epoch and reads it back from a number or a numeric
 * string; Gson itself keeps null as null.
 */
public class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
        // Example: a Date of one second after the epoch is written as 1000.
        return new JsonPrimitive(date.getTime());
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            // A numeric string such as "1000" is parsed as well; a non-numeric one throws
            // NumberFormatException, which is wrapped so that Gson reports a parse error.
            return new Date(json.getAsLong());
        } catch (NumberFormatException e) {
            throw new JsonParseException(e);
        }
    }
}
