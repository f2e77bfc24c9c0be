/*
 * Empty BaseActivity subclass that the release menu's mission item opens in the tests.
 */
package com.example.zhibaoteacher.mission;

import com.example.zhibaoteacher.activity.BaseActivity;

public class AddMissionActivity extends BaseActivity {
}
