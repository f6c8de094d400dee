/*
 * Adds nothing; all WeChat callback handling comes from WXCallbackActivity.
 */
package com.briradex.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
