/*
 * Settings dialog for the super game controller. It offers key sound, key vibration, rocker versus
 * cross-button direction, two versus four buttons, and a text button that sends a set-on-PC
 * command. Choices are read from and written to GlobalData.INSTANCE. Direction-style and
 * button-count changes are posted on the default EventBus as SuperGameControllerActivity events.
 * Unlike GameMenuFragment, it takes no arguments and reports none of the toggles.
 */
package com.baidu.imesceneinput.fragment.game;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.activity.SuperGameControllerActivity;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.net.command.SuperGameControllerCmd;
import com.baidu.imesceneinput.utils.LocalDisplay;
import com.baidu.imesceneinput.utils.VersionHelper;

import org.greenrobot.eventbus.EventBus;

public class SuperGameMenuFragment extends DialogFragment{

    public static SuperGameMenuFragment newInstance(){
        SuperGameMenuFragment fragment = new SuperGameMenuFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme and only removes the title.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        // The window is checked for null before its size is set; when it exists, the width becomes
        // 340 dp in pixels and the height is kept.
        if (window != null) {
            window.setLayout(LocalDisplay.dp2px(340.0F), window.getAttributes().height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_supergamemenu,container,false);

        initView(v);
        return v;
    }

    private ImageView mIvClose;
    private TextView mTvSetOnPC;
    private CheckBox mCbKeyVoice;
    private CheckBox mCbKeyVibration;

    private RadioButton mRbRocker;
    private RadioButton mRbCrossButton;
    private RadioButton mRbTwoBtn;
    private RadioButton mRbFourBtn;

    /**
     * The views are held as fields once initView has run, but this class reads them only inside
     * initView.
     */
    private RadioGroup mRbStyleGroup;
    private RadioGroup mRbBtnNumGroup;

    private void initView(View layoutView){
        mIvClose = (ImageView)layoutView.findViewById(R.id.iv_close);
        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mTvSetOnPC = (TextView)layoutView.findViewById(R.id.tv_setonpc);

        mTvSetOnPC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VersionHelper.checkPCVersion("2.0.0.0")){
                    ReportHelper.reportGamePadAction(4);
                    new SuperGameControllerCmd().setOnPC();
                }
            }
        });

        mCbKeyVoice = (CheckBox)layoutView.findViewById(R.id.cb_key_voice);
        mCbKeyVoice.setChecked(GlobalData.INSTANCE.getGameKeySound());
        mCbKeyVoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored only; no event is posted for key sound.
                GlobalData.INSTANCE.setGameKeySound(isChecked);
            }
        });

        mCbKeyVibration = (CheckBox)layoutView.findViewById(R.id.cb_key_vibration);
        mCbKeyVibration.setChecked(GlobalData.INSTANCE.getGameKeyViberate());
        mCbKeyVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored only; no event is posted for key vibration.
                GlobalData.INSTANCE.setGameKeyViberate(isChecked);
            }
        });

        mRbRocker = (RadioButton)layoutView.findViewById(R.id.rb_rocker);
        mRbCrossButton = (RadioButton)layoutView.findViewById(R.id.rb_cross_button);
        mRbTwoBtn = (RadioButton)layoutView.findViewById(R.id.rb_2btn);
        mRbFourBtn = (RadioButton)layoutView.findViewById(R.id.rb_4btn);
        // Both groups are checked from saved state before their listeners are attached. This way,
        // opening the menu posts no change events.
        if (GlobalData.INSTANCE.isSuperGameRocker())
            mRbRocker.setChecked(true);
        else
            mRbCrossButton.setChecked(true);

        // The button-count group is restored the same way: four buttons when isFourBtn is true,
        // otherwise two.
        if (GlobalData.INSTANCE.isFourBtn()){
            mRbFourBtn.setChecked(true);
        }else{
            mRbTwoBtn.setChecked(true);
        }
        mRbStyleGroup = (RadioGroup) layoutView.findViewById(R.id.rg_game_handle);
        mRbStyleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than rb_rocker stores false, which means the cross button.
                GlobalData.INSTANCE.setSuperGameRocker(checkedId == R.id.rb_rocker);
                EventBus.getDefault().post(new SuperGameControllerActivity.DirViewChangeEvent());
            }
        });

        mRbBtnNumGroup = (RadioGroup)layoutView.findViewById(R.id.rg_btnnum);
        mRbBtnNumGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Any checked id other than rb_4btn stores false, which means two buttons. The
                // event tells the controller screen to read the new count.
                GlobalData.INSTANCE.setFourBtn(checkedId == R.id.rb_4btn);
                EventBus.getDefault().post(new SuperGameControllerActivity.BtnNumChangeEvent());
            }
        });
    }
}
