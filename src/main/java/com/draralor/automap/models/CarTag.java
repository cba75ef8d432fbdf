/*
 * Gives a car's tag value equality: two tags are equal when both the id and the name match, with
 * null matching only null, and hashCode mixes the same two fields so equal tags hash alike.
 */
package com.draralor.automap.models;

/**
 * Tag as listed inside a single car.
 */
public class CarTag extends Model {

    private String name;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class check, so an instance of a subclass never equals a CarTag.
        if (o == null || CarTag.class != o.getClass()) return false;

        CarTag carTag = (CarTag) o;

        if (_id != null ? !_id.equals(carTag._id) : carTag._id != null) return false;
        return name != null ? name.equals(carTag.name) : carTag.name == null;
    }

    @Override
    public int hashCode() {
        int result = _id != null ? _id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
