/*
 * Runs the screen where the phone either picks a computer to connect to or controls the computer
 * it is already connected to; which mode applies is fixed in onCreate from SINetWorkHelper's
 * state. In the unconnected mode it lists saved QR-code entries (mData, with names in the parallel
 * mComputerNameList), shows a two-page help pager when the list is empty, and starts UDP
 * broadcasting and sniffing. In the connected mode it shows a device panel whose buttons confirm
 * and send shutdown, reboot, log-off and sleep commands. Network callbacks and GlobalData
 * observers only post EventBus events, and the @Subscribe MAIN handlers do the UI work, mostly
 * showing or dismissing dialog fragments found again by tag. Results go back to the caller through
 * setResult with SCAN_RESULT or AUTO_RESULT before finishing.
 */
package com.baidu.imesceneinput.activity;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.application.SceneInputApp;
import com.baidu.imesceneinput.customerview.ToastHelper;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.QrCodeParser;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.fragment.AlertDialogFragment;
import com.baidu.imesceneinput.fragment.LoadingDialogFragment;
import com.baidu.imesceneinput.fragment.PreparingDialogFragment;
import com.baidu.imesceneinput.net.INetCallBack;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.UdpBroadCaster;
import com.baidu.imesceneinput.net.command.ControlDeviceCommand;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.NetStatus;
import com.baidu.imesceneinput.utils.VersionHelper;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements INetCallBack so SINetWorkHelper can report connection progress. It is registered in
 * onResume and removed in onPause, so callbacks reach it only while it is in the foreground.
 */
public final class ConnectActivity extends SIBaseActivity implements View.OnClickListener, INetCallBack {
    private RecyclerView mRecyclerView;
    private ImageView mRefreshImageView;
    private MyAdapter mIpAdapter;
    private LinearLayout mScanLinearLayout;
    private FrameLayout mSnifferLinearLayout;
    private TextView netName;
    private TextView deviceName;
    private RadioGroup mDots;
    private ViewPager mViewPager;
    private View mConnectedDeviceView;
    /**
     * Saved QR-code entries shown in the list, kept index-aligned with mComputerNameList. Adapter
     * position p maps to index p - 1 because position 0 is the header row.
     */
    private List<GlobalData.ActiveQrCode> mData;
    /**
     * Computer names parsed from each entry's QR code, one per mData entry at the same index. Its
     * size plus one is the adapter's item count.
     */
    private List<String> mComputerNameList;
    /**
     * QR code of the entry most recently tapped in the list, used to start a connection or passed
     * to VerifyActivity.
     */
    private String mUrl;
    /**
     * Chooses the screen mode: true shows the connected-device panel, false shows the list, pager
     * and sniffer. Set in onCreate, recomputed in onPause and checked again in onResume.
     */
    private boolean mBHasConnected;
    /**
     * URL returned by VerifyActivity. It is kept so the sniffer-type connection can start later
     * with it once handleInstallResultChange reports success.
     */
    private String subUrl;
    /**
     * Sends device control commands. It is created only when onCreate finds the connection already
     * up, which is the mode in which the device buttons are shown.
     */
    private ControlDeviceCommand mControlDevice;

    private static final String TAG = "ConnectActivity";

    /**
     * Decides the mode before any view work, because initView, initViewPager, initList and
     * updateView all branch on mBHasConnected. The adapter must exist before initList attaches it,
     * so it is created only in the unconnected branch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tint color is set before super.onCreate runs.
        setTintColor(R.color.colorConnectTopBackground);
        super.onCreate(savedInstanceState);


        // Registered first so events posted by callbacks started later in this method reach the
        // @Subscribe handlers. Unregistered in onDestroy.
        EventBus.getDefault().register(this);
        if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {
            BDLog.d(TAG, "HasConnected");
            mBHasConnected = true;
            mControlDevice = new ControlDeviceCommand();
        } else {
            mBHasConnected = false;
            if (mIpAdapter == null) {
                mIpAdapter = new MyAdapter();
            }
        }

        initView();
        setListeners();
        // Only the unconnected mode needs the help pager and the saved-device list. initList also
        // starts broadcasting and sniffing through initData.
        if (!mBHasConnected) {
            initViewPager();
            initList();
        }
        updateView();

        // Network changes from here on reach mNetStatusWatcher, which is removed again in
        // onDestroy.
        NetStatus.INSTANCE.addNetStatusWatcher(mNetStatusWatcher);
    }

    /**
     * Refreshes the header whenever connectivity flips. It restarts discovery only when the phone
     * has just come online over Wi-Fi and the screen is in list mode, since sniffing is useless
     * over mobile data or with a device already attached.
     */
    private NetStatus.OnNetStatusWatcher mNetStatusWatcher = new NetStatus.OnNetStatusWatcher() {
        @Override
        public void onConnectedChanged(boolean isConnected) {

            updateView();

            if (isConnected && !mBHasConnected && NetStatus.checkIsWifiConnected(SceneInputApp.getApplicationCtx())) {
                UdpBroadCaster.INSTANCE.run();
                onStartSniffer();
            }
        }
    };


    /**
     * Main-thread handler for the sniffer timeout and the install fallback timer.
     */
    private Handler mHandler = new Handler();
    /**
     * Ends the sniffing display, which restores the scan layout and makes the refresh icon
     * clickable again.
     */
    private Runnable mSniffer = new Runnable() {
        public void run() {
            onSnifferView(false);
        }
    };

    /**
     * Starts a sniff and shows the radar view for 5 seconds. Removing the pending runnable first
     * means a second call restarts the full 5-second window instead of ending early on the old
     * timer.
     */
    private void onStartSniffer() {
        BDLog.d(TAG, "Start Sniffer");
        UdpBroadCaster.INSTANCE.sniff();
        onSnifferView(true);

        if (mHandler != null) {
            mHandler.removeCallbacks(mSniffer);
            mHandler.postDelayed(mSniffer, 5000);
        }
    }

