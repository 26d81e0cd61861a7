package com.belletor.dispatch.sendlocation;

/**
 * My position on Google Maps (map type 1), sent into the conversation on the button.
 */
public class GoogleSendLocationActivity extends GoogleShowLocationActivity {
    @Override
    protected boolean sends() {
        return true;
    }
}
