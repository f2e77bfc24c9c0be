/*
 * Empty BaseActivity subclass; the tests expect the release menu to open it.
 */
package com.example.zhibaoteacher.activity;

public class ReleaseSchoolActivity extends BaseActivity {
}
