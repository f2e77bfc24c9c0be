/*
 * Empty BaseActivity subclass; the tests expect the release menu's letter item to open it.
 */
package com.example.zhibaoteacher.activity;

public class SchoolTimeDetailActivity extends BaseActivity {
}
