/*
 * Lets the user tune handwriting input: candidate font size through three radio buttons, and
 * stroke thickness, stroke colour and recognition delay through seek bars. Each value lives in
 * GlobalData. Listeners write user changes there, and the set helpers read the values back to
 * refresh a preview or move a thumb, so the fields only cache GlobalData. onCreateView registers
 * the colour listener and loads the colour index, then initSetting wires the other views and
 * pushes the stored values into them. The helpers call setProgress, which also fires the change
 * listeners, so the colour and speed listeners skip writes when the value is unchanged.
 */
package com.baidu.imesceneinput.fragment.setting;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.fragment.SIBaseFragment;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.LocalDisplay;

import java.lang.reflect.Field;

public final class HandInputSettingFragment extends SIBaseFragment implements View.OnClickListener {

    public static final String TAG = "HandInputSettingFragment";
    private int mHandInputColorIndex;//current hand input color index
    private RadioButton mRadioSmall;
    private RadioButton mRadioMid;
    private RadioButton mRadioBig;

    /**
     * Recognition delay currently shown, one of 1000, 800 or 500 as used by the slider mapping;
     * the set helpers refresh it from GlobalData.
     */
    private int mRecognizeSpeed;

    private TextView mTextViewRecognizeSpeed;
    private SeekBar mSeekBarHandwritingThickness;
    private SeekBar mSeekBarHandwritingColor;
    private SeekBar mSeekBarRecognizeSpeed;

    private FrameLayout mFrameLayoutHandWritingColor;
    private FrameLayout mFrameLayoutHandWritingThinkness;

    public static HandInputSettingFragment newInstance() {
        return new HandInputSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_hand_input_setting, container, false);

        initListener(v);

        mHandInputColorIndex = GlobalData.INSTANCE.getHandInputColorIndex();

        initSetting(v);

