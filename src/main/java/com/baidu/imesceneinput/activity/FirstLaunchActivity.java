/*
 * Decides on launch whether to show the first-run guide or go straight to the main screen, using a
 * bitmask of guides already seen. On first run the bit is recorded, the guide overlay is shown and
 * a new-user event is reported. The close button then dismisses the overlay and moves on to the
 * main screen.
 */
package com.baidu.imesceneinput.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.customerview.GuideFrameView;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.ReportHelper;

public final class FirstLaunchActivity extends SIBaseActivity {

    private GuideFrameView mGuide;
    private ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guide is shown once; after it has been seen the app goes straight on to the main screen.
        int guideMask = GlobalData.INSTANCE.getNewUserGuideMask();
        // A nonzero AND means the current guide's bit is already set, for example when the mask
        // contains CURRENT_GUIDE among other earlier guide bits.
        if ((guideMask & GlobalData.CURRENT_GUIDE) != 0) {
            startActivity(new Intent(getApplication(), MainActivity.class));
            finish();
            // Returning here keeps the layout from being set up on an activity that is already
            // finishing.
            return;
        }
        // The bit is set before the guide appears, so a later launch takes the early branch even
        // if this one is left through back.
        GlobalData.INSTANCE.setNewUserGuideMask(guideMask | GlobalData.CURRENT_GUIDE);
        setContentView(R.layout.activity_first_launch);

        mGuide = (GuideFrameView) findViewById(R.id.guide_frame);

        ReportHelper.reportGuideNewuser(1);

        mGuide.showFirstLaunchExplain();
        mImageView = (ImageView) findViewById(R.id.first_launch_explan_close);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button is hidden before the overlay exits, so it cannot be tapped a
                // second time during the transition.
                mImageView.setVisibility(View.GONE);
                mGuide.exitExplan();
                startActivity(new Intent(getApplication(), MainActivity.class));
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
