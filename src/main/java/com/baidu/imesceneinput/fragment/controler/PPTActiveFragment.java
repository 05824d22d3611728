/*
 * Shows the start page for a presentation that is open but not playing. Its only action is the
 * start button, which either shows the connect prompt or sends PowerPointCommand.start and reports
 * the use. Apart from the two factory strings, it keeps no state of its own.
 */
package com.baidu.imesceneinput.fragment.controler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.fragment.SIBaseFragment;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.PowerPointCommand;
import com.baidu.imesceneinput.utils.BDLog;

/**
 * PPT state 1: a presentation is open on the PC but not showing. The start button asks the PC to
 * begin the show; the PC then reports state 3 and ControlFragment switches to the playing page.
 */
public class PPTActiveFragment extends SIBaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static final String TAG = "PPTActiveFragment";
    private String mParam1;
    private String mParam2;

    public PPTActiveFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments go in a Bundle because the framework recreates fragments through the empty
     * constructor and restores only their arguments.
     */
    public static PPTActiveFragment newInstance(String param1, String param2) {
        PPTActiveFragment fragment = new PPTActiveFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment was created without newInstance; the strings then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_ppt_active, container, false);

        view.findViewById(R.id.ppt_btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start command is sent only while connected; otherwise the connect prompt
                // shows instead.
                if (SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
                    PPTInactiveFragment.showConnectFailed(PPTActiveFragment.this);
                } else {
                    BDLog.i(TAG, "start ppt show");
                    new PowerPointCommand().start();
                    // Reported only after the command has been sent.
                    ReportHelper.reportPpt(2);
                }
            }
        });

        return view;
    }
}
