/*
 * Holds one result code and turns it into a warning dialog. setResult stores the code;
 * handleResult then shows the dialog for a closed game, a lost network connection or a quit PC
 * client, and clears the code. Each dialog fragment is reused by tag, so repeated results do not
 * stack dialogs.
 */
package com.baidu.imesceneinput.game;

import android.support.v4.app.FragmentManager;

import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.fragment.AlertDialogFragment;

public class GameResultHandler {
    private FragmentManager mMgr = null;
    /**
     * Holds -1 when no result is pending; reset puts it back there.
     */
    private int mResultCode = -1;

    public GameResultHandler(FragmentManager mgr){
        mMgr = mgr;
    }

    public void setResult(int resultCode){
        mResultCode = resultCode;
    }

    /**
     * Returns true when the code matched one of the three dialogs and false otherwise; the code is
     * cleared either way, so a stored result is not shown twice.
     */
    public boolean handleResult() {

        boolean bHandle = true;
        if (mResultCode == CommonDefine.GAME_RESULT_CLOSED) {
            showGameClosedDlg();

        } else if (mResultCode == CommonDefine.GAME_RESULT_DISCONNECT) {
            showGameDisconnectDlg();

        } else if (mResultCode == CommonDefine.CLIENT_QUIT) {
            showClientQuitDlg();

        } else {
            bHandle = false;
        }
        reset();
        return bHandle;
    }

    private void reset(){
        mResultCode = -1;
    }

    /**
     * Reuses the fragment found by tag, reshowing it only when it is not already added.
     */
    private void showGameClosedDlg() {
        AlertDialogFragment aFragment = (AlertDialogFragment)
                mMgr.findFragmentByTag("gameclosed");
        if (aFragment == null) {
            aFragment = new AlertDialogFragment.Builder()
                    .setStyle(AlertDialogFragment.DIALOG_WARNING)
                    .setContent("PC端游戏已退出")
                    .setSureText("知道了")
                    .build();
            aFragment.show(mMgr, "gameclosed");
        } else if (!aFragment.isAdded()){
            aFragment.show(mMgr, "gameclosed");
        }
    }

    private void showClientQuitDlg() {
        AlertDialogFragment aFragment = (AlertDialogFragment)
                mMgr.findFragmentByTag("clientquit");
        if (aFragment == null) {
            aFragment = new AlertDialogFragment.Builder()
                    .setStyle(AlertDialogFragment.DIALOG_WARNING)
                    .setTitle("已断开连接")
                    .setContent("您的电脑上已关闭袋鼠输入客户端")
                    .setSureText("知道了")
                    .build();
            aFragment.show(mMgr, "clientquit");
        } else if (!aFragment.isAdded()){
            aFragment.show(mMgr, "clientquit");
        }
    }

    private void showGameDisconnectDlg() {
        AlertDialogFragment aFragment = (AlertDialogFragment)
                mMgr.findFragmentByTag("gamedisconnect");
        if (aFragment == null) {
            aFragment = new AlertDialogFragment.Builder()
                    .setStyle(AlertDialogFragment.DIALOG_WARNING)
                    .setTitle("连接中断")
                    .setContent("当前网络发生变化，请检查网络设置后重试")
                    .setSureText("知道了")
                    .build();
            aFragment.show(mMgr, "gamedisconnect");
        } else if (!aFragment.isAdded()){
            aFragment.show(mMgr, "gamedisconnect");
        }
    }
}
