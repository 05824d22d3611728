/*
 * Lets the user pick between the slide and click page-turn modes, stored in GlobalData as code
 * 0x0001 or 0x0002. Two marker images show the current choice, and exactly one is visible when the
 * stored code is one of those two. The buttons update the stored code and swap the markers.
 */
package com.baidu.imesceneinput.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.fragment.SIBaseFragment;

public final class PPTSettingFragment extends SIBaseFragment implements View.OnClickListener {

    public static final String TAG = "PPTSettingFragment";
    private ImageView mSlideViewImage;
    private ImageView mClickViewImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_ppt_setting, container, false);

        v.findViewById(R.id.btn_setting_ppt_slide).setOnClickListener(this);
        v.findViewById(R.id.btn_setting_ppt_click).setOnClickListener(this);

        mSlideViewImage = (ImageView) v.findViewById(R.id.image_slide_ppt);
        mClickViewImage = (ImageView) v.findViewById(R.id.image_click_ppt);

        // Any code other than 0x0001 or 0x0002 leaves both images at their layout visibility.
        if (GlobalData.INSTANCE.getPPTChangePage() == 0x0001) {
            mSlideViewImage.setVisibility(View.VISIBLE);
            mClickViewImage.setVisibility(View.INVISIBLE);
        } else if (GlobalData.INSTANCE.getPPTChangePage() == 0x0002) {
            mSlideViewImage.setVisibility(View.INVISIBLE);
            mClickViewImage.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_setting_ppt_slide) {
            // The markers move only when setPPTChangePage returns true; a false result keeps the
            // previous selection shown.
            if (GlobalData.INSTANCE.setPPTChangePage(0x0001)) {
                mSlideViewImage.setVisibility(View.VISIBLE);
                mClickViewImage.setVisibility(View.INVISIBLE);
            }
        } else if (v.getId() == R.id.btn_setting_ppt_click) {
            if (GlobalData.INSTANCE.setPPTChangePage(0x0002)) {
                mSlideViewImage.setVisibility(View.INVISIBLE);
                mClickViewImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates the fragment with no arguments; its state comes from GlobalData in onCreateView.
     */
    public static PPTSettingFragment newInstance() {
        return new PPTSettingFragment();
    }
}
