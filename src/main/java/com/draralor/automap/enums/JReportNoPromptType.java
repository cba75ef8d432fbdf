/*
 * Maps the string keys for car and group id report parameters to constants.
 */
package com.draralor.automap.enums;

public enum JReportNoPromptType {
    IN_CAR_ID("in_car_id"),
    IN_CARS_IDS("in_cars_ids"),
    IN_GROUP_ID("in_group_id"),
    IN_GROUPS_IDS("in_groups_ids");

    String type;

    JReportNoPromptType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Linear scan with equals: an unknown key, or null, returns null, so callers must check the
     * result.
     */
    public static JReportNoPromptType find(String type) {
        for (JReportNoPromptType item: JReportNoPromptType.values()) {
            if (item.getType().equals(type))
                return item;
        }

        return null;
    }
}