    /**
     * Toggles between the radar view and the scan layout. The refresh icon is not clickable while
     * sniffing, so a sniff cannot be restarted from the icon during the 5-second window.
     */
    public void onSnifferView(boolean sniffing) {
        if (sniffing) {
            mSnifferLinearLayout.setVisibility(View.VISIBLE);
            mScanLinearLayout.setVisibility(View.INVISIBLE);
            mRefreshImageView.setClickable(false);
        } else {
            mSnifferLinearLayout.setVisibility(View.INVISIBLE);
            mScanLinearLayout.setVisibility(View.VISIBLE);
            mRefreshImageView.setClickable(true);
        }
    }


    /**
     * Unregisters from EventBus and NetStatus before tearing down, so no event or network change
     * reaches the views during or after destruction.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        NetStatus.INSTANCE.removeNetStatusWatcher(mNetStatusWatcher);
        super.onDestroy();

        // Drops a pending mShowNetChange so the delayed adapter refresh from updateNameList does
        // not run after destroy.
        if (mNetHandler != null)
            mNetHandler.removeCallbacksAndMessages(null);

        // Clearing the adapter detaches the hint pages the pager adapter had added.
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
        }
    }

    /**
     * Inflates the layout and caches the views that updateView toggles. The refresh icon is looked
     * up later in setListeners.
     */
    private void initView() {

        setContentView(R.layout.activity_connect);

        netName = (TextView) findViewById(R.id.connect_netname);
        deviceName = (TextView) findViewById(R.id.connect_devicename);

        mScanLinearLayout = (LinearLayout) findViewById(R.id.scan_pc);
        mSnifferLinearLayout = (FrameLayout) findViewById(R.id.bc_sniff);
        mRecyclerView = (RecyclerView) findViewById(R.id.history_list);
        mViewPager = (ViewPager) findViewById(R.id.connect_help_viewpager);
        mDots = (RadioGroup) findViewById(R.id.connect_hint_radiogroup);
        mConnectedDeviceView = findViewById(R.id.connected_device);

        // The radar icon spins continuously only in the unconnected mode. In the connected mode
        // updateView hides it.
        if (!mBHasConnected) {
            View imageView = findViewById(R.id.iv_sniffer);
            imageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_radar_infinite));
        }
    }

    /**
     * Buttons for both modes are wired on every create, since both panels exist in the one layout
     * and updateView only changes their visibility.
     */
    private void setListeners() {
        mRefreshImageView = (ImageView) findViewById(R.id.connect_refresh);
        mRefreshImageView.setOnClickListener(this);

        findViewById(R.id.btn_scan_icon).setOnClickListener(this);
        findViewById(R.id.btn_scan).setOnClickListener(this);
        findViewById(R.id.connect_close).setOnClickListener(this);

        findViewById(R.id.disconnect_device).setOnClickListener(this);
        findViewById(R.id.device_close_system).setOnClickListener(this);
        findViewById(R.id.device_restart_system).setOnClickListener(this);
        findViewById(R.id.device_logoff_system).setOnClickListener(this);
        findViewById(R.id.device_sleep_system).setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_scan || id == R.id.btn_scan_icon) {
            ReportHelper.reportConnectPage(1);
            openScanActivity();
        } else if (id == R.id.connect_close) {
            finish();
        } else if (id == R.id.connect_refresh) {
            UdpBroadCaster.INSTANCE.run();
            onStartSniffer();
        } else if (id == R.id.disconnect_device) {
            ReportHelper.reportConnectedPage(4);
            SINetWorkHelper.INSTANCE.disc();
            finish();
        } else if (id == R.id.device_close_system) {
            if (VersionHelper.checkPCVersion("2.0.0.0")) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Looks up an existing dialog by tag first, so repeated taps do not stack several
                // shutdown confirmations.
                AlertDialogFragment oldFragment = (AlertDialogFragment) fragmentManager.findFragmentByTag("closesystem");
                if (oldFragment == null) {
                    oldFragment = new AlertDialogFragment.Builder().setStyle(1).setTitle("设备控制").setContent("您确定要关闭电脑吗？").setSureText("取消").setCancelText("关机").setListener(new AlertDialogFragment.OnDialogClickListener() {
                        @Override
                        public void onSure() {
                        }

                        // The command is sent before disc(), so it still goes over the live
                        // connection, and then the screen closes.
                        @Override
                        public void onCancel() {
                            ReportHelper.reportConnectedPage(0);
                            mControlDevice.shutdownDevice();
                            SINetWorkHelper.INSTANCE.disc();
                            finish();
                        }
                    }).build();
                    oldFragment.show(getSupportFragmentManager(), "closesystem");
                } else {
                    if (!oldFragment.isAdded()) {
                        oldFragment.show(getSupportFragmentManager(), "closesystem");
                    }
                }
            }
        } else if (id == R.id.device_restart_system) {
            // Same flow as shutdown, under the tag restartsystem, sending rebootDevice.
            if (VersionHelper.checkPCVersion("2.0.0.0")) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                AlertDialogFragment oldFragment = (AlertDialogFragment) fragmentManager.findFragmentByTag("restartsystem");
                if (oldFragment == null) {
                    oldFragment = new AlertDialogFragment.Builder().setStyle(1).setTitle("设备控制").setContent("您确定要重启电脑吗？").setSureText("取消").setCancelText("重启").setListener(new AlertDialogFragment.OnDialogClickListener() {
                        @Override
                        public void onSure() {
                        }

                        @Override
                        public void onCancel() {
                            ReportHelper.reportConnectedPage(1);
                            mControlDevice.rebootDevice();
                            SINetWorkHelper.INSTANCE.disc();
                            finish();
                        }
                    }).build();
                    oldFragment.show(getSupportFragmentManager(), "restartsystem");
                } else {
                    if (!oldFragment.isAdded()) {
                        oldFragment.show(getSupportFragmentManager(), "restartsystem");
                    }
                }
            }
        } else if (id == R.id.device_logoff_system) {
            // Same flow as shutdown, under the tag logoffsystem, sending logoutDevice.
            if (VersionHelper.checkPCVersion("2.0.0.0")) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                AlertDialogFragment oldFragment = (AlertDialogFragment) fragmentManager.findFragmentByTag("logoffsystem");
                if (oldFragment == null) {
                    oldFragment = new AlertDialogFragment.Builder().setStyle(1).setTitle("设备控制").setContent("您确定要注销电脑吗？").setSureText("取消").setCancelText("注销").setListener(new AlertDialogFragment.OnDialogClickListener() {
                        @Override
                        public void onSure() {
                        }

                        @Override
                        public void onCancel() {
                            ReportHelper.reportConnectedPage(2);
                            mControlDevice.logoutDevice();
                            SINetWorkHelper.INSTANCE.disc();
                            finish();
                        }
                    }).build();
                    oldFragment.show(getSupportFragmentManager(), "logoffsystem");
                } else {
                    if (!oldFragment.isAdded()) {
                        oldFragment.show(getSupportFragmentManager(), "logoffsystem");
                    }
                }
            }
        } else if (id == R.id.device_sleep_system) {
            // Same flow as shutdown, under the tag sleepsystem, sending sleepDevice.
            if (VersionHelper.checkPCVersion("2.0.0.0")) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                AlertDialogFragment oldFragment = (AlertDialogFragment) fragmentManager.findFragmentByTag("sleepsystem");
                if (oldFragment == null) {
                    oldFragment = new AlertDialogFragment.Builder().setStyle(1).setTitle("设备控制").setContent("您确定要让电脑进入睡眠状态吗？").setSureText("取消").setCancelText("睡眠").setListener(new AlertDialogFragment.OnDialogClickListener() {
                        @Override
                        public void onSure() {
                        }

                        @Override
                        public void onCancel() {
                            ReportHelper.reportConnectedPage(3);
                            mControlDevice.sleepDevice();
                            SINetWorkHelper.INSTANCE.disc();
                            finish();
                        }
                    }).build();
                    oldFragment.show(getSupportFragmentManager(), "sleepsystem");
                } else {
                    if (!oldFragment.isAdded()) {
                        oldFragment.show(getSupportFragmentManager(), "sleepsystem");
                    }
                }
            }
        }
    }

    /**
     * Launches ZXing's scanner with ScanActivity as the capture screen, restricted to QR codes and
     * without a beep. The result comes back through onActivityResult under ZXing's request code,
     * not 1.
     */
    public void openScanActivity() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.setBeepEnabled(false);
        integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
    }

    /**
     * Request code 1 is VerifyActivity, started from a list tap. Any other code, such as the
     * scanner's, is treated as a scan result and handed to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // VerifySuccess chooses the branch: "Install" connects at once, "unInstall" waits
                // for an install result, and any other value does nothing.
                String isInstall = data.getStringExtra("VerifySuccess");
                subUrl = data.getStringExtra("Url");

                // Starts the connection with the install-sniffer type and shows the preparing
                // dialog while it runs.
                if (isInstall.compareTo("Install") == 0) {
                    ReportHelper.reportSniffer(2);
                    showPreparing();
                    SINetWorkHelper.INSTANCE.startService(subUrl, this, CommonDefine.CONNECT_TYPE_INSTALL_SNIFFER);
                } else if (isInstall.compareTo("unInstall") == 0) {
                    showPreparing();
                    mHandler.postDelayed(mShowInstalling, 81000);
                }
            }
        } else {
            // A successful scan is passed to the caller as SCAN_RESULT with the scanner's intent,
            // and the screen closes.
            if (resultCode == RESULT_OK) {
                setResult(CommonDefine.SCAN_RESULT, data);
                finish();
            }
        }
    }

    /**
     * Shows either the network header with the list or help pager, or, in the connected mode, the
     * attached computer's name and the device panel. It is called from onCreate, on network
     * changes, on IP-list changes and when the last list entry is deleted.
     */
    private void updateView() {

        String netType;
        NetworkInfo ni;
        String name;

        if (!mBHasConnected) {
            // A null NetworkInfo counts as UNKNOWN, which takes the not-connected branch.
            ni = NetStatus.isNetworkConnected();
            if (ni != null) {
                netType = ni.getTypeName();
            } else {
                netType = "UNKNOWN";
            }

            if (netType.compareTo("UNKNOWN") == 0) {//unconnect

                // Offline: shows the help pager and the scan layout and hides the list, the
                // sniffer and the refresh icon, since discovery cannot run.
                netName.setText("未连接");
                mRecyclerView.setVisibility(View.INVISIBLE);
                mViewPager.setVisibility(View.VISIBLE);
                mDots.setVisibility(View.VISIBLE);
                mConnectedDeviceView.setVisibility(View.INVISIBLE);

                mScanLinearLayout.setVisibility(View.VISIBLE);
                mSnifferLinearLayout.setVisibility(View.INVISIBLE);
                mRefreshImageView.setVisibility(View.INVISIBLE);

            } else if (netType.compareTo("WIFI") == 0) {

                // getExtraInfo on Wi-Fi holds the SSID in quotes, which the substring strips: a
                // value of "Home" with its quotes becomes Home. A null or too-short value throws,
                // and the catch shows the generic WIFI label.
                try {
                    name = ni.getExtraInfo();
                    netName.setText(name.substring(1, name.length() - 1));
                } catch (Exception e) {
                    e.printStackTrace();
                    BDLog.i(TAG, "error in getExtraInfo");
                    netName.setText("WIFI");
                }

                mRefreshImageView.setVisibility(View.VISIBLE);
                // While mData is still null, only the name and refresh icon change. Otherwise an
                // empty list shows the help pager and a non-empty one shows the list.
                if (mData != null){
                    if (mData.isEmpty()) {
                        mRecyclerView.setVisibility(View.INVISIBLE);
                        mViewPager.setVisibility(View.VISIBLE);
                        mDots.setVisibility(View.VISIBLE);
                        mConnectedDeviceView.setVisibility(View.INVISIBLE);
                    } else {
                        // Scrolling follows the entry count: 6 entries stay fixed, 7 or more can
                        // scroll. onSetRVScrollEnabled installs a new layout manager each time.
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mViewPager.setVisibility(View.INVISIBLE);
                        mDots.setVisibility(View.INVISIBLE);
                        mConnectedDeviceView.setVisibility(View.INVISIBLE);
                        //7 is the threshold that needs scrolling
                        if (mData.size() < 7) {
                            onSetRVScrollEnabled(false);
                        } else {
                            onSetRVScrollEnabled(true);
                        }
                    }
                }

            } else {//3g or 4g or 2g
                // Maps the mobile subtype to a generation label. Subtypes not listed fall to
                // UNKNOWN and show the not-connected label; on mobile data the list and refresh
                // icon are hidden, since discovery needs Wi-Fi.
                switch (ni.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        netType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        netType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netType = "4G";
                        break;
                    default:
                        netType = "UNKNOWN";
                        break;
                }


                BDLog.i(TAG, netType);

                if (netType.compareTo("UNKNOWN") == 0)
                    name = "未连接";
                else
                    name = netType;
                netName.setText(name);

                mRecyclerView.setVisibility(View.INVISIBLE);
                mViewPager.setVisibility(View.VISIBLE);
                mDots.setVisibility(View.VISIBLE);
                mConnectedDeviceView.setVisibility(View.INVISIBLE);

                mScanLinearLayout.setVisibility(View.VISIBLE);
                mSnifferLinearLayout.setVisibility(View.INVISIBLE);
                mRefreshImageView.setVisibility(View.INVISIBLE);

            }

        } else {
            // Connected mode: hides the radar and refresh icon and shows the computer image with
            // the device panel.
            findViewById(R.id.image_bg_animation).setVisibility(View.INVISIBLE);
            findViewById(R.id.iv_sniffer).setVisibility(View.INVISIBLE);
            findViewById(R.id.image_connect_computer).setVisibility(View.VISIBLE);
            mRefreshImageView.setVisibility(View.INVISIBLE);
            String strdevicename;
            try {
                // The computer name comes from the pcname field of the last command parsed as a QR
                // code. A parse failure leaves the name blank instead of failing the view update.
                Map<String, String> connectInfoMap = QrCodeParser.parseQrCode(SINetWorkHelper.INSTANCE.getLastCommand());
                strdevicename = connectInfoMap.get("pcname");
            } catch (QrCodeParser.QrCodeParserException e) {
                e.printStackTrace();
                strdevicename = "";
            }

            deviceName.setText(strdevicename);
            deviceName.setVisibility(View.VISIBLE);
            netName.setVisibility(View.INVISIBLE);
            mRecyclerView.setVisibility(View.INVISIBLE);
            mViewPager.setVisibility(View.INVISIBLE);
            mDots.setVisibility(View.INVISIBLE);
            mConnectedDeviceView.setVisibility(View.VISIBLE);

            findViewById(R.id.connect_current_state).setVisibility(View.INVISIBLE);
            findViewById(R.id.connect_current_device).setVisibility(View.VISIBLE);
        }
    }

    /**
     * LinearLayoutManager has no scroll switch, so a new CustomLinearLayoutManager with the flag
     * is set in place of the old one.
     */
    private void onSetRVScrollEnabled(boolean enabled) {
        CustomLinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager(this);
        linearLayoutManager.setScrollEnabled(enabled);
        mRecyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Scrolling starts off, and updateView turns it on once 7 or more entries exist. initData then
     * fills the lists and notifies the adapter.
     */
    private void initList() {
        onSetRVScrollEnabled(false);
        mRecyclerView.setAdapter(mIpAdapter);
        initData();
    }

    /**
     * Handles the install result on the main thread. The pending 81-second fallback and the
     * preparing dialog are cleared first, so only one outcome is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleInstallResultChange(UpdateInstallResultEvent event) {
        BDLog.i(TAG, "on installresult change");
        if (mHandler != null) {
            mHandler.removeCallbacks(mShowInstalling);
        }
        dismissPreparing();

        // ec 0 continues the connection, ec 1 and 2 show the sniffer-failure dialog, ec 3 shows
        // the connect-failure dialog, and other values are ignored.
        switch (event.getEc()) {
            case 0: {
                BDLog.d(TAG, "sniffer module download scene succeed.");
                // Pauses 1500 ms before starting the connection. This runs on the main thread, as
                // the subscriber is declared MAIN.
                SystemClock.sleep(1500);
                ReportHelper.reportSnifferModule(2);
                ReportHelper.reportSnifferModule(3);
                SINetWorkHelper.INSTANCE.startService(subUrl, this, CommonDefine.CONNECT_TYPE_SNIFFER);
                // The flag makes handleConnectFailed show the scan prompt once instead of the
                // timeout toast, and it is reset there.
                CommonDefine.INSTALL_CONNECT_SUCCESS = 1;
                break;
            }
            case 1: {
                ReportHelper.reportSnifferResult(7);
                showConnectSnifferFailure();
                BDLog.d(TAG, "sniffer module download scene fail.");
                break;
            }
            case 2: {
                ReportHelper.reportSnifferResult(8);
                showConnectSnifferFailure();
                BDLog.d(TAG, "sniffer module install scene fail.");
                break;
            }
            case 3: {
                showConnectFailure();
                BDLog.d(TAG, "sniffer module is busy now.");
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Reuses the fragment found under the tag prepare so at most one preparing dialog is shown,
     * and passes 80000 to the new instance.
     */
    private void showPreparing() {
        PreparingDialogFragment oldFragment = (PreparingDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("prepare");
        if (oldFragment == null) {
            oldFragment = PreparingDialogFragment.newInstance(getResources().getString(R.string.str_preparing_1),
                    getResources().getString(R.string.str_preparing_2), 80000);
            oldFragment.show(getSupportFragmentManager(), "prepare");
        } else {
            if (!oldFragment.isAdded()) {
                oldFragment.show(getSupportFragmentManager(), "prepare");
            }
        }
    }

    /**
     * Uses dismissAllowingStateLoss so the dismiss does not throw when the state has already been
     * saved, for example when a result arrives while paused.
     */
    private void dismissPreparing() {
        PreparingDialogFragment oldFragment = (PreparingDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("prepare");
        if (oldFragment != null && oldFragment.isAdded()) {
            oldFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Fallback after 81000 ms with no install result: it closes the preparing dialog and shows the
     * sniffer-failure dialog. handleInstallResultChange removes it when a result arrives.
     */
    Runnable mShowInstalling = new Runnable() {
        @Override
        public void run() {
            dismissPreparing();
            showConnectSnifferFailure();
        }
    };

    /**
     * Shown by handleConnectFailed after a connection that followed a successful install. Nothing
     * is shown while paused. The cancel-labelled button opens the scanner; the sure-labelled one
     * only closes.
     */
    private void showConnectFailedAndScan() {
        if (isPause()) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        AlertDialogFragment oldFragment = (AlertDialogFragment) fragmentManager.findFragmentByTag("connectfailedandscan");

        if (oldFragment == null) {
            oldFragment = new AlertDialogFragment.Builder()
                    .setStyle(1)
                    .setTitle("立即体验袋鼠")
                    .setContent("设备准备完毕，请在电脑上运行袋鼠，用APP扫描二维码即可使用")
                    .setSureText("取消")
                    .setCancelText("扫码连接")
                    .setListener(new AlertDialogFragment.OnDialogClickListener() {
                        @Override
                        public void onSure() {

                        }

                        @Override
                        public void onCancel() {
                            openScanActivity();
                        }
                    }).build();

            oldFragment.show(getSupportFragmentManager(), "connectfailedandscan");
        } else {
            if (!oldFragment.isAdded()) {
                oldFragment.show(getSupportFragmentManager(), "connectfailedandscan");
            }
        }
    }

    /**
     * Binds the saved-device list: position 0 is a header inflated from list_header, and each
     * later position p shows mComputerNameList[p - 1] with mData[p - 1]. With 3 names there are 4
     * items, and position 2 shows index 1.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_NORMAL = 1;

        /**
         * The header row uses a different layout, so its holder's row views come out null and
         * onBindViewHolder skips them.
         */
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder viewHolder;
            if (viewType == TYPE_HEADER) {
                BDLog.i(TAG, "create header");
                viewHolder = new MyViewHolder(LayoutInflater.from(ConnectActivity.this).inflate(R.layout.list_header, parent, false));
            } else {
                BDLog.i(TAG, "create content");
                viewHolder = new MyViewHolder(LayoutInflater.from(ConnectActivity.this).inflate(R.layout.swipe_list_item, parent, false));
            }
            return viewHolder;
        }

        /**
         * Each view is guarded by a null check because header holders lack the row views, so
         * binding position 0 never reads index -1.
         */
        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            if (holder.tv != null) {
                holder.tv.setText(mComputerNameList.get(position - 1));
            }
            if (holder.iv != null) {
                // Entries of type 1 show the new-computer icon, which the click handler also
                // routes to verification.
                if (mData.get(position - 1).getType() == 1) {
                    holder.iv.setImageResource(R.mipmap.icon_computer_new);
                } else {
                    holder.iv.setImageResource(R.mipmap.icon_computer);
                }
            }

            if (holder.deleteButton != null) {
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index is read from the holder at click time, not from the bound
                        // position, so it stays right after earlier rows have been removed.
                        final int index = holder.getPosition() - 1;
                        BDLog.i(TAG, "ListItem Delete Clicked %d:", index);
                        // The entry is removed from GlobalData and from both parallel lists at the
                        // same index, keeping names and entries aligned.
                        GlobalData.INSTANCE.removeQrcode(mData.get(index).getQrCode());
                        mData.remove(index);
                        mComputerNameList.remove(index);

                        holder.swipe.smoothCloseMenu(250);
                        // Deleting the last entry calls updateView, which swaps to the help pager;
                        // otherwise only the removed row is animated out.
                        if (mData.size() == 0) {
                            updateView();
                        } else {
                            notifyItemRemoved(holder.getPosition());
                        }
                    }
                });
            }

            if (holder.container != null) {
                BDLog.i(TAG, "setListener");
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BDLog.i(TAG, "Clicked:%d", holder.getPosition());

                        // Taps on the header row are ignored.
                        if (holder.getPosition() == 0) {
                            return;
                        }

                        mUrl = mData.get(holder.getPosition() - 1).getQrCode();
                        BDLog.i(TAG, mUrl);
                        try {
                            Map<String, String> codeMap = QrCodeParser.parseQrCode(mUrl);
                            // A QR code without an ec field connects directly with the auto type.
                            String strEC = codeMap.get("ec");

                            if (strEC != null) {
                                // Type 1 entries generate a verification code and open
                                // VerifyActivity with Install "no", whatever the ec value; the
                                // result returns under request code 1.
                                if (mData.get(holder.getPosition() - 1).getType() == 1) {
                                    ReportHelper.reportSnifferModule(1);
                                    Intent intent = new Intent(ConnectActivity.this, VerifyActivity.class);
                                    intent.putExtra("Url", mUrl);
                                    intent.putExtra("Install", "no");
                                    UdpBroadCaster.INSTANCE.generateVerificationCode(mUrl);

                                    startActivityForResult(intent, 1);
                                } else {
                                    ReportHelper.reportSniffer(1);
                                    // ec is read as a bit set: bit 1 connects directly, otherwise
                                    // bit 4 asks for a verification code and opens VerifyActivity
                                    // with Install "yes", otherwise it connects directly. For
                                    // example, 5 has bit 1 set and connects, while 4 goes to
                                    // verification.
                                    int ec = Integer.valueOf(strEC);
                                    if ((ec & 1) != 0) {
                                        SINetWorkHelper.INSTANCE.startService(mUrl, ConnectActivity.this, CommonDefine.CONNECT_TYPE_AUTO);
                                    } else if ((ec & 4) != 0) {
                                        Intent intent = new Intent(ConnectActivity.this, VerifyActivity.class);
                                        intent.putExtra("Url", mUrl);
                                        intent.putExtra("Install", "yes");
                                        UdpBroadCaster.INSTANCE.requestVerificationCode(mUrl);

                                        startActivityForResult(intent, 1);
                                    } else {
                                        SINetWorkHelper.INSTANCE.startService(mUrl, ConnectActivity.this, CommonDefine.CONNECT_TYPE_AUTO);
                                    }
                                }
                            } else {
                                ReportHelper.reportConnectPage(2);
                                SINetWorkHelper.INSTANCE.startService(mUrl, ConnectActivity.this, CommonDefine.CONNECT_TYPE_AUTO);
                            }
                        } catch (QrCodeParser.QrCodeParserException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                BDLog.i(TAG, "Container null, position : %d", position);
            }

        }

        /**
         * Only position 0 is the header type, so the header appears exactly once, above all
         * entries.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return TYPE_HEADER;

            return TYPE_NORMAL;
        }

        /**
         * One extra item for the header, so an empty name list still yields one row.
         */
        @Override
        public int getItemCount() {
            return mComputerNameList.size() + 1;
        }


        /**
         * Holds the row views. In a header holder they are null because list_header lacks those
         * ids.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {

            ImageView iv;
            TextView tv;
            SwipeHorizontalMenuLayout swipe;
            View deleteButton;
            View container;


            public MyViewHolder(View view) {
                super(view);
                swipe = (SwipeHorizontalMenuLayout) view.findViewById(R.id.swipe);
                iv = (ImageView) view.findViewById(R.id.list_logo);
                tv = (TextView) view.findViewById(R.id.list_text);
                deleteButton = view.findViewById(R.id.delete);
                container = view.findViewById(R.id.list_container);
            }
        }
    }

    /**
     * Uses the same header and row layouts and item count as MyAdapter, but binds nothing to its
     * rows.
     */
    class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_NORMAL = 1;

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            DeviceViewHolder viewHolder;
            if (viewType == TYPE_HEADER) {
                BDLog.i(TAG, "create device header");
                viewHolder = new DeviceViewHolder(LayoutInflater.from(ConnectActivity.this).inflate(R.layout.list_header, parent, false));
            } else {
                BDLog.i(TAG, "create device content");
                viewHolder = new DeviceViewHolder(LayoutInflater.from(ConnectActivity.this).inflate(R.layout.swipe_list_item, parent, false));
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {

        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return TYPE_HEADER;

            return TYPE_NORMAL;
        }

        @Override
        public int getItemCount() {
            return mComputerNameList.size() + 1;
        }


        /**
         * Finds the row's list_logo, list_text, delete and list_container views and stores them
         * under device-action names.
         */
        class DeviceViewHolder extends RecyclerView.ViewHolder {

            SwipeHorizontalMenuLayout swipe;
            View shutupSystemButton;
            View restartSystemButton;
            View closeAccountButton;
            View sleepSystemButton;

            public DeviceViewHolder(View view) {
                super(view);
                swipe = (SwipeHorizontalMenuLayout) view.findViewById(R.id.swipe);
                shutupSystemButton = view.findViewById(R.id.list_logo);
                restartSystemButton = view.findViewById(R.id.list_text);
                closeAccountButton = view.findViewById(R.id.delete);
                sleepSystemButton = view.findViewById(R.id.list_container);
            }
        }
    }


    /**
     * This rebuilds the names from mData in the same order. An entry whose QR code fails to parse
     * is dropped from mData too, so each name stays beside its own entry.
     */
    private void updateNameList() {
        Map<String, String> connectInfoMap;
        String strdata;

        // The name list is replaced, not cleared, so the adapter reads the new list at once, while
        // the notify call comes through the throttled refresh below.
        mComputerNameList = new CopyOnWriteArrayList<>();

        for (int i = 0; i < mData.size(); i++) {
            strdata = mData.get(i).getQrCode();
            BDLog.i(TAG, strdata);
            try {
                connectInfoMap = QrCodeParser.parseQrCode(strdata);
                String strpcname = connectInfoMap.get("pcname");
                BDLog.i(TAG, strpcname);
                mComputerNameList.add(strpcname);
            } catch (QrCodeParser.QrCodeParserException e) {
                e.printStackTrace();
                // Removing at i and stepping i back makes the loop look at the entry that shifted
                // into slot i, so none is skipped.
                mData.remove(i--);
            }
        }

        // Throttles adapter refreshes: the first call posts mShowNetChange for 5 s later and
        // clears the flag, so calls inside that window only rebuild the list. The runnable sets
        // the flag again and notifies once.
        if (mTimerFlag) {
            mTimerFlag = false;
            mNetHandler.postDelayed(mShowNetChange, 5000);
        }
    }


    /**
     * Separate handler for the delayed list refresh; onDestroy clears it.
     */
    private final Handler mNetHandler = new Handler();
    private boolean mTimerFlag = true;
    /**
     * Runs 5 s after updateNameList first posts it, then allows the next refresh to be scheduled
     * and redraws the whole list.
     */
    private Runnable mShowNetChange = new Runnable() {
        @Override
        public void run() {
            mTimerFlag = true;
            BDLog.d(TAG, "RecyclerView refresh now!!!!");
            if (mIpAdapter != null)
                mIpAdapter.notifyDataSetChanged();
        }
    };


    /**
     * Builds the lists from GlobalData's sorted codes, keeping only entries whose QR code parses,
     * so both lists stay aligned. It then registers for IP and install updates and starts
     * discovery.
     */
    private void initData() {
        Map<String, String> connectInfoMap;
        String strdata;
        String strpcname;
        GlobalData.ActiveQrCode activeQr;


        mComputerNameList = new CopyOnWriteArrayList<>();
        mData = new CopyOnWriteArrayList<>();
        // The order of this list sets the order of the rows.
        LinkedList<GlobalData.ActiveQrCode> qrCodeList = GlobalData.INSTANCE.getSortedActiveCode();

        for (int i = 0; i < qrCodeList.size(); i++) {
            activeQr = qrCodeList.get(i);
            strdata = activeQr.getQrCode();
            BDLog.i(TAG, strdata);
            try {
                connectInfoMap = QrCodeParser.parseQrCode(strdata);
                strpcname = connectInfoMap.get("pcname");
                BDLog.i(TAG, strpcname);
                mComputerNameList.add(strpcname);
                // The entry is added only after its name parsed, so a failing code is left out of
                // both lists.
                mData.add(activeQr);
            } catch (QrCodeParser.QrCodeParserException e) {
                e.printStackTrace();
            }
        }
        mIpAdapter.notifyDataSetChanged();
        // Both observers are registered under the key ConnectActivity and turn GlobalData
        // callbacks into EventBus events.
        GlobalData.INSTANCE.addIpObserver("ConnectActivity", mIpObserver);

        GlobalData.INSTANCE.addInstallResultObserver("ConnectActivity", mInstallResultObserver);
        // Broadcasts, then sniffs with the 5-second radar display.
        UdpBroadCaster.INSTANCE.run();
        onStartSniffer();
    }

    /**
     * Passes the install result code on as an event for handleInstallResultChange.
     */
    private final GlobalData.InstallResultObserver mInstallResultObserver = new GlobalData.InstallResultObserver() {
        @Override
        public void onInstallResultChange(int ec) {
            EventBus.getDefault().post(new UpdateInstallResultEvent(ec));
        }
    };

    /**
     * Passes the new code list on as an event for handleIpChange.
     */
    private final GlobalData.IpObserver mIpObserver = new GlobalData.IpObserver() {
        @Override
        public void onIpChange(List<GlobalData.ActiveQrCode> codes) {
            BDLog.i(TAG, "post ip change event");
            EventBus.getDefault().post(new UpdateIpEvent(codes));
        }
    };

    /**
     * Replaces mData with a copy of the event's list, or clears it when the list is null, then
     * updates the header. Only in list mode are the names rebuilt, followed by the throttled
     * adapter refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleIpChange(UpdateIpEvent event) {
        BDLog.i(TAG, "on ip change!");

        if (event.getCodes() != null) {
            BDLog.i(TAG, "set data to new Event.getCodes");
            mData = new CopyOnWriteArrayList<>(event.getCodes());
        } else {
            // mData may still be null here when no list was ever built, as in the connected mode,
            // so it is created before clearing.
            if (mData == null)
                mData = new CopyOnWriteArrayList<>();
            mData.clear();
            BDLog.i(TAG, "clearData");
        }

        updateView();

        if (!mBHasConnected) {
            updateNameList();
        }
    }


    /**
     * Sets up the two-page help pager and the dot indicator, which are shown when there is no
     * network or no saved entry.
     */
    private void initViewPager() {

        final List<View> viewList;
        RadioButton rb;

        LayoutInflater li = getLayoutInflater();
        View hintPageA = li.inflate(R.layout.connect_hint_a, null);
        View hintPageB = li.inflate(R.layout.connect_hint_b, null);

        viewList = new ArrayList<>();
        viewList.add(hintPageA);
        viewList.add(hintPageB);

        // The adapter holds the two inflated pages and adds or removes them from the container as
        // the pager asks. Each page view is its own key.
        PagerAdapter pagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(viewList.get(position));
                return viewList.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(viewList.get(position));
            }
        };

        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The dots are in reverse order of the pages: page 0 checks child 1 and page 1
                // checks child 0. This holds only for exactly two pages.
                RadioButton button = (RadioButton) mDots.getChildAt(1 - position);
                mDots.check(button.getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The first page shows at start, so its dot, child 1, is checked.
        if (viewList.size() > 0) {
            rb = (RadioButton) mDots.getChildAt(1);
            mDots.check(rb.getId());
        }
    }

    /**
     * Shows the connecting dialog on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleConnecting(ConnectingEvent event) {
        BDLog.d(TAG, "handleConnecting");

        showLoading();
    }

    /**
     * Posts an event so the dialog is shown by a MAIN subscriber, whichever thread SINetWorkHelper
     * calls from. The other INetCallBack methods follow the same pattern.
     */
    @Override
    public void onConnecting() {
        BDLog.d(TAG, "connecting");

        EventBus.getDefault().post(new ConnectingEvent());
    }


    /**
     * Closes the screen on a disconnect, a remote disconnect or a quit, all of which post this
     * event, and drops the loading dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDisconnect(DisconnectEvent event) {
        BDLog.d(TAG, "handleDisconnect");

        finish();
        dismissLoading();
    }


    @Override
    public void onDisconnect() {
        BDLog.d(TAG, "onDisconnect");

        EventBus.getDefault().post(new DisconnectEvent());
    }

    /**
     * Remote messages are only logged on this screen.
     */
    @Override
    public void onRemoteMsg(JsonObject jsonObject) {
        BDLog.d(TAG, "onRemoteMsg Msg : %s", jsonObject.toString());
    }

    /**
     * Closes the loading dialog, then shows either the one-time scan prompt, when the last
     * connection followed a successful install, or a timeout toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleConnectFailed(ConnectFailedEvent event) {
        dismissLoading();
        if (CommonDefine.INSTALL_CONNECT_SUCCESS == 1) {
            CommonDefine.INSTALL_CONNECT_SUCCESS = 0;
            showConnectFailedAndScan();
        } else {
            ToastHelper.showToast(getApplicationContext(), "连接超时，请重新扫描", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onConnectFailed() {
        BDLog.i(TAG, "onConnectFailed");
        EventBus.getDefault().post(new ConnectFailedEvent());
    }

    /**
     * Empty: a lost connection is not handled on this screen.
     */
    @Override
    public void onConnectLost() {

    }

    /**
     * Closes both progress dialogs. In list mode the connection was started here, so the caller
     * gets AUTO_RESULT and the screen closes; in the connected mode the screen stays open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleConnectSuccess(ConnectSuccessEvent event) {
        BDLog.d(TAG, "handleConnectSuccess");
        dismissLoading();
        dismissPreparing();
        if (!mBHasConnected) {
            setResult(CommonDefine.AUTO_RESULT);
            finish();
        }
    }

    @Override
    public void onConnectSuccess() {
        BDLog.d(TAG, "onConnectSuccess");
        EventBus.getDefault().post(new ConnectSuccessEvent());
    }

    /**
     * Handled the same way as a local disconnect, by closing the screen.
     */
    @Override
    public void onRemoteDisconnect() {
        BDLog.d(TAG, "onRemoteDisconnect");
        EventBus.getDefault().post(new DisconnectEvent());
    }

    /**
     * Closes the progress dialogs. Only a message containing the phrase about the computer already
     * being connected to another phone opens the connect-failure dialog; any other error is only
     * reported.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleErrorMsg(ErrorMsgEvent event) {
        dismissLoading();
        dismissPreparing();
        if (event.msg.contains("您的电脑已与其他手机建立连接")) {
            ReportHelper.reportConnectResultNew(11);
            showConnectFailure();
        } else {
            ReportHelper.reportConnectResultNew(12);
        }
    }

    /**
     * Single-button dialog (style 2) under the tag connectfailure, skipped while paused. Its
     * button also closes a loading dialog that may still be open.
     */
    private void showConnectFailure() {
        if (isPause()) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        AlertDialogFragment oldFragment = (AlertDialogFragment) fragmentManager.findFragmentByTag("connectfailure");

        if (oldFragment == null) {
            oldFragment = new AlertDialogFragment.Builder()
                    .setStyle(2)
                    .setTitle("连接失败")
                    .setContent("该电脑已经与其他手机建立连接")
                    .setSureText("知道了")
                    .setListener(new AlertDialogFragment.OnDialogClickListener() {
                        @Override
                        public void onSure() {
                            dismissLoading();
                        }

                        @Override
                        public void onCancel() {

                        }
                    }).build();
            oldFragment.show(getSupportFragmentManager(), "connectfailure");
        } else {
            if (!oldFragment.isAdded()) {
                oldFragment.show(getSupportFragmentManager(), "connectfailure");
            }
        }
    }

    /**
     * Posts the error text so handleErrorMsg can check it on the main thread.
     */
    @Override
    public void onErrorMsg(String error) {
        EventBus.getDefault().post(new ErrorMsgEvent(error));
    }

    /**
     * Treated like a disconnect.
     */
    @Override
    public void onQuit() {
        EventBus.getDefault().post(new DisconnectEvent());
    }

    /**
     * Remembers whether a connection is up, so onResume can tell if it dropped while the screen
     * was in the background. Then it detaches this screen from SINetWorkHelper's callbacks.
     */
    @Override
    protected void onPause() {
        super.onPause();

        mBHasConnected = (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED);

        SINetWorkHelper.INSTANCE.onPause();
        SINetWorkHelper.INSTANCE.removeCallBackHandler(this);
    }

    /**
     * Registers for callbacks again and syncs the UI with the current state: an attempt still
     * connecting brings back the loading dialog. A connection that was up at pause but is gone now
     * closes the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        SINetWorkHelper.INSTANCE.onResume();
        SINetWorkHelper.INSTANCE.addCallBackHandler(this);

        CommonDefine.NetState nState = SINetWorkHelper.INSTANCE.getNetState();

        if (nState == CommonDefine.NetState.NET_STATE_CONNECTING) {
            showLoading();
        }

        if (mBHasConnected && nState != CommonDefine.NetState.NET_STATE_CONNECTED) {
            finish();
        }
    }

    /**
     * Shows the connecting dialog under the tag connect, passing 15000. It does nothing while
     * paused or once connected, so a late ConnectingEvent does not cover the connected panel.
     */
    private void showLoading() {
        if (isPause()) {
            return;
        }

        if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {
            BDLog.i(TAG, "had connected, so do show loading");
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            LoadingDialogFragment oldFragment = (LoadingDialogFragment) fragmentManager.findFragmentByTag("connect");
            if (oldFragment == null) {
                oldFragment = LoadingDialogFragment.newInstance(getResources().getString(R.string.str_connecting), 15000);
                oldFragment.show(getSupportFragmentManager(), "connect");
            } else {
                if (!oldFragment.isAdded())
                    oldFragment.show(getSupportFragmentManager(), "connect");
            }
        }
    }

    /**
     * Safe to call when no loading dialog exists: it dismisses only an added fragment, allowing
     * state loss.
     */
    private void dismissLoading() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingDialogFragment oldFragment = (LoadingDialogFragment) fragmentManager.findFragmentByTag("connect");
        if (oldFragment != null && oldFragment.isAdded()) {
            oldFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Single-button dialog under the tag connectsnifferfailure with no listener, used when the
     * install fails or the 81-second fallback fires. Nothing is shown while paused.
     */
    private void showConnectSnifferFailure() {
        if (isPause()) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        AlertDialogFragment oldFragment = (AlertDialogFragment) fragmentManager.findFragmentByTag("connectsnifferfailure");

        if (oldFragment == null) {
            oldFragment = new AlertDialogFragment.Builder()
                    .setStyle(2)
                    .setTitle("新设备连接失败")
                    .setContent("请在电脑上访问袋鼠官网（pc-helper.example），下载并安装 Windows 版后，重新扫码连接")
                    .setSureText("知道了")
                    .build();

            oldFragment.show(getSupportFragmentManager(), "connectsnifferfailure");
        } else {
            if (!oldFragment.isAdded()) {
                oldFragment.show(getSupportFragmentManager(), "connectsnifferfailure");
            }
        }
    }


    public class ConnectingEvent {
    }

    public class DisconnectEvent {
    }

    public class ConnectFailedEvent {
    }

    public class ConnectSuccessEvent {
    }

    /**
     * Carries the error text from onErrorMsg to handleErrorMsg.
     */
    public class ErrorMsgEvent {
        public final String msg;

        public ErrorMsgEvent(String msg) {
            this.msg = msg;
        }
    }

    /**
     * Carries the code list from the IP observer. A null list makes handleIpChange clear mData.
     */
    private static class UpdateIpEvent {
        private List<GlobalData.ActiveQrCode> codes;

        List<GlobalData.ActiveQrCode> getCodes() {
            return codes;
        }

        UpdateIpEvent(List<GlobalData.ActiveQrCode> codes) {
            BDLog.i(TAG, "ip event construct");
            this.codes = codes;
        }
    }

    /**
     * Carries the install result code; handleInstallResultChange acts on 0 to 3.
     */
    private static class UpdateInstallResultEvent {
        private int ec;

        int getEc() {
            return ec;
        }

        UpdateInstallResultEvent(int ec) {
            BDLog.i(TAG, "installresult event construct");
            this.ec = ec;
        }
    }

    //layout manager whose vertical scrolling can be switched off
    private class CustomLinearLayoutManager extends LinearLayoutManager {

        /**
         * When false, vertical scrolling is blocked even if the base manager would allow it.
         */
        private boolean isScrollEnabled = true;


        CustomLinearLayoutManager(Context context) {
            super(context);
        }

        void setScrollEnabled(boolean enabled) {
            this.isScrollEnabled = enabled;
        }

        /**
         * Both this flag and the base check must allow it, so turning the flag on never enables
         * scrolling the base class forbids.
         */
        @Override
        public boolean canScrollVertically() {
            return isScrollEnabled && super.canScrollVertically();
        }
    }
}
