/*
 * Binds two switches to GlobalData. Each switch is set from the stored value when the view is
 * created and writes the new value back on every flip, with no separate save step. The values are
 * read again on each onCreateView, so a recreated page shows the current stored values.
 */
package com.baidu.imesceneinput.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.fragment.SIBaseFragment;

/**
 * Mouse settings: whether the mouse pad shows its buttons, and whether a click plays a sound.
 * Each switch starts at the stored value and writes GlobalData when flipped.
 */
public final class MouseSettingFragment extends SIBaseFragment {

    public static final String TAG = "MouseSettingFragment";

    public static MouseSettingFragment newInstance() {
        return new MouseSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_mouse_setting, container, false);

        // The cast accepts any CompoundButton subclass used in the layout.
        CompoundButton showButtons = (CompoundButton) v.findViewById(R.id.switch_show_mouse_btn);
        CompoundButton clickSound = (CompoundButton) v.findViewById(R.id.switch_mouse_click_promote);

        // The stored values are set before the listeners, so showing them writes nothing.
        showButtons.setChecked(GlobalData.INSTANCE.getIsShowMouseBtn());
        clickSound.setChecked(GlobalData.INSTANCE.getIsMouseClickPromote());

        // Runs for every change of state, including one made in code through setChecked, so later
        // programmatic changes are written too.
        showButtons.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GlobalData.INSTANCE.setShowMouseBtn(isChecked);
            }
        });
        clickSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GlobalData.INSTANCE.setMouseClickPromote(isChecked);
            }
        });

        return v;
    }
}
