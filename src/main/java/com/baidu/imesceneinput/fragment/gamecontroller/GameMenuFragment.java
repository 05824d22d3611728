/*
 * Dialog of in-game settings for one game, whose gid comes from its arguments. The PC sound, key
 * sound, key vibration and direction-control choices are loaded from GlobalData and written back
 * whenever they change. Sound and direction changes, and the quit button, are also posted on
 * EventBus as GameActivity event types, and some actions send a report code. The direction-style
 * row is hidden for a fixed set of gids.
 */
package com.baidu.imesceneinput.fragment.gamecontroller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.activity.GameActivity;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.net.command.GameControllerCommand;
import com.baidu.imesceneinput.utils.LocalDisplay;

import org.greenrobot.eventbus.EventBus;

/**
 * Create this dialog through newInstance, because onCreateView reads "gid" from the arguments.
 */
public class GameMenuFragment extends DialogFragment {


    /**
     * Game id taken from the arguments. It decides whether the direction-style row is shown.
     */
    private int mGid;

    private ImageView mIvClose;

    private TextView mTvGameQuit;

    private CheckBox mCbSound, mCbKeyVibration, mCbKeyVoice;

    private RadioGroup mRgGameHandle;

    private RadioButton mRbRocker,mRbCrossButton;

    private LinearLayout mLlGameHandleStyle;

    private GameControllerCommand mGameControllerCommand;

    public static GameMenuFragment newInstance(int gid) {
        Bundle args = new Bundle();
        GameMenuFragment fragment = new GameMenuFragment();
        args.putInt("gid",gid);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read before initView, which tests mGid when deciding whether to hide the direction-style
        // row.
        mGid = getArguments().getInt("gid");
        mGameControllerCommand = new GameControllerCommand(mGid);
        View view = inflater.inflate(R.layout.fragment_game_menu, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除标题栏
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog's window exists only once the dialog starts, so the width is set here to 340
        // dp and the current height is kept.
        final Window window = getDialog().getWindow();
        window.setLayout(LocalDisplay.dp2px(340), window.getAttributes().height);
    }

    private void initView(View view) {
        mIvClose = (ImageView) view.findViewById(R.id.iv_close);
        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameMenuFragment.this.dismiss();
            }
        });


        mCbSound = (CheckBox) view.findViewById(R.id.cb_sound);
        // The saved value is applied before the listener is attached, so restoring it does not
        // store, post, report or show a toast.
        mCbSound.setChecked( GlobalData.getInstance().getGamePCSound());
        mCbSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The choice is stored first, then posted, reported, and confirmed with a toast.
                GlobalData.getInstance().setGamePCSound(isChecked);
                EventBus.getDefault().post(new GameActivity.SoundEvent(isChecked));
                ReportHelper.reportGameClick(3);
                if(isChecked){
                    Toast.makeText(compoundButton.getContext(),"开启" +
                            "声音",Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(compoundButton.getContext(),"静音",Toast.LENGTH_SHORT).show();
                }
            }
        });

        mTvGameQuit = (TextView) view.findViewById(R.id.btn_game_quit);
        mTvGameQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ReportHelper.reportGameClick(4);
                // The close event is posted before this dialog is dismissed.
                EventBus.getDefault().post(new GameActivity.GameCloseEvent());
                GameMenuFragment.this.dismiss();
            }
        });

        mCbKeyVoice = (CheckBox) view.findViewById(R.id.cb_key_voice);
        mCbKeyVoice.setChecked(GlobalData.getInstance().getGameKeySound());
        mCbKeyVoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only the stored flag changes. Nothing is posted or reported.
                GlobalData.getInstance().setGameKeySound(isChecked);
            }
        });

        mCbKeyVibration = (CheckBox) view.findViewById(R.id.cb_key_vibration);
        mCbKeyVibration.setChecked(GlobalData.getInstance().getGameKeyViberate());
        mCbKeyVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                GlobalData.getInstance().setGameKeyViberate(isChecked);
            }
        });

        mRbRocker = (RadioButton) view.findViewById(R.id.rb_rocker);
        mRbCrossButton = (RadioButton)view.findViewById(R.id.rb_cross_button);
        // The saved choice is checked before the group's listener is attached below, so the
        // restore is not reported.
        if(GlobalData.getInstance().isUseRocker()){
            mRbRocker.setChecked(true);
        }else{
            mRbCrossButton.setChecked(true);
        }

        mRgGameHandle = (RadioGroup) view.findViewById(R.id.rg_game_handle);
        mRgGameHandle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // One of two report codes is sent depending on the checked button, then the choice
                // is stored and a change event is posted.
                ReportHelper.reportGameClick(checkedId==R.id.rb_rocker?
                        6:7);
                GlobalData.getInstance().setUseRocker(checkedId==R.id.rb_rocker);
                EventBus.getDefault().post(new GameActivity.DirectionViewChangeEvent());
            }
        });

        mLlGameHandleStyle = (LinearLayout) view.findViewById(R.id.ll_game_handle_style);
        // For these gids the direction-style row is hidden, so the control style cannot be changed
        // from this dialog.
        if(mGid  == 2 || mGid == 3  || mGid == 13 || mGid == 14){
            mLlGameHandleStyle.setVisibility(View.GONE);
        }
    }
}
