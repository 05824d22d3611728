/*
 * Forwards clicks on three tutorial entries to the host activity. The listener is taken from the
 * context in onAttach and dropped in onDetach, so clicks reach only an activity the fragment is
 * attached to.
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
 * The list of tutorials. A click on an entry is handed to the host activity, which shows the
 * tutorial for that entry's id.
 */
public final class HelpFragment extends SIBaseFragment implements View.OnClickListener {

    public static final String TAG = "HelpFragment";

    /**
     * Implemented by the host activity.
     */
    public interface HelpFragmentClickListener {
        void onHelpFragmentClick(View v);
    }

    private HelpFragmentClickListener mListener;

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HelpFragmentClickListener) {
            mListener = (HelpFragmentClickListener) context;
        } else {
            // A host without the interface still shows the list, but its clicks go nowhere because
            // mListener stays null.
            BDLog.e(TAG, "host does not implement HelpFragmentClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_help, container, false);

        v.findViewById(R.id.gensture_explan).setOnClickListener(this);
        v.findViewById(R.id.ppt_explan).setOnClickListener(this);
        v.findViewById(R.id.first_launch_explan).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // The clicked view itself is passed, so the host tells the entries apart by its id.
            mListener.onHelpFragmentClick(v);
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that the fragment holds no reference to the activity after detach.
        mListener = null;
        super.onDetach();
    }
}
