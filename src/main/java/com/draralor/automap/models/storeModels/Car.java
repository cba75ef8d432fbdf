/*
 * Vehicle record with identifiers, position, speed, icon settings and a state that Gson can fill
 * from JSON and Android can pass through a Parcel. The private Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, from id through activeState. tagsIds and
 * enabledByTags are not part of that layout, so after a round trip tagsIds is null and
 * enabledByTags is back to true. Car also implements JReportParameterValue, and it supplies
 * getName from the name field.
 */
package com.draralor.automap.models.storeModels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.draralor.automap.enums.CarIconType;
import com.draralor.automap.models.Model;
import com.draralor.automap.models.reports.JReportParameterValue;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Car extends Model implements JReportParameterValue, Parcelable{

    private Long organizationId;
    private String name;
    private Double lat;
    private Double lon;
    private Long markId;
    private Long modelId;
    private Long groupId;
    private Double speed;
    private String carNo;
    private Long lastUpdate;
    private Boolean iconStandard;
    /**
     * Gson reads and writes this field under the JSON key iconIndex, not iconId.
     */
    @SerializedName("iconIndex")
    private Integer iconId;
    private Integer direction;
    private Long glonassId;
    /**
     * Defaults to the integer value of CarIconType.DIM_2. A car built with the no-arg constructor
     * keeps that icon type until setIconType changes it.
     */
    private Integer iconType = CarIconType.DIM_2.getValue();
    /**
     * Starts at -1 unless it is set, and the Parcel carries it as a plain int.
     */
    private int activeState = -1;
    /**
     * Starts as true. It is never written to the Parcel, so a copy made through CREATOR always
     * reads back true.
     */
    private boolean enabledByTags = true;

    public static final Creator<Car> CREATOR = new Creator<Car>() {
        public Car createFromParcel(Parcel in) {
            return new Car(in);
        }

        public Car[] newArray(int size) {
            return new Car[size];
        }
    };

    /**
     * Not part of the Parcel layout, so a copy made through CREATOR has null here.
     */
    private List<Long> tagsIds;

    public Car() {
        super();
    }

    /**
     * Each read must match the write at the same position in writeToParcel: long, long, string,
     * double, double, long, long, long, double, string, long, byte, int, int, long, int, int. A
     * new field must be added at the same position in both methods.
     */
    private Car(Parcel in) {
        setId(in.readLong());
        setOrganizationId(in.readLong());
        setName(in.readString());
        setLat(in.readDouble());
        setLon(in.readDouble());
        setMarkId(in.readLong());
        setModelId(in.readLong());
        setGroupId(in.readLong());
        setSpeed(in.readDouble());
        setCarNo(in.readString());
        setLastUpdate(in.readLong());
        // A nonzero byte restores true, matching the 1 or 0 that writeToParcel writes for
        // iconStandard.
        setIconStandard(in.readByte() != 0);
        setIconId(in.readInt());
        setDirection(in.readInt());
        setGlonassId(in.readLong());
        setIconType(in.readInt());
        setActiveState(in.readInt());
    }

    /**
     * Sets every parcelled field except the id. tagsIds stays null and enabledByTags stays true.
     */
    public Car(Long organizationId, String name, Double lat, Double lon, Long markId, Long modelId, Long groupId, Double speed, String carNo, Long lastUpdate, Boolean iconStandard, Integer iconId, Integer direction, Long glonassId, Integer iconType, int activeState) {
        this.organizationId = organizationId;
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.markId = markId;
        this.modelId = modelId;
        this.groupId = groupId;
        this.speed = speed;
        this.carNo = carNo;
        this.lastUpdate = lastUpdate;
        this.iconStandard = iconStandard;
        this.iconId = iconId;
        this.direction = direction;
        this.glonassId = glonassId;
        this.iconType = iconType;
        this.activeState = activeState;
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public Long getMarkId() {
        return markId;
    }

    public void setMarkId(Long markId) {
        this.markId = markId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Double getSpeed() {
        return speed;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    public String getCarNo() {
        return carNo;
    }

    public void setCarNo(String carNo) {
        this.carNo = carNo;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Boolean getIconStandard() {
        return iconStandard;
    }

    public void setIconStandard(Boolean iconStandard) {
        this.iconStandard = iconStandard;
    }

    public Integer getIconId() {
        return iconId;
    }

    public void setIconId(Integer iconId) {
        this.iconId = iconId;
    }

    public Integer getDirection() {
        return direction;
    }

    public void setDirection(Integer direction) {
        this.direction = direction;
    }

    public Long getGlonassId() {
        return glonassId;
    }

    public void setGlonassId(Long glonassId) {
        this.glonassId = glonassId;
    }

    public Integer getIconType() {
        return iconType;
    }

    public void setIconType(Integer iconType) {
        this.iconType = iconType;
    }

    public void setActiveState(int activeState) {
        this.activeState = activeState;
    }

    public int getActiveState() {
        return activeState;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The boxed getters below, organizationId through glonassId and iconType, are unboxed into
        // primitives, so each of those fields must be non-null before parcelling or unboxing
        // throws NullPointerException. Only name and carNo go through writeString.
        parcel.writeLong(getId());
        parcel.writeLong(getOrganizationId());
        parcel.writeString(getName());
        parcel.writeDouble(getLat());
        parcel.writeDouble(getLon());
        parcel.writeLong(getMarkId());
        parcel.writeLong(getModelId());
        parcel.writeLong(getGroupId());
        parcel.writeDouble(getSpeed());
        parcel.writeString(getCarNo());
        parcel.writeLong(getLastUpdate());
        parcel.writeByte((byte) (getIconStandard() ? 1 : 0));
        parcel.writeInt(getIconId());
        parcel.writeInt(getDirection());
        parcel.writeLong(getGlonassId());
        parcel.writeInt(getIconType());
        parcel.writeInt(getActiveState());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<Long> getTagsIds() {
        return tagsIds;
    }

    public void setTagsIds(List<Long> tagsIds) {
        this.tagsIds = tagsIds;
    }

    public boolean isEnabledByTags() {
        return enabledByTags;
    }

    public void setEnabledByTags(boolean enabledByTags) {
        this.enabledByTags = enabledByTags;
    }

    @Override
    public String toString() {
        // Builds the text by reflection over this object's fields, so new fields appear in the
        // output without changes here.
        return ToStringBuilder.reflectionToString(this);
    }
}
