/*
 * Dialog of in-game settings for one game: PC sound, key sound, key vibration, and rocker versus
 * cross-button direction control, plus a quit button. Each control starts from, and writes to,
 * GlobalData.INSTANCE. Sound, quit and direction changes are also posted on the default EventBus
 * as GameActivity events. The game id given to newInstance decides whether the direction-style
 * section is shown.
 */
package com.baidu.imesceneinput.fragment.game;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.activity.GameActivity;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.utils.LocalDisplay;

import org.greenrobot.eventbus.EventBus;

public class GameMenuFragment extends DialogFragment{

    /**
     * Game id taken from the arguments in onCreateView. It stays 0 until then.
     */
    private int mGid = 0;


    /**
     * The id is kept under "gid" in the arguments, so it is still there when the system recreates
     * the fragment.
     */
    public static GameMenuFragment newInstance(int gid) {
        Bundle args = new Bundle();
        GameMenuFragment fragment = new GameMenuFragment();
        args.putInt("gid",gid);
        fragment.setArguments(args);
       return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // This is read before initView, because initView uses mGid to hide the direction-style
        // section.
        mGid = getArguments().getInt("gid");
        View layoutView = inflater.inflate(R.layout.fragment_game_menu, container, false);
        initView(layoutView);
        return layoutView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme and only removes the title.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog window exists by onStart. Its width is set to 340 dp converted to pixels, and
        // its current height is kept.
        Window window = getDialog().getWindow();
        window.setLayout(LocalDisplay.dp2px(340.0F), window.getAttributes().height);

    }

    private void initView(View layoutView) {
        layoutView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        CheckBox cbSound = (CheckBox)layoutView.findViewById(R.id.cb_sound);
        cbSound.setChecked(GlobalData.INSTANCE.getGamePCSound());
        cbSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GlobalData.INSTANCE.setGamePCSound(isChecked);
                // The new value is stored first and then posted to subscribers in the event.
                EventBus.getDefault().post(new GameActivity.SoundEvent(isChecked));
                // Report code 3 marks a change to the PC sound setting.
                ReportHelper.reportGameClick(3);
                if(isChecked)
                    Toast.makeText(buttonView.getContext(),"开启声音",Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(buttonView.getContext(),"静音",Toast.LENGTH_SHORT).show();
            }
        });


        layoutView.findViewById(R.id.btn_game_quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportHelper.reportGameClick(4);
                // The close event is posted before the menu dismisses itself.
                EventBus.getDefault().post(new GameActivity.GameCloseEvent());
                dismiss();
            }
        });

        CheckBox cbKeyVoice = (CheckBox)layoutView.findViewById(R.id.cb_key_voice);
        cbKeyVoice.setChecked(GlobalData.INSTANCE.getGameKeySound());
        cbKeyVoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Key sound and vibration are only stored; no event is posted for them.
                GlobalData.INSTANCE.setGameKeySound(isChecked);
            }
        });

        CheckBox cbKeyVibrate = (CheckBox)layoutView.findViewById(R.id.cb_key_vibration);
        cbKeyVibrate.setChecked(GlobalData.INSTANCE.getGameKeyViberate());
        cbKeyVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GlobalData.INSTANCE.setGameKeyViberate(isChecked);
            }
        });

        // The saved choice is applied before the group listener is attached. This keeps the
        // restore from reporting a click or posting DirectionViewChangeEvent.
        if (GlobalData.INSTANCE.isUseRocker())
            ((RadioButton)layoutView.findViewById(R.id.rb_rocker)).setChecked(true);
        else
            ((RadioButton)layoutView.findViewById(R.id.rb_cross_button)).setChecked(true);

        RadioGroup rgGameHandle = (RadioGroup)layoutView.findViewById(R.id.rg_game_handle);
        rgGameHandle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The code defaults to 7 for the cross button and becomes 6 only for rb_rocker.
                // Any other checked id is reported and stored as the cross button.
                int reportCode = 7;
                if (checkedId == R.id.rb_rocker){
                    reportCode = 6;
                }
                ReportHelper.reportGameClick(reportCode);
                GlobalData.INSTANCE.setUseRocker(checkedId == R.id.rb_rocker);
                EventBus.getDefault().post(new GameActivity.DirectionViewChangeEvent());
            }
        });

        // Game ids 2, 3, 13 and 14 hide the direction-style section; its listener is still
        // attached.
        if (mGid == 2 || mGid == 3 || mGid == 13 || mGid ==14){
            layoutView.findViewById(R.id.ll_game_handle_style).setVisibility(View.GONE);
        }
    }
}
