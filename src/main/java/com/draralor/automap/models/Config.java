/*
 * Plain holder for settings: a nullable port and a nested Monitor group of flags and two long
 * values, each read and written only through getters and setters with no validation. Monitor is a
 * non-static inner class, so each Monitor instance belongs to an enclosing Config and is created
 * from one, as in config.new Monitor(), before being passed to setMonitor.
 */
package com.draralor.automap.models;

public class Config {
    /**
     * Boxed Integer, so it stays null until set; unboxing getPort() into an int before then throws
     * NullPointerException.
     */
    private Integer port;
    /**
     * Null until setMonitor is called, so callers reaching the nested values must check it first.
     */
    private Monitor monitor;

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Monitor getMonitor() {
        return monitor;
    }

    public void setMonitor(Monitor monitor) {
        this.monitor = monitor;
    }

    public class Monitor{
        /**
         * Primitive fields default to 0 and false, so an unset value cannot be told apart from an
         * explicit zero or false.
         */
        private long carsUpdateTime;
        private boolean onlyActiveCars;
        private long stayActive;
        private boolean showMarkInPopup;
        private boolean showOrgInPopup;
        private boolean showGroupInPopup;
        private boolean setInactiveInZone;

        public boolean isShowGroupInPopup() {
            return showGroupInPopup;
        }

        public void setShowGroupInPopup(boolean showGroupInPopup) {
            this.showGroupInPopup = showGroupInPopup;
        }

        public long getCarsUpdateTime() {
            return carsUpdateTime;
        }

        public void setCarsUpdateTime(long carsUpdateTime) {
            this.carsUpdateTime = carsUpdateTime;
        }

        public boolean isOnlyActiveCars() {
            return onlyActiveCars;
        }

        public void setOnlyActiveCars(boolean onlyActiveCars) {
            this.onlyActiveCars = onlyActiveCars;
        }

        public long getStayActive() {
            return stayActive;
        }

        public void setStayActive(long stayActive) {
            this.stayActive = stayActive;
        }

        public boolean isShowMarkInPopup() {
            return showMarkInPopup;
        }

        public void setShowMarkInPopup(boolean showMarkInPopup) {
            this.showMarkInPopup = showMarkInPopup;
        }

        public boolean isShowOrgInPopup() {
            return showOrgInPopup;
        }

        public void setShowOrgInPopup(boolean showOrgInPopup) {
            this.showOrgInPopup = showOrgInPopup;
        }

        public boolean isSetInactiveInZone() {
            return setInactiveInZone;
        }

        public void setSetInactiveInZone(boolean setInactiveInZone) {
            this.setInactiveInZone = setInactiveInZone;
        }
    }
}
