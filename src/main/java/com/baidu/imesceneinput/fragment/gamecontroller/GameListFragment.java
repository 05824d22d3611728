/*
 * Shows a two-column grid of games read from a bundled JSON asset and, when one is tapped, asks
 * the connected PC to start it, opening the game screen once the PC reports that it has loaded. A
 * tap stores the chosen game in mCurrentGameInfo and schedules a task that queries engine state
 * every 500 ms. Replies arrive through onPluginMsg, which compares the reported gid with the
 * chosen one, sends a run command while they differ, and posts GameLoadCompleteEvent when the PC
 * reports completion. The loading dialog's 30-second timeout posts GameLoadFailEvent instead. Both
 * events reach this fragment on the main thread only while it is registered with EventBus, and
 * both cancel the polling task. The complete path starts GameActivity, and the fail path shows an
 * alert.
 */
package com.baidu.imesceneinput.fragment.gamecontroller;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.activity.GameActivity;
import com.baidu.imesceneinput.application.SceneInputApp;
import com.baidu.imesceneinput.customerview.FlashRelativeLayout;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.Pojo;
import com.baidu.imesceneinput.fragment.AlertDialogFragment;
import com.baidu.imesceneinput.fragment.LoadingDialogFragment;
import com.baidu.imesceneinput.fragment.PluginBaseFragment;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.GameControllerCommand;
import com.baidu.imesceneinput.net.image.ImageLoader;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.FileUtil;
import com.baidu.imesceneinput.utils.LocalDisplay;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * [游戏列表]
 */

public class GameListFragment extends PluginBaseFragment {

    public static final String TAG = "GameListFragment";

    /**
     * Serializes onPluginMsg, so concurrent messages update mKernelState and send commands one at
     * a time.
     */
    private final Object mPluginMsgLock = new Object();

    /**
     * Last "kernel" value taken from a state message. Only the value 1 leads to any action.
     */
    private int mKernelState;

    /**
     * Game chosen by the latest accepted tap, or null before the first one. It is set on the main
     * thread, read in onPluginMsg, and handed to GameActivity when loading completes.
     */
    private Pojo.GameInfo mCurrentGameInfo;

    // Views
    private View mBanner;
    /**
     * Flashed in place of launching a game while the banner is visible.
     */
    private FlashRelativeLayout mFlashLayout;
    private RecyclerView mRecyclerView;

    // 访问PC端的gid超时用，仅在该界面启动和关闭
    private Timer mStateCheckTimer = new Timer();
    /**
     * Current polling task. Non-null means a launch is in progress, and both event handlers test
     * this before acting.
     */
    private StateCheckTimerTask mStateCheckTimerTask = null;

    /**
     * Time in ms of the last tap that was accepted. The click handler measures the 500 ms debounce
     * from it.
     */
    private long mLastItemClickTime;

    public static GameListFragment newInstance() {
        GameListFragment fragment = new GameListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public GameListFragment() {
        super(false, true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_list, container, false);
        // The views must be looked up first because initRecycler dereferences mRecyclerView.
        initView(view);
        initRecycler();

        return view;
    }

    private void initView(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.game_list);
        mBanner = view.findViewById(R.id.game_banner);
        mFlashLayout = (FlashRelativeLayout) view.findViewById(R.id.game_flash_frame);
    }

