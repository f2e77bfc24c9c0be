/*
 * Empty Fragment used as the second bottom-bar tab, which the tests switch to.
 */
package com.example.zhibaoteacher.fragment;

import androidx.fragment.app.Fragment;

public class MineFragment extends Fragment {
}
