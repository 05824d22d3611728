/*
 * Shows the inactive state of the PPT controls and a refresh button that checks the network
 * connection before acting. When the shared network helper reports a connected state, a tap sends
 * a hello through a new PowerPointCommand and reports the action; otherwise it opens the connect
 * prompt. The static showConnectFailed builds that prompt in any host fragment's child fragment
 * manager. It reuses one dialog per host under the tag "NotConnect".
 */
package com.baidu.imesceneinput.fragment.controler;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

/**
 * A simple {@link Fragment} subclass. Use the {@link PPTInactiveFragment#newInstance} factory
 * method to create an instance of this fragment.
 */
public class PPTInactiveFragment extends SIBaseFragment {
    /**
     * Keys under which newInstance stores its two values in the arguments bundle and onCreate
     * reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static final String TAG = "PPTInactiveFragment";
    /**
     * Filled only in onCreate from the arguments; stay null when the fragment has no arguments.
     */
    private String mParam1;
    private String mParam2;

    public PPTInactiveFragment() {
        // Required empty public constructor
    }

    /**
     * Passing values through setArguments rather than fields keeps them when the framework
     * recreates the fragment with the empty constructor.
     */
    public static PPTInactiveFragment newInstance(String param1, String param2) {
        PPTInactiveFragment fragment = new PPTInactiveFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_ppt_inactive, container, false);

        view.findViewById(R.id.ppt_btn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any state other than exactly NET_STATE_CONNECTED, such as a pending connection,
                // shows the prompt instead of sending.
                if(SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
                    showConnectFailed(PPTInactiveFragment.this);
                } else {
                    new PowerPointCommand().hello();
                    ReportHelper.reportPpt(1);
                }
            }
        });

        return view;
    }

    /** The connect prompt of the PPT pages, shown in the host fragment's child fragment manager. */
    static void showConnectFailed(final Fragment host) {
        // Looking up the tag first keeps repeated taps from stacking several prompts in the same
        // host.
        AlertDialogFragment dialog = (AlertDialogFragment) host.getChildFragmentManager().findFragmentByTag("NotConnect");

        if (dialog == null) {
            dialog = new AlertDialogFragment.Builder()
                    .setStyle(AlertDialogFragment.DIALOG_ALERT)
                    .setTitle("电脑未连接")
                    .setContent("请连接电脑后尝试该功能")
                    .setSureText("取消")
                    .setCancelText("连接电脑")
                    .setListener(new AlertDialogFragment.OnDialogClickListener() {
                                     @Override
                                     public void onSure() {
                                     }

                                     // The sure callback does nothing; this callback starts
                                     // ConnectActivity from the host's activity.
                                     @Override
                                     public void onCancel() {
                                         Intent intent = new Intent(host.getActivity(), ConnectActivity.class);
                                         host.getActivity().startActivity(intent);
                                     }
                                 }
                    ).build();
            // Allowing state loss lets the show commit even after the host's state has been saved.
            dialog.showAllowingStateLoss(host.getChildFragmentManager(), "NotConnect");
        } else {
            // A dialog found under the tag but no longer added is shown again; one already added
            // is left as it is.
            if (!dialog.isAdded()) {
                dialog.showAllowingStateLoss(host.getChildFragmentManager(), "NotConnect");
            }
        }
    }
}