    private void initRecycler() {

        // Two columns. The even/odd padding below and the wrapper's span lookup both rely on this
        // count.
        mRecyclerView.setLayoutManager(
                new GridLayoutManager(SceneInputApp.getApplicationCtx(), 2)
        );

        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Even positions form the left column and get right padding, and odd positions
                // form the right column and get left padding. For example, positions 0 and 1 share
                // a row with 8.5 + 8.5 = 17 dp between them. Every item gets 18 dp on top, and the
                // last two positions also get 18 dp below.
                int position = parent.getChildLayoutPosition(view);
                if (position % 2 == 0) {
                    outRect.right = LocalDisplay.dp2px(8.5f);
                } else {
                    outRect.left = LocalDisplay.dp2px(8.5f);
                }

                // 上下间距
                outRect.top = LocalDisplay.dp2px(18f);
                // The adapter here is the wrapper, so its count includes the footer.
                if (parent.getAdapter() != null && (position == parent.getAdapter().getItemCount() - 1 || position == parent.getAdapter().getItemCount() - 2)) {
                    outRect.bottom = LocalDisplay.dp2px(18f);
                }
            }
        });

        // load game list
        loadGameList();
    }

    private void loadGameList() {
        // If the asset cannot be read, dataList stays empty and the grid shows only the footer.
        String jsonStr = FileUtil.readAssetFile("gamelist.json", SceneInputApp.getApplicationCtx());

        // data
        List<Pojo.GameInfo> dataList = new ArrayList<>();
        if(jsonStr != null) {
            Gson gson = new Gson();
            Type collectionType = new TypeToken<ArrayList<Pojo.GameInfo>>() {
            }.getType();
            // Gson parses the JSON array into GameInfo objects. Malformed JSON throws here, out of
            // onCreateView.
            dataList = gson.fromJson(jsonStr, collectionType);
        }
        // adapter
        GameListAdapter adapter = new GameListAdapter(dataList);
        // The game adapter is wrapped so a full-width footer can follow the games without shifting
        // their dataList indexes.
        HeaderAndFooterWrapper<Pojo.GameInfo> headerAndFooterWrapper = new HeaderAndFooterWrapper<>(
                adapter);
        // 增加脚布局
        headerAndFooterWrapper.addFootView(getLayoutInflater(null).inflate(R.layout.game_list_footer,
                null));

        mRecyclerView.setAdapter(headerAndFooterWrapper);
    }

    /**
     * The banner is visible only while the network helper reports a connected state and the
     * session type is MQTT. Any other combination hides it, and the click handler checks this
     * visibility before launching.
     */
    private void detectBanner() {
        if(mBanner != null) {
            if (
                    SINetWorkHelper.getInstance().getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED
                            && SINetWorkHelper.getInstance().getSessionType() == CommonDefine.SESSION_MQTT) {
                mBanner.setVisibility(View.VISIBLE);
            } else {
                mBanner.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        BDLog.i(TAG, "onHiddenChanged");

        // The EventBus subscription follows visibility, so the load events are handled only while
        // the list is showing. Each show also refreshes the banner.
        if (!hidden) {
            EventBus.getDefault().register(this);
            detectBanner();
        } else {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public int getPid() {
        return CommonDefine.PID_GAMECONTROL;
    }

    /**
     * Runs under mPluginMsgLock so overlapping messages update mKernelState one at a time. Before
     * any game is clicked, mCurrentGameInfo is null; the resulting exception is caught below and
     * the message is dropped. When the kernel is up with another gid, a run command for the
     * clicked game is sent, and a later poll is expected to report it complete.
     */
    @Override
    public void onPluginMsg(JsonObject messageObject) {
        synchronized (mPluginMsgLock) {
            try {
                BDLog.i(TAG, "I am %s", this.toString());
                BDLog.i(TAG, "onPluginMsg:%s", messageObject.toString());
                int curGid = mCurrentGameInfo.getId();
                BDLog.i(TAG, "CurrentGameId is %d", curGid);

                // Messages without a "state" object are ignored.
                if (messageObject.get("state") != null) {
                    JsonObject jsonObject = messageObject.get("state").getAsJsonObject();
                    mKernelState = jsonObject.get("kernel").getAsInt();
                    if (mKernelState == 1) {
                        // A matching gid whose "complete" is not 1 does nothing, and the next poll
                        // checks again.
                        if (curGid == jsonObject.get("gid").getAsInt()) {
                            int isCoplete = jsonObject.get("complete").getAsInt();
                            if (isCoplete == 1) {
                                BDLog.i(TAG, "Game load complete!");
                                EventBus.getDefault().post(new GameLoadCompleteEvent());
                            }
                        } else {
                            BDLog.i(TAG, "Game not active, run it!");
                            // This is sent again on every reply that still reports a different
                            // gid.
                            new GameControllerCommand(curGid).runGame();
                        }
                    }
                }
            } catch (Exception e) {
                // A missing "kernel", "gid" or "complete" field also ends up here, and that
                // message is logged and skipped.
                e.printStackTrace();
            }

        }

    }

    /**
     * Binds each game's name and picture and turns taps into launch attempts. Inner positions
     * match dataList indexes one to one.
     */
    private class GameListAdapter extends
            RecyclerView.Adapter<GameListAdapter.GameViewHolder> {

        private final List<Pojo.GameInfo> dataList;

        private GameListAdapter(List<Pojo.GameInfo> dataList) {
            this.dataList = dataList;
        }

        @Override
        public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GameViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_game_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final GameViewHolder holder, int position) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long curTime = System.currentTimeMillis();
                    // Taps closer than 500 ms to the last accepted one are dropped. For example,
                    // after a tap at 1000 ms, a tap at 1200 is ignored and one at 1500 is
                    // accepted.
                    if (curTime - mLastItemClickTime < 500L) {
                        return;
                    } else {
                        mLastItemClickTime = curTime;
                    }

                    BDLog.i(TAG, "onClick");
                    // Checks run in order: a visible banner blocks the launch, then the connection
                    // is checked, then the PC version. A tap while disconnected does nothing.
                    if (mBanner.getVisibility() == View.VISIBLE) {
                        // 横幅显示时闪烁提示
                        mFlashLayout.flash();
                    } else if (SINetWorkHelper.getInstance().getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {
                        // 1.2版本中，不支持拉起游戏
                        String pcVer = GlobalData.getInstance().getPcVersion();
                        // A missing PC version is treated the same as the old version prefix and
                        // shows the low-version alert.
                        if (pcVer == null || pcVer.startsWith("1.2.")) {
                            showLowVersion();
                        } else {
                            // The dialog is shown before polling starts, so its 30-second timeout
                            // covers the whole launch.
                            showLoading();
                            // getAdapterPosition gives the wrapper's position. It equals the
                            // dataList index only because no header view is added.
                            mCurrentGameInfo = dataList.get(holder.getAdapterPosition());
                            // A repeated tap cancels the old task and creates a new one, because a
                            // TimerTask cannot be scheduled twice. This keeps a single poller
                            // running.
                            if (mStateCheckTimerTask == null) {
                                mStateCheckTimerTask = new StateCheckTimerTask();
                            } else {
                                mStateCheckTimerTask.cancel();
                                mStateCheckTimerTask = new StateCheckTimerTask();
                            }

                            // The first query goes out immediately, then one every 500 ms on the
                            // Timer's thread, until an event handler cancels the task.
                            mStateCheckTimer.schedule(mStateCheckTimerTask, 0, 500L);
                        }
                    }
                }
            });
            holder.tvGameName.setText(dataList.get(position).getName());

            // The picture is loaded from the game's image path into the holder's ImageView.
            ImageLoader.load(getContext(), dataList.get(position).getImagePath(), holder.ivPic);
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        class GameViewHolder extends RecyclerView.ViewHolder {

            TextView tvGameName;
            ImageView ivPic;

            GameViewHolder(View itemView) {
                super(itemView);

                tvGameName = (TextView) itemView.findViewById(R.id.tv_game_name);
                ivPic = (ImageView) itemView.findViewById(R.id.iv_pic);

            }
        }

    }

    /**
     * Adapter that places header views before the inner adapter's items and footer views after
     * them. For example, with 0 headers, 6 games and 1 footer, positions 0–5 go to the inner
     * adapter and position 6 is the footer.
     */
    public class HeaderAndFooterWrapper<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The n-th header added gets view type 100000 + n, and the n-th footer gets 200000 + n.
         * Inner view types must stay outside these values or they would be taken for a header or
         * footer.
         */
        private static final int BASE_ITEM_TYPE_HEADER = 100000;
        private static final int BASE_ITEM_TYPE_FOOTER = 200000;

        /**
         * These arrays are keyed by view type. Keys are added in increasing order, so keyAt(i) is
         * the type of the i-th view added.
         */
        private SparseArrayCompat<View> mHeaderViews = new SparseArrayCompat<>();
        private SparseArrayCompat<View> mFootViews = new SparseArrayCompat<>();

        private RecyclerView.Adapter mInnerAdapter;

        public HeaderAndFooterWrapper(RecyclerView.Adapter adapter) {
            mInnerAdapter = adapter;
        }

        private boolean isHeaderViewPos(int position) {
            return position < getHeadersCount();
        }

        private boolean isFooterViewPos(int position) {
            // Anything at or past headers plus inner items is a footer. With 0 headers and 6
            // games, that is position 6 and above.
            return position >= getHeadersCount() + getRealItemCount();
        }

        public void addHeaderView(View view) {
            mHeaderViews.put(mHeaderViews.size() + BASE_ITEM_TYPE_HEADER, view);
        }

        public void addFootView(View view) {
            mFootViews.put(mFootViews.size() + BASE_ITEM_TYPE_FOOTER, view);
        }

        public int getHeadersCount() {
            return mHeaderViews.size();
        }

        public int getFootersCount() {
            return mFootViews.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Header and footer types get their own holder, and every other type is created by the
            // inner adapter.
            if (mHeaderViews.get(viewType) != null) {
                GameHeaderAndFooterViewHolder holder = new GameHeaderAndFooterViewHolder(LayoutInflater.from(
                        parent.getContext())
                        .inflate(R.layout.game_list_footer, parent, false));
                return holder;

            } else if (mFootViews.get(viewType) != null) {
                GameHeaderAndFooterViewHolder holder = new GameHeaderAndFooterViewHolder(LayoutInflater.from(
                        parent.getContext())
                        .inflate(R.layout.game_list_footer, parent, false));
                return holder;
            }
            return mInnerAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public int getItemViewType(int position) {
            if (isHeaderViewPos(position)) {
                return mHeaderViews.keyAt(position);
            } else if (isFooterViewPos(position)) {
                // Subtracting the headers and inner items gives the footer index. For example,
                // position 6 with 0 headers and 6 games is footer 0, type 200000.
                return mFootViews.keyAt(position - getHeadersCount() - getRealItemCount());
            }
            // Inner positions are shifted back by the header count before the inner adapter is
            // asked.
            return mInnerAdapter.getItemViewType(position - getHeadersCount());
        }

        private int getRealItemCount() {
            return mInnerAdapter.getItemCount();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header and footer holders are never bound.
            if (isHeaderViewPos(position)) {
                return;
            } else if (isFooterViewPos(position)) {
                return;
            }
            mInnerAdapter.onBindViewHolder(holder, position - getHeadersCount());
        }

        @Override
        public int getItemCount() {
            return getHeadersCount() + getFootersCount() + getRealItemCount();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            mInnerAdapter.onAttachedToRecyclerView(recyclerView);
            // The layout manager is read at attach time, so it must be set before setAdapter, as
            // initRecycler does.
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            if (manager instanceof GridLayoutManager) {
                final GridLayoutManager gridLayoutManager = (GridLayoutManager) manager;
                final GridLayoutManager.SpanSizeLookup spanSizeLookup = gridLayoutManager.getSpanSizeLookup();
                // Header and footer rows take every column, which is 2 in this grid. Other
                // positions keep the previous lookup's size, or 1 if there was no lookup.
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        int viewType = getItemViewType(position);
                        if (mHeaderViews.get(viewType) != null) {
                            return gridLayoutManager.getSpanCount();
                        } else if (mFootViews.get(viewType) != null) {
                            return gridLayoutManager.getSpanCount();
                        } else if (spanSizeLookup != null) {
                            return spanSizeLookup.getSpanSize(position);
                        }
                        return 1;
                    }
                });
                gridLayoutManager.setSpanCount(gridLayoutManager.getSpanCount());
            }

        }

        class GameHeaderAndFooterViewHolder extends RecyclerView.ViewHolder {

            TextView tvText;

            GameHeaderAndFooterViewHolder(View itemView) {
                super(itemView);

                tvText = (TextView) itemView.findViewById(R.id.tv_game_name);

            }
        }

    }

    /**
     * 网络状态变化
     */
    @Override
    public void onNetstateChange(boolean isConnected) {
        // A connection change can add or remove the banner, which controls whether taps launch a
        // game.
        detectBanner();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The network state may have changed while the fragment was paused.
        detectBanner();
    }

    /**
     * The dialog is found by its tag and shown only if it is not already added, so repeated taps
     * do not stack dialogs. Only a newly created dialog gets the timeout listener that posts
     * GameLoadFailEvent.
     */
    private void showLoading() {
        LoadingDialogFragment frag = (LoadingDialogFragment) getChildFragmentManager().findFragmentByTag("gameloading");
        if (frag == null) {
            frag = LoadingDialogFragment.newInstance("PC端游戏加载中", 30000L);
            frag.setOnTimeOutListener(new LoadingDialogFragment.OnTimeOutListener() {
                @Override
                public void onTimeOut() {
                    EventBus.getDefault().post(new GameLoadFailEvent());
                }
            });
            frag.show(getChildFragmentManager(), "gameloading");
        } else {
            if (!frag.isAdded()) {
                frag.show(getChildFragmentManager(), "gameloading");
            }
        }
    }

    /**
     * The dialog is dismissed with state loss allowed, so the event handlers can close it even
     * after state is saved. A missing or detached dialog is left alone.
     */
    private void dismissLoading() {
        LoadingDialogFragment frag = (LoadingDialogFragment) getChildFragmentManager().findFragmentByTag("gameloading");
        if (frag != null) {
            if (frag.isAdded()) {
                frag.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Uses the same tag lookup as the loading dialog, so a single failure alert shows at a time.
     */
    private void showLoadFailed() {
        AlertDialogFragment fragment = (AlertDialogFragment) getChildFragmentManager().findFragmentByTag("loadfailed");
        if (fragment == null) {
            fragment = AlertDialogFragment.newInstance(AlertDialogFragment.DIALOG_WARNING);
            fragment.setParams(
                    "",
                    "PC端游戏加载失败，请重新进入游戏",
                    "确认",
                    ""
            );
            fragment.show(getChildFragmentManager(), "loadfailed");
        } else {
            if (!fragment.isAdded()) {
                fragment.show(getChildFragmentManager(), "loadfailed");
            }
        }
    }

    /**
     * Shown instead of a launch when the PC version is too old or unknown. It uses the same tag
     * lookup to avoid duplicates.
     */
    private void showLowVersion() {
        AlertDialogFragment fragment = (AlertDialogFragment) getChildFragmentManager().findFragmentByTag("lowversion");
        if (fragment == null) {
            fragment = AlertDialogFragment.newInstance(AlertDialogFragment.DIALOG_WARNING);
            fragment.setParams(
                    "示例助手电脑端版本过低",
                    "请前往\"download.example\"下载示例助手电脑端",
                    "确定",
                    ""
            );
            fragment.show(getChildFragmentManager(), "lowversion");
        } else {
            if (!fragment.isAdded()) {
                fragment.show(getChildFragmentManager(), "lowversion");
            }
        }
    }

    /**
     * Runs on the Timer's background thread and holds no game. onPluginMsg matches each reply
     * against mCurrentGameInfo.
     */
    static class StateCheckTimerTask extends TimerTask {
        @Override
        public void run() {

            BDLog.i(TAG, "TimerTask");
            new GameControllerCommand(0).queryEngineState();
        }
    }

    /**
     * Posted from the thread that delivers onPluginMsg and handled on the main thread.
     */
    static class GameLoadCompleteEvent {
    }


    /**
     * Posted by the loading dialog's timeout.
     */
    static class GameLoadFailEvent {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the timer's thread, so no poll outlives the list.
        mStateCheckTimer.cancel();
    }

    /**
     * Acts only while a polling task exists, so a repeated "complete" reply after the first is
     * ignored. Clearing the task first ensures that GameActivity is started once per launch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleGameLoadCompleteEvent(GameLoadCompleteEvent event) {
        if(mStateCheckTimerTask != null) {
            mStateCheckTimerTask.cancel();
            mStateCheckTimerTask = null;

            dismissLoading();

            GameActivity.startActivityForResult(getActivity(), mCurrentGameInfo);
        }
    }

    /**
     * Cancels polling if it is still running. The dialog is always dismissed and the failure alert
     * shown, even when no task exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleGameLoadFailEvent(GameLoadFailEvent event) {
        if(mStateCheckTimerTask != null) {
            mStateCheckTimerTask.cancel();
            mStateCheckTimerTask = null;
        }

        dismissLoading();
        showLoadFailed();
    }
}
