/*
 * Minimal view exposing a Long id and a String name, and Car implements it.
 */
package com.draralor.automap.models.reports;

public interface JReportParameterValue {
    Long getId();
    String getName();
}
