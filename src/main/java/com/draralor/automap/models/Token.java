/*
 * Holds an access value, a refresh value and the moment a refresh is due, with Gson names taken
 * from the string constants so the JSON keys are token, refreshToken and date_refresh. The
 * three-argument constructor and setDateRefresh(int) turn a count of seconds from now into that
 * absolute Date.
 */
package com.draralor.automap.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Token {

    public static final String TOKEN = "token";
    public static final String REFRESH_TOKEN = "refreshToken";
    public static final String DATE_REFRESH = "date_refresh";
    public static final String TTL = "ttl";

    @SerializedName(Token.TOKEN)
    private String mValue;

    @SerializedName(Token.REFRESH_TOKEN)
    private String mRefreshValue;

    @SerializedName(Token.DATE_REFRESH)
    private Date mDateRefresh;

    public Token(){ }

    /**
     * dateRefresh is a number of seconds counted from the time of construction, not an epoch
     * timestamp.
     */
    public Token(String value, String refresh_value, int dateRefresh) {
        this.setValue(value);
        this.setRefreshValue(refresh_value);
        this.setDateRefresh(dateRefresh);
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    public String getRefreshValue() {
        return mRefreshValue;
    }

    public void setRefreshValue(String refresh_value) {
        this.mRefreshValue = refresh_value;
    }

    public Date getDateRefresh() {
        return mDateRefresh;
    }

    public void setDateRefresh(Date dateRefresh) {
        this.mDateRefresh = dateRefresh;
    }

    public void setDateRefresh(int dateRefresh){
        //date_refresh = current_time + (time_to_refresh * 1000)
        Date date = new Date();
        // The 1000L literal makes the multiplication long; with int arithmetic, 3,000,000 seconds
        // would overflow past Integer.MAX_VALUE. Example: 3600 gives a Date one hour after now.
        long datetime = date.getTime() + (dateRefresh * 1000L);

        this.setDateRefresh(new Date(datetime));
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
