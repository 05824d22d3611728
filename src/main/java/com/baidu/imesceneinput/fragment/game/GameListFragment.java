/*
 * Shows a one-column list of games read from the bundled gamelist.json asset, ordered by when each
 * game was last used. Tapping a row opens that game's details screen, its start button launches
 * the game, and the header icon opens the game controller screen. Last-use times are read from the
 * "gamelastusedtime" preferences; a game with no stored time falls back to its order value. On
 * resume the list is rebuilt when the NOTIFYCHANGE flag in that same file is set, and the flag is
 * then cleared. Which screen was being opened is saved with the instance state and reopened when
 * the view is recreated.
 */
package com.baidu.imesceneinput.fragment.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.activity.GameInfoActivity;
import com.baidu.imesceneinput.activity.SuperGameControllerActivity;
import com.baidu.imesceneinput.application.SceneInputApp;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.Pojo;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.fragment.PluginBaseFragment;
import com.baidu.imesceneinput.game.GameLoadAdapter;
import com.baidu.imesceneinput.net.image.ImageLoader;
import com.baidu.imesceneinput.utils.FileUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameListFragment extends PluginBaseFragment {
    public static final String TAG = "GameListFragment";
    /**
     * Name of the SharedPreferences file. It holds each game's last-use time keyed by game name,
     * plus the NOTIFYCHANGE flag.
     */
    public static final String GAMELASTUSETIME = "gamelastusedtime";
    /**
     * Key of a boolean in the GAMELASTUSETIME file. When it is true, onResume recomputes the order
     * and then resets it to false.
     */
    public static final String NOTIFYCHANGE = "notifychange";
    private RecyclerView mRecyclerView;
    private List<Pojo.GameInfo> mGameInfoList;
    private GameLoadAdapter mGameLoadAdapter = null;
    private SharedPreferences mGameOrderSP = null;

    private Pojo.GameInfo mCurrentGameInfo;
    /**
     * Time in milliseconds of the last accepted start-button press. It is shared by all rows, so
     * presses under 500 ms apart are dropped even across different games.
     */
    private long mLastItemClickTime;

    /**
     * Position of the game whose details screen was opened, or -1 when none. It is written to the
     * saved state and cleared on resume.
     */
    private int mStateGameSelIndex = -1;
    private static final String GAMEINDEXTAG = "GameIndex";
    /**
     * True once the controller screen has been launched from the header icon. It is saved with the
     * instance state and cleared on resume.
     */
    private boolean mStateStartGameCtrl = false;
    private static final String STARTGAMECTRLTAG = "StartGameCtrlTag";

    public GameListFragment() {
        super(false, false);
        // The adapter is created here rather than in onCreateView, so onResume and onPause can use
        // it on every pass.
        mGameLoadAdapter = new GameLoadAdapter();
    }

    public static GameListFragment newInstance() {
        GameListFragment fragment = new GameListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // This has to run before initRecycler, because loading the list calls bindDataToView,
        // which reads this preferences file.
        mGameOrderSP = getActivity().getSharedPreferences(GAMELASTUSETIME,Context.MODE_PRIVATE);
        View view = inflater.inflate(R.layout.fragment_game_list, container, false);
        initView(view);
        initRecycler();
        // This runs after the list is loaded, because restoring a details launch indexes into
        // mGameInfoList.
        handleSaveState(savedInstanceState);
        return view;
    }

    /**
     * Reopens the screen that was being launched when the state was saved, with the controller
     * taking precedence over a details index. For example, a saved state of false with index 2
     * reopens details for the third game in the sorted list. A null bundle, or index -1, does
     * nothing.
     */
    private void handleSaveState(Bundle savedInstanceState){
        if(savedInstanceState != null){
            mStateStartGameCtrl = savedInstanceState.getBoolean(STARTGAMECTRLTAG);
            mStateGameSelIndex = savedInstanceState.getInt(GAMEINDEXTAG);
            Log.i(TAG,"handleSaveState，index="+mStateGameSelIndex + "bool=" + mStateStartGameCtrl);
            if (mStateStartGameCtrl){
                SuperGameControllerActivity.startActivity(getActivity());
            } else {
                if (mStateGameSelIndex > -1){
                    // The index is a position in the sorted list, so it names the same game only
                    // if the order has not changed since it was saved.
                    mCurrentGameInfo = mGameInfoList.get(mStateGameSelIndex);
                    GameInfoActivity.startActivity(getActivity(),mCurrentGameInfo);
                }
            }
        }
    }

    private ImageView mGameHandlerImage;

    private void initView(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.game_list);
        mGameHandlerImage = (ImageView) view.findViewById(R.id.icon_gamehandler);
        mGameHandlerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportHelper.reportGamePageClick(1);
                // The flag is set before launching. If the fragment is saved while the controller
                // is showing, recreation opens it again.
                mStateStartGameCtrl = true;
                SuperGameControllerActivity.startActivity(getActivity());
            }
        });
    }

    private void initRecycler() {
        mRecyclerView.setLayoutManager(new GridLayoutManager(SceneInputApp
                .getApplicationCtx(), 1));
        loadGameList();
    }

    private void loadGameList() {
        String json = FileUtil.readAssetFile("gamelist.json", SceneInputApp.getApplicationCtx
                ());

        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic type ArrayList<Pojo.GameInfo>, so
        // Gson builds GameInfo objects instead of generic maps.
        Type type = new TypeToken<ArrayList<Pojo.GameInfo>>() {
        }.getType();

        mGameInfoList = gson.fromJson(json, type);
        bindDataToView();

    }

    /**
     * Gives each game a last-use time from preferences, sorts with GameOrderComparator, and
     * installs a new adapter over the same list. It is called on first load and again from
     * onResume when NOTIFYCHANGE is set.
     */
    private void bindDataToView() {
        //根据最后使用时间重新计算列表
        for (Pojo.GameInfo gi : mGameInfoList) {
            long lLastUseTime = mGameOrderSP.getLong(gi.getName(), 0);
            // A stored 0, the default for a missing key, means no recorded use. For example, a
            // never-launched game with order 3 gets a last-use time of 3.
            if (lLastUseTime == 0) {
                lLastUseTime = gi.getOrder();
            }
            gi.setLastUseTime(lLastUseTime);
        }
        Collections.sort(mGameInfoList, new Pojo.GameOrderComparator());
        GameListAdapter adapter = new GameListAdapter(mGameInfoList);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Holds the same list object as mGameInfoList, so the sorting in bindDataToView decides row
     * order.
     */
    private class GameListAdapter extends RecyclerView.Adapter<GameListAdapter.GameViewHolder> {

        private final List<Pojo.GameInfo> dataList;

        private GameListAdapter(List<Pojo.GameInfo> dataList) {
            this.dataList = dataList;
        }

        @Override
        public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GameViewHolder(LayoutInflater.from(parent.getContext()).inflate(R
                    .layout.list_game_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final GameViewHolder holder, int position) {
            // The listener reads getAdapterPosition at click time, not the bound position, so it
            // picks the row's current item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportHelper.reportGamePageClick(2);
                    // The position is recorded so that handleSaveState can reopen this details
                    // screen after recreation.
                    mStateGameSelIndex = holder.getAdapterPosition();
                    mCurrentGameInfo = dataList.get(mStateGameSelIndex);
                    GameInfoActivity.startActivity(getActivity(),mCurrentGameInfo);
                }
            });

            holder.tvGameName.setText(dataList.get(position).getName());
            holder.tvGameDesc.setText(dataList.get(position).getDescription());
            ImageLoader.load(getContext(), dataList.get(position).getImagePath(), holder.ivPic);
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        /**
         * Handles only the start button. The whole-row click is set in onBindViewHolder.
         */
        class GameViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            TextView tvGameName;
            TextView tvGameDesc;
            ImageView ivPic;
            Button btnStart;

            GameViewHolder(View itemView) {
                super(itemView);
                tvGameName = (TextView) itemView.findViewById(R.id.tv_game_name);
                tvGameDesc = (TextView) itemView.findViewById(R.id.tv_game_description);
                ivPic = (ImageView) itemView.findViewById(R.id.iv_pic);
                btnStart = (Button)itemView.findViewById(R.id.btn_startgame);
                btnStart.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (v == btnStart) {
                    long now = System.currentTimeMillis();
                    // Example: presses at 1000 and 1300 ms give a 300 ms gap, so the second is
                    // dropped; a press at 1600 ms is accepted. Only accepted presses update
                    // mLastItemClickTime.
                    if (now - mLastItemClickTime < 500) {
                        return;
                    }
                    mLastItemClickTime = now;
                    mCurrentGameInfo = dataList.get(getAdapterPosition());
                    // The start is reported only when startGame returns true.
                    if (mGameLoadAdapter.startGame(getActivity(),getChildFragmentManager(),
                            mCurrentGameInfo)) {
                        ReportHelper.reportGamePageClick(0);
                    }
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public int getPid() {
        return CommonDefine.PID_GAMECONTROL;
    }

    @Override
    public void onPluginMsg(JsonObject jsonObject) {

    }

    //游戏界面返回后通常会执行到该回调
    @Override
    public void onResume() {
        super.onResume();
        mGameLoadAdapter.onResume();
        // Coming back to this screen means the launched screen has closed, so neither mark should
        // be replayed on a later recreation.
        mStateStartGameCtrl = false;
        mStateGameSelIndex = -1;
        boolean bNotifyChange = mGameOrderSP.getBoolean(NOTIFYCHANGE, false);
        if (bNotifyChange){
            bindDataToView();
            // This notifies the adapter that bindDataToView has just installed.
            mRecyclerView.getAdapter().notifyDataSetChanged();
            // The flag is cleared, so later resumes skip the re-sort until something sets it
            // again.
            SharedPreferences.Editor edit = mGameOrderSP.edit();
            edit.putBoolean(NOTIFYCHANGE,false);
            edit.apply();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These two values are read back by handleSaveState when the view is recreated.
        outState.putBoolean(STARTGAMECTRLTAG,mStateStartGameCtrl);
        outState.putInt(GAMEINDEXTAG,mStateGameSelIndex);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the onResume call on the same adapter.
        mGameLoadAdapter.onPause();
    }
}
