/*
 * Empty FragmentActivity subclass that the app's screens extend as their shared base.
 */
package com.example.zhibaoteacher.activity;

import androidx.fragment.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
}
