package com.belletor.dispatch.sendlocation;

/**
 * My position on OpenStreetMap (map type 2), sent into the conversation on the button.
 */
public class OsmSendLocationActivity extends OsmShowLocationActivity {
    @Override
    protected boolean sends() {
        return true;
    }
}
