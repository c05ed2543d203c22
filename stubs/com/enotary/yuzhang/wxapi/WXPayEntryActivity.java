// Stand-in for the WeChat Pay entry activity: the billing service can't be had here, so every
// payment answers unpaid (RESULT_CANCELED), which the navigator channel reports as code 4.
package com.enotary.yuzhang.wxapi;

import android.app.Activity;
import android.os.Bundle;

public class WXPayEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
