package com.bradalin.huiche.core;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * 所有界面的基类：ActionBarSherlock 的标题栏和 support-v4 的 Fragment
 */
public class BaseActivity extends SherlockFragmentActivity {
}