        return v;
    }

    private void initSetting(View v) {

        mRadioSmall = (RadioButton) v.findViewById(R.id.candidate_radio_small);
        mRadioMid = (RadioButton) v.findViewById(R.id.candidate_radio_mid);
        mRadioBig = (RadioButton) v.findViewById(R.id.candidate_radio_big);
        mRadioSmall.setOnClickListener(this);
        mRadioMid.setOnClickListener(this);
        mRadioBig.setOnClickListener(this);

        mFrameLayoutHandWritingThinkness = (FrameLayout) v.findViewById(R.id.handwriting_thinkness);
        mSeekBarHandwritingThickness = (SeekBar) v.findViewById(R.id.seek_bar_handwriting_thinkness);
        mSeekBarHandwritingThickness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress to a thickness in steps of 0.1 starting at 5, truncated: progress
                // 37 gives 5 + 3.7 = 8.7, stored as 8.
                int fontSize = (int) (5.0f + progress * 0.1f);
                BDLog.i(TAG, "font size % d", fontSize);
                GlobalData.INSTANCE.setHandInputTextSize(fontSize);
                setHandInputTextSize();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mFrameLayoutHandWritingColor = (FrameLayout) v.findViewById(R.id.handwriting_color);
        mSeekBarHandwritingColor = (SeekBar) v.findViewById(R.id.color_seek);

        mTextViewRecognizeSpeed = (TextView) v.findViewById(R.id.recognize_speed_text);

        mSeekBarRecognizeSpeed = (SeekBar) v.findViewById(R.id.seek_bar_recognize_speed);
        mSeekBarRecognizeSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                int speed = mRecognizeSpeed;
                // Splits the bar into three bands: below 33 gives 1000, 33 to 66 gives 800, and 67
                // to 100 gives 500. Progress above 100 keeps the current value.
                if (progress < 33) {
                    speed = 1000;
                } else if (progress <= 66) {
                    speed = 800;
                } else if (progress <= 100) {
                    speed = 500;
                }

                // Writes only when the band changes, so dragging inside a band, or a setProgress
                // call back to the stored value, does not rewrite GlobalData.
                if (speed != mRecognizeSpeed) {
                    mRecognizeSpeed = speed;
                    GlobalData.INSTANCE.setRecognitionSpeed(mRecognizeSpeed);
                    setRecognizeSpeed();
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Once the drag ends, snaps the thumb to the band position (0, 50 or 100) of the
                // stored speed.
                setRecognizeSpeedProgress();
            }
        });

        // Pushes stored values into the views. Each Progress helper runs after the listeners above
        // exist, so its setProgress call also passes through them.
        setCandidateFontSize();

        setHandInputTextSize();
        setHandInputTextSizeProgress();

        setHandWritingColor();
        setHandWritingColorProgress();

        setRecognizeSpeed();
        setRecognizeSpeedProgress();
    }

    private void initListener(View v) {
        SeekBar handwritingColor = (SeekBar) v.findViewById(R.id.color_seek);

        handwritingColor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                BDLog.i(TAG, "seek : %d", progress);
                // Divides 0..100 into bands of 100/9 each: progress 50 gives 50 / 11.11 = 4.5, so
                // index 4. The clamp keeps an index past the end of COLORS in range, for example
                // the 9 that progress 100 gives.
                int colorIndex = (int) (progress / (100f / 9f));
                if (colorIndex >= CommonDefine.COLORS.length) {
                    colorIndex = CommonDefine.COLORS.length - 1;
                }

                if (colorIndex != mHandInputColorIndex) {
                    mHandInputColorIndex = colorIndex;
                    BDLog.i(TAG, "change to color index : %d", mHandInputColorIndex);
                    GlobalData.INSTANCE.setHandInputColorIndex(mHandInputColorIndex);
                    setHandWritingColor();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Re-centres the thumb on the chosen colour's band when the drag ends.
                setHandWritingColorProgress();
            }
        });
    }

    private void setRecognizeSpeedProgress() {
        // Only 500, 800 and 1000 move the thumb; any other stored speed leaves the bar where it
        // is.
        mRecognizeSpeed = GlobalData.INSTANCE.getRecognitionSpeed();
        if (mRecognizeSpeed == 500)
            mSeekBarRecognizeSpeed.setProgress(100);
        else if (mRecognizeSpeed == 800)
            mSeekBarRecognizeSpeed.setProgress(50);
        else if (mRecognizeSpeed == 1000)
            mSeekBarRecognizeSpeed.setProgress(0);
    }

    private void setRecognizeSpeed() {
        mRecognizeSpeed = GlobalData.INSTANCE.getRecognitionSpeed();
        // The shorter delay means faster recognition: 500 is labelled fast and 1000 slow. Any
        // other value leaves the text unchanged.
        if (mRecognizeSpeed == 500)
            mTextViewRecognizeSpeed.setText(getString(R.string.str_fast));
        else if (mRecognizeSpeed == 800)
            mTextViewRecognizeSpeed.setText(getString(R.string.str_fitable));
        else if (mRecognizeSpeed == 1000)
            mTextViewRecognizeSpeed.setText(getString(R.string.str_slow));
    }

    private void setCandidateFontSize() {
        int size = GlobalData.INSTANCE.getCandidateFontSize();
        // Uses the same 0, 1 and 2 codes that onClick stores; any other value checks no button.
        if (size == 0) {
            mRadioSmall.setChecked(true);
        } else if (size == 1) {
            mRadioMid.setChecked(true);
        } else if (size == 2) {
            mRadioBig.setChecked(true);
        }
    }

    private void setHandInputTextSizeProgress() {
        int thinknessSize = GlobalData.INSTANCE.getHandInputTextSize();
        // Inverse of the slider mapping: a stored size of 8 puts the thumb at (8 - 5) / 0.1, about
        // 30.
        int progress = (int) ((thinknessSize - 5.0f) / 0.1f);
        mSeekBarHandwritingThickness.setProgress(progress);
        setHandInputTextSize();
    }

    private void setHandInputTextSize() {
        //set handwriting font size
        int thinknessSize = GlobalData.INSTANCE.getHandInputTextSize();
        // Shows the thickness as the preview frame's height in dp; the cast requires the frame's
        // parent to be a LinearLayout.
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) mFrameLayoutHandWritingThinkness.getLayoutParams();
        llp.height = LocalDisplay.dp2px(thinknessSize);
        mFrameLayoutHandWritingThinkness.setLayoutParams(llp);
    }

    private void setHandWritingColor() {
        mHandInputColorIndex = GlobalData.INSTANCE.getHandInputColorIndex();
        // The cast requires the frame's background to be a GradientDrawable. COLORS holds colour
        // resource ids, resolved through getResources, and the index must stay inside it.
        GradientDrawable myGrad = (GradientDrawable) mFrameLayoutHandWritingColor.getBackground();
        myGrad.setColor(getResources().getColor(CommonDefine.COLORS[mHandInputColorIndex]));
    }

    private void setHandWritingColorProgress() {
        mHandInputColorIndex = GlobalData.INSTANCE.getHandInputColorIndex();
        // Puts the thumb in the middle of the index's band so it maps back to the same index:
        // index 4 gives 44.4 + 5.6 = 50, and 50 maps back to 4.
        mSeekBarHandwritingColor.setProgress((int) (mHandInputColorIndex * (100f / 9f) + (100f / 9f / 2f)));
    }

    @Override
    public void onClick(View v) {
        // Stores the candidate size code on each click, using the codes setCandidateFontSize reads
        // back.
        if (v == mRadioSmall) {
            GlobalData.INSTANCE.setCandidateFontSize(0);
        } else if (v == mRadioMid) {
            GlobalData.INSTANCE.setCandidateFontSize(1);
        } else if (v == mRadioBig) {
            GlobalData.INSTANCE.setCandidateFontSize(2);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clear the support library's mChildFragmentManager so that it is recreated on the next attach.
        try {
            // If the private field cannot be found or set, the failure is rethrown unchecked, so
            // the field name must match the support library in use.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
