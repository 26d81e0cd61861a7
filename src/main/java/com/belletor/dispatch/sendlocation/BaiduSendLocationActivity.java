package com.belletor.dispatch.sendlocation;

/**
 * My position on the Baidu map (map type 0), sent into the conversation on the button.
 */
public class BaiduSendLocationActivity extends BaiduShowLocationActivity {
    @Override
    protected boolean sends() {
        return true;
    }
}
