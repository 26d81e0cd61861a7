package com.belletor.dispatch.view.widget;

import java.util.Date;

/**
 * Receives the date from DatePickDialog after each wheel change.
 */
public interface OnChangeLisener {
    void onChanged(Date date);
}
