/*
 * Car record extending Model, holding device, icon, ownership, status and tag data plus a CarInfo.
 * putCustomField and removeCustomField edit the custom-field map inside carInfo and do nothing
 * when carInfo or its map is null, so they never create the map. equals compares every field
 * declared here except lastUpdate, plus the _id inherited from Model, and hashCode combines
 * exactly that set.
 */
package com.draralor.automap.models;

import com.draralor.automap.models.storeModels.Group;

import java.util.List;
import java.util.Map;

public class CarSingle extends Model {

    private Long glonassId;
    private String name;
    private CarInfo carInfo;
    private String devimei;
    private String devphone;
    private Boolean hasPic;
    /**
     * New cars start with icon index 1 rather than null; the setter still accepts null.
     */
    private Integer iconIndex=1;
    private Boolean iconStandard;
    /**
     * Not compared by equals and not hashed, so two cars that differ only in lastUpdate are equal.
     */
    private Long lastUpdate;
    /**
     * markId and modelId are compared on their own, separately from the mark and model objects
     * inside carInfo.
     */
    private Long markId;
    private Long modelId;
    private Boolean onService;
    private Long organizationId;
    private Boolean toDelete;
    private Boolean view;
    private Group group;
    /**
     * tags and tagIds are both compared with List equality, which depends on order: the same tags
     * in a different order make two cars unequal.
     */
    private List<CarTag> tags;
    private List<Long> tagIds;


    public Long getGlonassId() {
        return glonassId;
    }

    public void setGlonassId(Long glonassId) {
        this.glonassId = glonassId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public CarInfo getCarInfo() {
        return carInfo;
    }

    public void setCarInfo(CarInfo carInfo) {
        this.carInfo = carInfo;
    }

    public String getDevimei() {
        return devimei;
    }

    public void setDevimei(String devimei) {
        this.devimei = devimei;
    }

    public String getDevphone() {
        return devphone;
    }

    public void setDevphone(String devphone) {
        this.devphone = devphone;
    }

    public Boolean getHasPic() {
        return hasPic;
    }

    public void setHasPic(Boolean hasPic) {
        this.hasPic = hasPic;
    }

    public Integer getIconIndex() {
        return iconIndex;
    }

    public void setIconIndex(Integer iconIndex) {
        this.iconIndex = iconIndex;
    }

    public Boolean getIconStandard() {
        return iconStandard;
    }

    public void setIconStandard(Boolean iconStandard) {
        this.iconStandard = iconStandard;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Long lastUpdate) {
        this.lastUpdate = lastUpdate;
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

    public Boolean getOnService() {
        return onService;
    }

    public void setOnService(Boolean onService) {
        this.onService = onService;
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

    public Boolean getToDelete() {
        return toDelete;
    }

    public void setToDelete(Boolean toDelete) {
        this.toDelete = toDelete;
    }

    public Boolean getView() {
        return view;
    }

    public void setView(Boolean view) {
        this.view = view;
    }

    public List<CarTag> getTags() {
        return tags;
    }

    public void setTags(List<CarTag> tags) {
        this.tags = tags;
    }

    public List<Long> getTagIds() {
        return tagIds;
    }

    public void setTagIds(List<Long> tagIds) {
        this.tagIds = tagIds;
    }

    public void putCustomField(CustomField customField, Object value) {
        // Silently returns when there is no carInfo or no map. The map must already be set on the
        // CarInfo for the put to take effect.
        if (getCarInfo()==null || getCarInfo().getCustomFields()==null)
            return;

        // The entry is keyed by the field's name and pairs the field's id with the value, so a
        // second field with the same name replaces the first entry. A null customField throws
        // NullPointerException.
        getCarInfo().getCustomFields().put(customField.getName(), new CustomFieldValue(customField.getId(), value));
    }

    public void removeCustomField(CustomField customField) {
        if (getCarInfo()==null || getCarInfo().getCustomFields()==null)
            return;
        Map<String, CustomFieldValue> map = getCarInfo().getCustomFields();
        // A name that is not in the map leaves the map unchanged.
        if (map.containsKey(customField.getName()))
            map.remove(customField.getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so instances of a subclass never equal a CarSingle.
        if (o == null || CarSingle.class != o.getClass()) return false;

        CarSingle carSingle = (CarSingle) o;

        // Each clause is null-safe. carInfo goes through CarInfo.equals, so cars whose CarInfo
        // differs only in customFields or carNo still compare equal.
        return
                (carInfo == null ? carSingle.carInfo == null : carInfo.equals(carSingle.carInfo))
                && (devimei == null ? carSingle.devimei == null : devimei.equals(carSingle.devimei))
                && (devphone == null ? carSingle.devphone == null : devphone.equals(carSingle.devphone))
                && (glonassId == null ? carSingle.glonassId == null : glonassId.equals(carSingle.glonassId))
                && (group == null ? carSingle.group == null : group.equals(carSingle.group))
                && (hasPic == null ? carSingle.hasPic == null : hasPic.equals(carSingle.hasPic))
                && (iconIndex == null ? carSingle.iconIndex == null : iconIndex.equals(carSingle.iconIndex))
                && (iconStandard == null ? carSingle.iconStandard == null : iconStandard.equals(carSingle.iconStandard))
                && (_id == null ? carSingle._id == null : _id.equals(carSingle._id))
                && (markId == null ? carSingle.markId == null  : markId.equals(carSingle.markId))
                && (modelId == null ? carSingle.modelId == null : modelId.equals(carSingle.modelId))
                && (name == null ? carSingle.name == null : name.equals(carSingle.name))
                && (onService == null ? carSingle.onService == null : onService.equals(carSingle.onService))
                && (organizationId == null ? carSingle.organizationId == null : organizationId.equals(carSingle.organizationId))
                && (tagIds == null ? carSingle.tagIds == null : tagIds.equals(carSingle.tagIds))
                && (tags == null ? carSingle.tags == null : tags.equals(carSingle.tags))
                && (toDelete == null ? carSingle.toDelete == null : toDelete.equals(carSingle.toDelete))
                && (view == null ? carSingle.view == null : view.equals(carSingle.view));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, in a different order. Objects that are equal
        // therefore hash alike as long as each field's own hashCode agrees with its equals. A null
        // _id seeds the result with 0.
        int result = _id != null ? _id.hashCode() : 0;
        result = 31 * result + (glonassId != null ? glonassId.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (group != null ? group.hashCode() : 0);
        result = 31 * result + (carInfo != null ? carInfo.hashCode() : 0);
        result = 31 * result + (devimei != null ? devimei.hashCode() : 0);
        result = 31 * result + (devphone != null ? devphone.hashCode() : 0);
        result = 31 * result + (hasPic != null ? hasPic.hashCode() : 0);
        result = 31 * result + (iconIndex != null ? iconIndex.hashCode() : 0);
        result = 31 * result + (iconStandard != null ? iconStandard.hashCode() : 0);
        result = 31 * result + (markId != null ? markId.hashCode() : 0);
        result = 31 * result + (modelId != null ? modelId.hashCode() : 0);
        result = 31 * result + (onService != null ? onService.hashCode() : 0);
        result = 31 * result + (organizationId != null ? organizationId.hashCode() : 0);
        result = 31 * result + (toDelete != null ? toDelete.hashCode() : 0);
        result = 31 * result + (view != null ? view.hashCode() : 0);
        result = 31 * result + (tags != null ? tags.hashCode() : 0);
        result = 31 * result + (tagIds != null ? tagIds.hashCode() : 0);
        return result;
    }
}
