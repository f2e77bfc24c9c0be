/*
 * An activity screen that adds nothing of its own to BaseActivity.
 */
package com.example.zhibaoteacher.start;

import com.example.zhibaoteacher.activity.BaseActivity;

public class StarOfDevelopmentActivity extends BaseActivity {
}
