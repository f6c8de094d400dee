// Stand-in for Umeng's com.umeng.socialize.weixin.view.WXCallbackActivity (not served here): the
// activity that the WeChat SDK starts to hand back a share or sign-in result. Sign-in is not
// rebuilt: this activity takes the intent and closes, as it does when no WeChat handler is set up.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
