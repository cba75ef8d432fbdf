/*
 * Data holder for an event type with name, defaultMessage and title strings, two icon strings
 * named iconList and iconMap, and three Boolean flags named view, isModul and notifiable. It has
 * only getters and setters. Each flag is a boxed Boolean, so a caller that tests one directly must
 * handle null.
 */
package com.draralor.automap.models.storeModels;

import com.draralor.automap.models.Model;

public class EventType extends Model {

    private String name;
    private String defaultMessage;
    private String title;
    private String iconList;
    private String iconMap;
    private Boolean view;
    private Boolean isModul;
    private Boolean notifiable;



    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    public void setDefaultMessage(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconList() {
        return iconList;
    }

    public void setIconList(String iconList) {
        this.iconList = iconList;
    }

    public String getIconMap() {
        return iconMap;
    }

    public void setIconMap(String iconMap) {
        this.iconMap = iconMap;
    }

    public Boolean getView() {
        return view;
    }

    public void setView(Boolean view) {
        this.view = view;
    }

    /**
     * The accessors for this flag are getIsModul and setIsModul, following the get form used for
     * every field here rather than an is form.
     */
    public Boolean getIsModul() {
        return isModul;
    }

    public void setIsModul(Boolean isModul) {
        this.isModul = isModul;
    }

    public Boolean getNotifiable() {
        return notifiable;
    }

    public void setNotifiable(Boolean notifiable) {
        this.notifiable = notifiable;
    }
}
