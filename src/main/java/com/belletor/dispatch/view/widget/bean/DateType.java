package com.belletor.dispatch.view.widget.bean;

/**
 * The columns a DatePickDialog shows.
 */
public enum DateType {
    TYPE_YMDHM  // year, month, day, hour, minute
}
