package com.belletor.dispatch.view.widget;

import java.util.Date;

/**
 * Receives the chosen date when OK is pressed, just before the dialog closes.
 */
public interface OnSureLisener {
    void onSure(Date date);
}
