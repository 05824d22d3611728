/*
 * Callback with one method that receives an int guide type.
 */
package com.baidu.imesceneinput.fragment;

public interface OnShowGuideListener {
    void onShowGuide(int type);
}
