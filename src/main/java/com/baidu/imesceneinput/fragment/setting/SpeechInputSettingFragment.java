/*
 * Maps the three radio buttons to the stored speech mode in both directions. onCreateView checks
 * the button for the current mode, and the listener writes the mode for the newly checked button.
 */
package com.baidu.imesceneinput.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.fragment.SIBaseFragment;

/**
 * Speech settings: the mode of the microphone button, 0 tap to start and stop, 1 hold to talk,
 * 2 both. The stored mode is checked on entry and a new choice is written to GlobalData.
 */
public final class SpeechInputSettingFragment extends SIBaseFragment {

    public static final String TAG = "SpeechInputSettingFragment";

    public static SpeechInputSettingFragment newInstance() {
        return new SpeechInputSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_speech_input_setting, container, false);

        RadioGroup group = (RadioGroup) v.findViewById(R.id.speech_mode_group);
        int mode = GlobalData.INSTANCE.getSpeechMode();
        if (mode == 0) {
            group.check(R.id.speech_mode_tap);
        } else if (mode == 1) {
            group.check(R.id.speech_mode_hold);
        } else {
            // Any stored value other than 0 or 1 shows as mode 2, so an out-of-range value is
            // displayed as both.
            group.check(R.id.speech_mode_both);
        }

        // The listener is attached after check, so showing the stored mode writes nothing back.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.speech_mode_tap) {
                    GlobalData.INSTANCE.setSpeechMode(0);
                } else if (checkedId == R.id.speech_mode_hold) {
                    GlobalData.INSTANCE.setSpeechMode(1);
                } else if (checkedId == R.id.speech_mode_both) {
                    GlobalData.INSTANCE.setSpeechMode(2);
                }
            }
        });

        return v;
    }
}
