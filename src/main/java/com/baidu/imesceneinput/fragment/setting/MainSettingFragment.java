/*
 * Forwards clicks on the settings entries to the host activity. The entry ids are listed once in
 * ENTRY_IDS, and each entry gets this fragment as its click listener. The listener is the context
 * from onAttach and is released in onDetach.
 */
package com.baidu.imesceneinput.fragment.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.fragment.SIBaseFragment;
import com.baidu.imesceneinput.utils.BDLog;

/**
 * The list of settings pages. A click on an entry is handed to the host activity, which opens the
 * page for that entry's id.
 */
public final class MainSettingFragment extends SIBaseFragment implements View.OnClickListener {

    public static final String TAG = "MainSettingFragment";

    /**
     * Implemented by the host activity.
     */
    public interface SettingFragmentClickListener {
        void onSettingFragmentClick(View v);
    }

    /**
     * Each id must exist in fragment_main_setting, because findViewById returns null for a missing
     * id and the loop in onCreateView would then throw. An id left out of this list gets no click
     * listener.
     */
    private static final int[] ENTRY_IDS = {
            R.id.btn_setting_handinput, R.id.btn_setting_speech, R.id.btn_setting_mouse,
            R.id.btn_setting_ppt, R.id.btn_setting_help, R.id.btn_setting_feedback,
            R.id.btn_setting_about, R.id.btn_setting_testnetwork
    };

    private SettingFragmentClickListener mListener;

    public static MainSettingFragment newInstance() {
        return new MainSettingFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingFragmentClickListener) {
            mListener = (SettingFragmentClickListener) context;
        } else {
            // Without the interface the page still shows, but its clicks are dropped.
            BDLog.e(TAG, "host does not implement SettingFragmentClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_main_setting, container, false);

        for (int id : ENTRY_IDS) {
            v.findViewById(id).setOnClickListener(this);
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // The view is passed so that the host chooses the page from its id.
            mListener.onSettingFragmentClick(v);
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }
}
