/*
 * Home tab fragment that keeps its latest instance in a static field; getStatus turns
 * ReleaseService's static running flag into "1" or "0".
 */
package com.example.zhibaoteacher.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.example.zhibaoteacher.service.ReleaseService;

public class HomeFragment extends Fragment {
    public static HomeFragment instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    /**
     * "1": 上一条动态还在上传
     */
    public String getStatus() {
        return ReleaseService.running ? "1" : "0";
    }
}
