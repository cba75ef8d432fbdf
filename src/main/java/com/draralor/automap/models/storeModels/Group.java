package com.draralor.automap.models.storeModels;

import com.draralor.automap.models.Model;
import com.draralor.automap.models.reports.JReportParameterValue;

/**
 * Group of cars within an organization. The selection flag and the car counters are filled by the
 * app; a group starts selected, so its cars are shown until the user hides them.
 */
public class Group extends Model implements JReportParameterValue {

    private String name;
    private Long organizationId;
    /**
     * Starts true, so a group the user never touched counts as selected.
     */
    private boolean selected = true;
    /**
     * Counters stay 0 until set. Total is set on its own and is never derived from active and
     * inactive here.
     */
    private int active;
    private int inactive;
    private int total;
    /**
     * The tagged counters count only the cars that the tag filter leaves enabled.
     */
    private int activeTagged;
    /**
     * Like activeTagged, this counts only cars the tag filter leaves enabled.
     */
    private int inactiveTagged;
    private int totalTagged;

    public String getName() {
        return name;
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setInactive(int inactive) {
        this.inactive = inactive;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getActiveTagged() {
        return activeTagged;
    }

    public void setActiveTagged(int activeTagged) {
        this.activeTagged = activeTagged;
    }

    public int getInactiveTagged() {
        return inactiveTagged;
    }

    public void setInactiveTagged(int inactiveTagged) {
        this.inactiveTagged = inactiveTagged;
    }

    public int getTotalTagged() {
        return totalTagged;
    }

    public void setTotalTagged(int totalTagged) {
        this.totalTagged = totalTagged;
    }
}
