package cn.m4399.operate.component;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * The activity that hosts the SDK's pages. Its manifest theme is translucent, so a page may
 * leave the game visible behind it.
 */
public class OperateActivity extends AbsActivity {
}
