package com.baidu.imesceneinput.fragment.controler;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.activity.ConnectActivity;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.fragment.AlertDialogFragment;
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
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ppt_active, container, false);

        view.findViewById(R.id.ppt_btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start command is sent only while connected; otherwise the connect prompt
                // shows instead.
                if (SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
                    showConnectFailed();
                } else {
                    BDLog.i(TAG, "start ppt show");
                    new PowerPointCommand().start();
                    ReportHelper.reportPpt(2);
                }
            }
        });

        return view;
    }

    private void showConnectFailed() {
        // Looked up by tag so that repeated taps reuse one dialog.
        AlertDialogFragment dialog = (AlertDialogFragment) getChildFragmentManager().findFragmentByTag("NotConnect");

        if (dialog == null) {
            dialog = new AlertDialogFragment.Builder()
                    .setStyle(1)
                    .setTitle("电脑未连接")
                    .setContent("请连接电脑后尝试该功能")
                    .setSureText("取消")
                    .setCancelText("连接电脑")
                    .setListener(new AlertDialogFragment.OnDialogClickListener() {
                                     @Override
                                     public void onSure() {
                                     }

                                     @Override
                                     public void onCancel() {
                                         Intent intent = new Intent(getActivity(), ConnectActivity.class);
                                         getActivity().startActivity(intent);
                                     }
                                 }
                    ).build();
            dialog.showAllowingStateLoss(getChildFragmentManager(), "NotConnect");
        } else if (!dialog.isAdded()) {
            dialog.showAllowingStateLoss(getChildFragmentManager(), "NotConnect");
        }
    }
}
