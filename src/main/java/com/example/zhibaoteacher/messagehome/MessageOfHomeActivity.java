/*
 * Empty BaseActivity subclass, one of the release menu's targets in the tests.
 */
package com.example.zhibaoteacher.messagehome;

import com.example.zhibaoteacher.activity.BaseActivity;

public class MessageOfHomeActivity extends BaseActivity {
}
