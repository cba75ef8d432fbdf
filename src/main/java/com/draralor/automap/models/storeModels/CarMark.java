/*
 * Named car mark whose equals and hashCode both use the inherited _id and the name, each compared
 * null-safely.
 */
package com.draralor.automap.models.storeModels;

import com.google.gson.annotations.SerializedName;
import com.draralor.automap.models.Model;

public class CarMark extends Model {

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires exactly the CarMark class, so an instance of any subclass never equals a plain
        // CarMark.
        if (o == null || CarMark.class != o.getClass()) return false;

        CarMark carMark = (CarMark) o;

        if (_id != null ? !_id.equals(carMark._id) : carMark._id != null) return false;
        return name != null ? name.equals(carMark.name) : carMark.name == null;

    }

    @Override
    public int hashCode() {
        // Combines the two hashes as 31 * hash(_id) + hash(name), using 0 for a null value, which
        // keeps it consistent with equals.
        int result = _id != null ? _id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
