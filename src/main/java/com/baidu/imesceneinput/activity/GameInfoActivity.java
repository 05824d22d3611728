/*
 * Shows one game's picture, description and controls, and lets the user start that game. The game
 * info travels as a serializable intent extra keyed by its class name, so startActivity and
 * onCreate must use the same key. The start button hands the game to the load adapter. A result
 * code arriving through onActivityResult is kept in the result handler and acted on in onResume.
 * The toolbar's back icon and its title text both pop the fragment back stack, or close the screen
 * when the stack is empty.
 */
package com.baidu.imesceneinput.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.Pojo;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.game.GameLoadAdapter;
import com.baidu.imesceneinput.game.GameResultHandler;
import com.baidu.imesceneinput.net.image.ImageLoader;

public class GameInfoActivity extends SIBaseActivity {
    /**
     * Launches games and follows this activity's resume and pause.
     */
    private GameLoadAdapter mGameLoadAdapter = null;
    /**
     * Holds a game's result code from onActivityResult until onResume processes it.
     */
    private GameResultHandler mGameHandler = null;
    private Pojo.GameInfo mGameInfo;

    /**
     * @param activity 启动这个Activity
     * @param gameInfo  显示游戏信息
     */
    public static void startActivity(Activity activity,Pojo.GameInfo gameInfo){
        Intent intent = new Intent(activity.getApplicationContext(),GameInfoActivity.class);
        intent.putExtra(Pojo.GameInfo.class.getName(),gameInfo);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gameinfo);
        mGameHandler = new GameResultHandler(getSupportFragmentManager());
        mGameLoadAdapter = new GameLoadAdapter();

        // The key is the fully qualified class name, the same one startActivity uses.
        mGameInfo = (Pojo.GameInfo) getIntent().getSerializableExtra(Pojo.GameInfo.class.getName());

        Button btnStart = (Button)findViewById(R.id.btn_start_game);
        ImageView gameImage = (ImageView)findViewById(R.id.gamepic);
        TextView txtDescContent = (TextView)findViewById(R.id.desc_context);
        TextView txtOperateContent = (TextView)findViewById(R.id.operatetype_context);
        ImageLoader.load(this,mGameInfo.getBigImagePath(),gameImage);
        txtDescContent.setText(mGameInfo.getDescDetail());
        txtOperateContent.setText(mGameInfo.getOperation());

        initToolbar();
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail-page event is reported only when startGame returns true, not on every
                // tap.
                if(mGameLoadAdapter.startGame(GameInfoActivity.this,getSupportFragmentManager(),mGameInfo)){
                    ReportHelper.reportGameDetailPageEnter();
                }

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code used when the game is launched
        if(requestCode == CommonDefine.GAME_REQUEST){
            // Results with other request codes are ignored. Android delivers results before
            // onResume, so the stored code is already set when handleResult runs.
            mGameHandler.setResult(resultCode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGameHandler.handleResult();
        // The adapter resumes after the pending result has been handled.
        mGameLoadAdapter.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
        mGameLoadAdapter.onPause();
    }

    private void initToolbar() {
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        final TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.str_return));
        final TextView toolBarTextView = (TextView) findViewById(R.id.text_center);
        toolBarTextView.setText(mGameInfo.getName());
        // The built-in title is cleared because the centred text view shows the game name instead.
        toolbar.setTitle("");

        // A zero inset puts the title flush against the navigation icon.
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        // 设置一个显示返回的icon
        toolbar.setNavigationIcon(R.mipmap.icon_left);
        toolbar.setBackgroundResource(R.color.colorTitle);
        toolbar.setTitleTextColor( getResources().getColor(R.color.colorWhite));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An open fragment, such as one added while loading a game, is closed first. The
                // activity finishes only when none remain.
                if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                }else{
                    finish();
                }
            }
        });

        // The "return" label behaves exactly like the navigation icon, so tapping either one has
        // the same effect.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                }else{
                    finish();
                }
            }
        });

    }

}
