/*
 * Keeps app-wide settings in memory and writes them through to the private SharedPreferences file
 * SETTING_INFO, and also keeps up to five saved QR code strings plus a live map of active codes
 * keyed by their id. init must run before any setter or QR method, since those use the stored
 * Context, and the listener list and active map are created there. Most setters write only when
 * the value changes, then tell OnGlobalDataChangeListener observers the preference key. updateIp
 * and updateSniffer feed the active map, and each change sends a snapshot sorted by type to every
 * IpObserver. Every observer is held through a WeakReference, so one that has been collected is
 * skipped without error.
 */
package com.baidu.imesceneinput.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.imesceneinput.utils.BDLog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public enum  GlobalData {
    /**
     * The single constant makes the enum a process-wide singleton. The JVM creates it once, the
     * first time the enum is used.
     */
    INSTANCE;

    /** Old form of INSTANCE, kept for the callers that still use it. */
    public static GlobalData getInstance() {
        return INSTANCE;
    }

    public  static  final  String TAG = "GlobalData";


    //rooinput具有安装功能的手机，返回值
    public  static  final int ROOINPUT_INSTALL = 0x00000002;
    public  static  final int ROOINPUT_SHOWVCCODE = 0x00000004;

    //保存的互联状态 lastConnected
    public  static  final  int LASTCONNECTED = 0x00000001;

    public  static  final String SETTING_INFO = "setting_info";
    /**
     * Kept in memory only and never persisted, so it returns to PID_DEFAULT in each new process.
     */
    private int mCurrentFragmentPid = CommonDefine.PID_DEFAULT;

    public Long getLastUpdatePromptTime() {
        return mLastUpdatePromptTime;
    }
    /**
     * Writes and saves even when the value is unchanged, and tells no observers. The argument must
     * not be null, because putLong takes a primitive long and unboxing null throws
     * NullPointerException.
     */
    public void setLastUpdatePromptTime(Long lastPromptTime) {
        this.mLastUpdatePromptTime = lastPromptTime;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(LAST_UPDATE_PROMPT_TIME, lastPromptTime);
        editor.apply();
    }

    /**
     * A boxed Long that stays null until init loads it, with 0 as the default when nothing is
     * stored.
     */
    private Long mLastUpdatePromptTime;


    //全局手机辅助版本
    private String mPcVersion = null;
    /**
     * Unlike the other settings, the PC version is held in memory only: it is null until
     * setPcVersion runs and is lost when the process ends.
     */
    public String getPcVersion() {
        return mPcVersion;
    }
    public void setPcVersion(String ver) {
        this.mPcVersion = ver;
    }

    private int mLaunchTimes;
    public  int getLaunchTimes() {
        return mLaunchTimes;
    }
    /**
     * Unlike most setters here, this one saves and notifies on every call, even when the count is
     * unchanged.
     */
    public void setLaunchTimes(int times) {
        mLaunchTimes = times;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(LAUNCH_TIMES, times);
        editor.apply();
        notifyAll(LAUNCH_TIMES);
    }

    //获取当前界面PID
    public int getCurrentFragmentPid() {
        return mCurrentFragmentPid;
    }
    //设置当前界面PID
    public void setCurrentFragmentPid(int pid) {
        this.mCurrentFragmentPid = pid;
    }

    private Context mContext;
    private ConcurrentHashMap<String, ActiveQrCode> mAliveQrcodes;
    /**
     * Must be called once before any other instance method, because the setters and QR methods use
     * mContext. Calling it again replaces mObserves and mAliveQrcodes, which drops every
     * registered data listener and active code. The IP, verify and install observer maps are
     * field-initialised, so a second call keeps them. When a key has no stored value, the code
     * default applies, for example text size 10, speech mode 2 and recognition speed 800.
     */
    public void init(Context context) {
        // The collections are built before anything reads them, because addObserver and notifyAll
        // would throw NullPointerException on a null list.
        mObserves = new LinkedList<WeakReference<OnGlobalDataChangeListener>>();
        mAliveQrcodes = new ConcurrentHashMap<String, ActiveQrCode>();
        mContext = context;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);

        mHandInputColorIndex = sharedPreferences.getInt(HI_COLOR_INDEX, 0);
        mHandInputTextSize = sharedPreferences.getInt(HI_TEXT_SIZE, 10);
        mCandidateFontSize = sharedPreferences.getInt(HI_CANDIDATE_FONT_SIZE, 1);
        mLanguage = sharedPreferences.getInt(LANGUAGE, 0);
        mSpeechMode = sharedPreferences.getInt(SPEECH_MODE, 2);
        mRecognitionSpeed = sharedPreferences.getInt(HI_RECOGNITION_SPEED, 800);
        mIsMouseClickPromote = sharedPreferences.getBoolean(OPEN_MOUSE_CLICK_PROMOTE, true);
        mIsShowMouseBtn = sharedPreferences.getBoolean(SHOW_MOUSE_BTN, true);
        mLaunchTimes = sharedPreferences.getInt(LAUNCH_TIMES, 0);
        mShowGuidMask = sharedPreferences.getInt(GUIDE_MASK, 0);
        mNewUserGuideMask = sharedPreferences.getInt(NEW_USER_GUIDE_MASK, 0);

        mGameKeySound = sharedPreferences.getBoolean(GAME_KEY_SOUND, true);
        mGameKeyViberate = sharedPreferences.getBoolean(GAME_KEY_VIBERATE, true);
        mGamePCSound = sharedPreferences.getBoolean(GAME_PC_SOUND, true);
        mUseRocker = sharedPreferences.getBoolean(USE_ROCKER, true);
        mSuperGameRocker = sharedPreferences.getBoolean(SUPERGAME_ROCKER, true);
        mShouldAddPunctuation = sharedPreferences.getBoolean(ADD_PUNCTUATION, true);
        mLastUpdatePromptTime = sharedPreferences.getLong(LAST_UPDATE_PROMPT_TIME, 0);

        mFirstInGameSetPage = sharedPreferences.getBoolean(FIRSTINGAMESETPAGE, true);
        mFourBtn = sharedPreferences.getBoolean(FOUR_BTN, false);

        mPPTChangePage = sharedPreferences.getInt(PPT_CHANGE_PAGE, 1);
    }
    //**************************************监听数据变化*******************************
    private LinkedList<WeakReference<OnGlobalDataChangeListener>> mObserves;
    /**
     * Duplicates are found by identity against each live referent, so adding the same listener
     * twice keeps a single entry. References that have been cleared stay in the list until
     * removeObserver removes them.
     */
    public void addObserver(OnGlobalDataChangeListener o) {
        WeakReference<OnGlobalDataChangeListener> observer = new WeakReference<OnGlobalDataChangeListener>(o);
        for (WeakReference<OnGlobalDataChangeListener> listenerWeakReference : mObserves) {
            if (listenerWeakReference.get() == o) {
                BDLog.i(TAG, "this observer had been added");
                return;
            }
        }
        mObserves.add(observer);
    }
    /**
     * Removes every entry whose referent is o. Passing null matches every reference that has been
     * cleared, which removes dead entries.
     */
    public void removeObserver(OnGlobalDataChangeListener o) {
        Iterator<WeakReference<OnGlobalDataChangeListener>> iterator = mObserves.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == o) {
                iterator.remove();
            }
        }
    }
    /**
     * Calls listeners one at a time on the caller's thread, in the order they were added. A
     * listener must not call addObserver or removeObserver from inside onDataChange, because the
     * LinkedList iterator fails fast on structural change.
     */
    private void notifyAll(String strName) {
        for (WeakReference<OnGlobalDataChangeListener> listenerWeakReference : mObserves) {
            OnGlobalDataChangeListener listener = listenerWeakReference.get();
            if (listener != null) {
                listener.onDataChange(strName);
            }
        }
    }
    /**
     * key is the preference-key constant of the setting that changed, such as LANGUAGE or
     * GUIDE_MASK.
     */
    public interface OnGlobalDataChangeListener {
        void onDataChange(String key);
    }
    //************************************变量**************************************
    private static final String LAST_UPDATE_PROMPT_TIME = "LAST_UPDATE_PROMPT_TIME_NEW";

    //显示鼠标按钮
    public static final String SHOW_MOUSE_BTN = "SHOW_MOUSE_BTN";
    //已显示引导的掩码
    public static final String GUIDE_MASK = "GUIDE_MASK";

    /**
     * The guide flags are single bits: 1, 2, 4, 8, and 8 << 1 = 16. They are ORed into
     * mShowGuidMask, so having shown the PPT and game guides gives 1 | 8 = 9.
     */
    public static final int PPT_MASK = 1;
    public static final int MOUSE_MASK = 2;
    public static final int VIDEO_MASK = 4;
    public static final int GAME_MASK = 8;
    public static final int FIRSTLAUNCH_MASK = 8 << 1;
    private int mShowGuidMask;
    public int getShowGuidMask() {
        return mShowGuidMask;
    }
    /**
     * Takes the whole mask, not one bit, so callers must OR the new bit into getShowGuidMask().
     * For example, with 1 stored, passing 1 | MOUSE_MASK = 3 saves 3 and notifies, and passing 3
     * again does nothing.
     */
    public void setShowGuidMask(int mask) {
        if(mShowGuidMask != mask) {
            mShowGuidMask = mask;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(GUIDE_MASK, mask);
            editor.apply();
            notifyAll(GUIDE_MASK);
        }
    }

    public static final String NEW_USER_GUIDE_MASK = "NEW_USER_GUIDE_MASK";
    public static final int CURRENT_GUIDE = 1;
    private int mNewUserGuideMask;
    public int getNewUserGuideMask() {
        return mNewUserGuideMask;
    }
    public void setNewUserGuideMask(int mask) {
        if(mNewUserGuideMask != mask) {
            mNewUserGuideMask = mask;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(NEW_USER_GUIDE_MASK, mask);
            editor.apply();
            notifyAll(NEW_USER_GUIDE_MASK);
        }
    }

    private static final String ADD_PUNCTUATION = "add_punctuation";
    private boolean mShouldAddPunctuation;
    public boolean isShouldAddPunctuation() {
        return mShouldAddPunctuation;
    }
    /**
     * Saves without calling notifyAll, so other code only sees the change the next time it calls
     * the getter.
     */
    public void setShouldAddPunctuation(boolean needAddPunctuation) {
        if(mShouldAddPunctuation != needAddPunctuation) {
            mShouldAddPunctuation = needAddPunctuation;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean(ADD_PUNCTUATION, mShouldAddPunctuation).apply();
        }
    }

    public static final String LANGUAGE = "LANGUAGE";
    private int mLanguage;
    public int getLanguage() {
        return mLanguage;
    }
    /**
     * This shows the pattern the setters share: the field is updated before the save and the
     * notification, so a listener that reads getLanguage() inside onDataChange already sees the
     * new value. apply() updates the in-memory preferences at once and writes to disk in the
     * background.
     */
    public void setLanguage(int language) {
        if (mLanguage != language) {
            mLanguage = language;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(LANGUAGE, language);
            editor.apply();
            notifyAll(LANGUAGE);
        }
    }

    public static final String SPEECH_MODE = "SPEECH_MODE";
    private int mSpeechMode;
    public int getSpeechMode() {
        return mSpeechMode;
    }
    public void setSpeechMode(int mode) {
        if (mode != mSpeechMode) {
            mSpeechMode = mode;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(SPEECH_MODE, mode);
            editor.apply();
            notifyAll(SPEECH_MODE);
        }
    }

    //手写识别速度
    public static final String HI_RECOGNITION_SPEED = "HAND_INPUT_RECOGNITION_SPEED";
    private int mRecognitionSpeed;
    public int getRecognitionSpeed() {
        return mRecognitionSpeed;
    }
    public void setRecognitionSpeed(int speed) {
        if (mRecognitionSpeed != speed) {
            mRecognitionSpeed = speed;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(HI_RECOGNITION_SPEED, speed);
            editor.apply();
            notifyAll(HI_RECOGNITION_SPEED);
        }
    }

    //手写颜色
    public static final String HI_COLOR_INDEX = "HAND_INPUT_COLOR_INDEX";
    private int mHandInputColorIndex;// 颜色顺序
    public int getHandInputColorIndex() {
        return mHandInputColorIndex;
    }
    public void setHandInputColorIndex(int index) {
        if ( index != mHandInputColorIndex ) {
            mHandInputColorIndex = index;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(HI_COLOR_INDEX, index);
            editor.apply();
            notifyAll(HI_COLOR_INDEX);
        }
    }

    //手写字体大小
    public static final String HI_TEXT_SIZE = "HAND_INPUT_TEXT_SIZE";
    private int mHandInputTextSize;// 手写输入区域文字大小
    public int getHandInputTextSize() {
        return mHandInputTextSize;
    }
    public void setHandInputTextSize(int textSize) {
        if ( mHandInputTextSize != textSize ) {
            mHandInputTextSize = textSize;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(HI_TEXT_SIZE, textSize);
            editor.apply();
            notifyAll(HI_TEXT_SIZE);
        }
    }

    //单击鼠标按钮显示设置
    public static final String OPEN_MOUSE_CLICK_PROMOTE = "OPEN_MOUSE_CLICK_PROMOTE";
    private boolean mIsMouseClickPromote;
    private boolean mIsShowMouseBtn;
    public boolean getIsShowMouseBtn() {
        return mIsShowMouseBtn;
    }
    public boolean getIsMouseClickPromote() {
        return mIsMouseClickPromote;
    }
    public void setShowMouseBtn(boolean show) {
        if (mIsShowMouseBtn != show) {
            mIsShowMouseBtn = show;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(SHOW_MOUSE_BTN, mIsShowMouseBtn);
            editor.apply();
            notifyAll(SHOW_MOUSE_BTN);
        }
    }

    public void setMouseClickPromote(boolean promote) {
        if(mIsMouseClickPromote != promote) {
            mIsMouseClickPromote = promote;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(OPEN_MOUSE_CLICK_PROMOTE, mIsMouseClickPromote);
            editor.apply();
            notifyAll(OPEN_MOUSE_CLICK_PROMOTE);
        }
    }

    //手写的候选字体大小
    public static final String HI_CANDIDATE_FONT_SIZE = "HANDINPUT_CANDIDATE_FONT_SIZE";
    private int mCandidateFontSize;
    public int getCandidateFontSize() {
        return mCandidateFontSize;
    }
    public void setCandidateFontSize(int size) {
        if (mCandidateFontSize != size) {
            mCandidateFontSize = size;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(HI_CANDIDATE_FONT_SIZE, size);
            editor.apply();
            notifyAll(HI_CANDIDATE_FONT_SIZE);
        }
    }

    //是否打开按键音（游戏中）
    public static final String GAME_KEY_SOUND = "GAME_KEY_SOUND";
    private boolean mGameKeySound;
    public boolean getGameKeySound() {
        return mGameKeySound;
    }
    /**
     * Uses commit(), which writes to disk synchronously on the calling thread; its boolean result
     * is ignored.
     */
    public void setGameKeySound(boolean b) {
        if (mGameKeySound != b) {
            mGameKeySound = b;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(GAME_KEY_SOUND, mGameKeySound);
            editor.commit();
            notifyAll(GAME_KEY_SOUND);
        }
    }

    //是否开启PC声音（游戏中）
    private static final String GAME_PC_SOUND = "GAME_PC_SOUND";
    private boolean mGamePCSound;
    public boolean getGamePCSound() {
        return mGamePCSound;
    }
    /**
     * Persists with commit() but, unlike setGameKeySound, tells no observers.
     */
    public void setGamePCSound(boolean b) {
        if (mGamePCSound != b) {
            mGamePCSound = b;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean(GAME_PC_SOUND, mGamePCSound).commit();
        }
    }

    //开启手机震动（游戏中）
    public static final String GAME_KEY_VIBERATE = "GAME_KEY_VIBERATE";
    private boolean mGameKeyViberate;
    public boolean getGameKeyViberate() {
        return mGameKeyViberate;
    }
    public void setGameKeyViberate(boolean b) {
        if (mGameKeyViberate != b) {
            mGameKeyViberate = b;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(GAME_KEY_VIBERATE, mGameKeyViberate);
            editor.commit();
            notifyAll(GAME_KEY_VIBERATE);
        }
    }

    private static final String USE_ROCKER = "use_rocker";
    private boolean mUseRocker;
    public boolean isUseRocker() {
        return mUseRocker;
    }
    /**
     * Saves without notifying, so readers must poll isUseRocker().
     */
    public void setUseRocker(boolean r) {
        if (mUseRocker != r) {
            mUseRocker = r;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean(USE_ROCKER, mUseRocker).apply();
        }
    }


    private static final String SUPERGAME_ROCKER = "supergame_rocker";
    private boolean mSuperGameRocker;
    public boolean isSuperGameRocker() {
        return mSuperGameRocker;
    }
    /**
     * Like setUseRocker, this saves without notifying observers.
     */
    public void setSuperGameRocker(boolean r) {
        if (mSuperGameRocker != r) {
            mSuperGameRocker = r;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean(SUPERGAME_ROCKER, mSuperGameRocker).apply();
        }
    }

    private static final String PPT_CHANGE_PAGE = "PPT_CHANGE_PAGE";
    private int mPPTChangePage;
    /**
     * Returns true only when the value actually changed, so the caller can tell a real switch from
     * a no-op. For example, with 1 stored, passing 1 returns false and passing 0 saves, notifies
     * and returns true.
     */
    public boolean setPPTChangePage(int flag) {
        boolean bRet = false;
        if(mPPTChangePage != flag) {
            mPPTChangePage = flag;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(PPT_CHANGE_PAGE, mPPTChangePage);
            editor.commit();
            notifyAll(PPT_CHANGE_PAGE);
            bRet = true;
        }
        return bRet;
    }

    public int getPPTChangePage() {
        return mPPTChangePage;
    }


    private static final String FOUR_BTN = "four_btn";
    private boolean mFourBtn;
    public boolean isFourBtn() {
        return mFourBtn;
    }
    /**
     * Saves without notifying observers.
     */
    public void setFourBtn(boolean value) {
        if(value != mFourBtn) {
            mFourBtn = value;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean(FOUR_BTN, mFourBtn).apply();
        }
    }

    private static final String FIRSTINGAMESETPAGE = "FirstInGameSetPage";
    private boolean mFirstInGameSetPage;

    public boolean isFirstInGameSetPage() {
        return mFirstInGameSetPage;
    }

    /**
     * Saves only on a change and notifies no one.
     */
    public void setFirstInGameSetPage(boolean firstInGameSetPage) {
        if(firstInGameSetPage != this.mFirstInGameSetPage) {
            mFirstInGameSetPage = firstInGameSetPage;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean(FIRSTINGAMESETPAGE, mFirstInGameSetPage).apply();
        }
    }
    public static final String LAUNCH_TIMES = "LAUNCH_TIMES";


    //***********************qrcode管理***************************************
    public static final String QR_CODE_PREFIX = "QRCODE_";
    /**
     * Saved codes are stored as QRCODE_0 through QRCODE_{n-1}, with n under QR_CODE_SIZE. Index 0
     * holds the most recently added or updated code.
     */
    public static final String QR_CODE_SIZE = "QRCODE_SIZE";
    /**
     * Moves a code to the front, matching on its parsed "id" parameter, and returns the resulting
     * list size. Every entry with the same id is removed first. If none matched and there are
     * already five entries, the oldest is dropped, so the list never grows past five. Both the new
     * code and each stored code must carry an id: a null id makes compareTo throw
     * NullPointerException, which the catch does not handle. If parsing fails, nothing is written
     * and the returned size is that of the list as it stood in memory.
     */
    public int addQrCode(String strQrcode) {
        boolean bFind = false;
        LinkedList<String> qrCodes = getQrcodes();
        try {
            HashMap<String,String> stringMap = QrCodeParser.parseQrCode(strQrcode);
            String strGuid;
            Iterator<String> iterator = qrCodes.iterator();
            while (iterator.hasNext()) {
                String s = iterator.next();
                HashMap<String, String> stringStringHashMap = QrCodeParser.parseQrCode(s);
                strGuid = stringStringHashMap.get("id");
                String strOtherGuid = stringMap.get("id");
                if(strGuid.compareTo(strOtherGuid) == 0) {
                    BDLog.i(TAG, "已经存在QRCODE，更新位置");
                    iterator.remove();
                    bFind = true;
                }
            }
            if(bFind) {
                qrCodes.addFirst(strQrcode);
                writeQrcodes(qrCodes);
                BDLog.i(TAG, "更新qrcode位置结束");
            } else {
                // Five is the cap. For example, with five distinct saved codes and a new id,
                // removeLast and addFirst leave the size at 5.
                if(qrCodes.size() >= 5) {
                    BDLog.i(TAG, "大于5个，删掉最旧的一个");
                    qrCodes.removeLast();
                }
                qrCodes.addFirst(strQrcode);
                writeQrcodes(qrCodes);
            }
        } catch (QrCodeParser.QrCodeParserException e) {
            e.printStackTrace();
        }
        return qrCodes.size();
    }

    /**
     * Removes every saved code whose id matches that of strQrcode, then writes the list back even
     * when nothing matched. A parse failure skips the write, so storage stays as it was.
     */
    public void removeQrcode(String strQrcode) {
        boolean bFind = false;
        LinkedList<String> qrCodes = getQrcodes();
        try {
            HashMap<String, String> stringMap = QrCodeParser.parseQrCode(strQrcode);
            String strGuid;
            Iterator<String> iterator = qrCodes.iterator();
            while (iterator.hasNext()) {
                String s = iterator.next();
                HashMap<String, String> stringStringHashMap = QrCodeParser.parseQrCode(s);
                strGuid = stringStringHashMap.get("id");
                String strRemoveId = stringMap.get("id");
                if(strGuid.compareTo(strRemoveId) == 0) {
                    BDLog.i(TAG, "发现已经存在QRCODE，删除");
                    iterator.remove();
                    bFind = true;
                }
            }
            if(!bFind) {
                BDLog.w(TAG, "ID not found");
            }
            writeQrcodes(qrCodes);
        } catch (QrCodeParser.QrCodeParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes indexes 0 to n-1 and the new count in one editor. Keys from a longer earlier list
     * stay in the file, but getQrcodes stops at QR_CODE_SIZE. For example, after shrinking from 5
     * to 4, QRCODE_4 remains but is never read.
     */
    private void writeQrcodes(LinkedList<String> qrcodes) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int i = 0;
        for (String strQrcode : qrcodes) {
            String strQrcodeKey = QR_CODE_PREFIX + i;
            editor.putString(strQrcodeKey, strQrcode);
            i++;
        }
        editor.putInt(QR_CODE_SIZE, qrcodes.size());
        editor.apply();
    }

    /**
     * Builds a new list on each call, so callers may change it freely. Missing or empty entries
     * within the count are skipped, so the result can be shorter than QR_CODE_SIZE.
     */
    public LinkedList<String> getQrcodes() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_INFO, Context.MODE_PRIVATE);
        int qrCodeSize = sharedPreferences.getInt(QR_CODE_SIZE, 0);
        String strQrCode;
        LinkedList<String> qrCodes = new LinkedList<String>();
        for (int i = 0; i < qrCodeSize; ++i) {
            strQrCode = sharedPreferences.getString(QR_CODE_PREFIX + Integer.toString(i),"");
            if(strQrCode.length() != 0) {
                qrCodes.add(strQrCode);
            }
        }
        return qrCodes;
    }

    /**
     * Returns the live map itself. Changes made through it reach no IpObserver, unlike the private
     * add and update paths here.
     */
    public Map<String, ActiveQrCode> getAliveQrcodes() {
        return mAliveQrcodes;
    }

    /**
     * Notifies even though the map is now empty, so observers receive an empty snapshot.
     */
    public void clearActiviQrcode() {
        mAliveQrcodes.clear();
        notifyIpChange();
    }

    /**
     * A new guid is always stored. An existing guid is replaced only when the new type is
     * TYPE_DYNAMIC_IP; otherwise the call returns early without notifying. Its only caller,
     * updateIp, passes TYPE_DYNAMIC_IP, so an existing entry is replaced there.
     */
    private void addActiveQrcode(String strQrCode, String guid, int type) {
        if(mAliveQrcodes.containsKey(guid)) {
            if(type == ActiveQrCode.TYPE_DYNAMIC_IP) {
                mAliveQrcodes.put(guid, ActiveQrCode.newInstance(strQrCode, type));
                notifyIpChange();
            }
            return;
        }
        mAliveQrcodes.put(guid, ActiveQrCode.newInstance(strQrCode, type));
        notifyIpChange();
    }

    /**
     * Keyed by caller name, so each key holds at most one observer. HashMap iteration gives no
     * fixed notification order.
     */
    private HashMap<String, WeakReference<IpObserver>> mIpObservers = new HashMap<String, WeakReference<IpObserver>>();
    /**
     * Replaces any earlier observer stored under the same key, as addInstallResultObserver does.
     */
    public void addIpObserver(String employer, IpObserver observer) {
        mIpObservers.put(employer, new WeakReference<IpObserver>(observer));
    }
    public interface IpObserver {
        void onIpChange(List<ActiveQrCode> codes);
    }
    /**
     * Arrays.sort uses ActiveQrCode.compareTo, which orders by type ascending: sniffer 1,
     * installed 2, dynamic IP 3, then installed-and-connected 4. The sort is stable, but entries
     * of the same type keep the map's iteration order, which is unspecified.
     */
    public LinkedList<ActiveQrCode> getSortedActiveCode() {
        Object[] objects = mAliveQrcodes.values().toArray();
        Arrays.sort(objects);
        LinkedList<ActiveQrCode> snapshot = new LinkedList<ActiveQrCode>();
        for (Object object : objects) {
            snapshot.add((ActiveQrCode)object);
        }
        return snapshot;
    }
    /**
     * One sorted snapshot is built and the same list is passed to every live observer.
     */
    private void notifyIpChange() {
        LinkedList<ActiveQrCode> snapshot = getSortedActiveCode();
        for (WeakReference<IpObserver> weakR : mIpObservers.values()) {
            IpObserver ipObserver = weakR.get();
            if(ipObserver != null) {
                ipObserver.onIpChange(snapshot);
            }
        }
    }

    /**
     * Finds the first saved code whose id equals guid. It sets its "lc" parameter to ip plus the
     * fixed suffix and rebuilds the query string from the parsed map: "?" followed by each
     * key=value and "&", in HashMap order, so the result ends with "&". The rebuilt code goes to
     * the front of the saved list and is registered as a dynamic-IP active code. If no id matches,
     * nothing changes. An entry that fails to parse is logged and skipped.
     */
    public void updateIp(String ip, String guid) {
        LinkedList<String> qrCodes = getQrcodes();
        String strFind = null;
        for (String s : qrCodes) {
            try {
                HashMap<String, String> params = QrCodeParser.parseQrCode(s);
                String strFindId = params.get("id");
                if(strFindId.compareTo(guid) == 0) {
                    // The loop breaks right after this removal, which keeps the for-each iterator
                    // from throwing ConcurrentModificationException. Since one entry is removed
                    // and one added, the five-entry cap still holds.
                    qrCodes.remove(s);
                    strFind = "?";
                    params.put("lc",ip+"a0f4");
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        strFind += entry.getKey();
                        strFind += "=";
                        strFind += entry.getValue();
                        strFind += "&";
                    }
                    break;
                }
            } catch (QrCodeParser.QrCodeParserException e) {
                e.printStackTrace();
            }
        }
        if(strFind != null) {
            qrCodes.add(0, strFind);
            writeQrcodes(qrCodes);
            addActiveQrcode(strFind, guid, ActiveQrCode.TYPE_DYNAMIC_IP);
        }
    }

    public void updateSniffer(String ip, String guid, int ec, String pcname) {
        String strSniffer;
        // The code string is built directly rather than taken from the saved list. The ec value
        // given here decides the entry type below.
        strSniffer = "?os=1&id=" + guid + "&st=19935944&lc=" + ip + "a0f4&pcname=" + pcname + "&ec=" + ec;
        // ec 第2位：是否已安装；第1位：是否已连接
        if((ec & 2) == 0) {
            // With bit 2 clear, the entry is always overwritten as TYPE_SNIFFER, even if a
            // dynamic-IP entry exists. For example, ec = 1 or ec = 0 gives type 1.
            mAliveQrcodes.put(guid, ActiveQrCode.newInstance(strSniffer, ActiveQrCode.TYPE_SNIFFER));
        } else {
            if(!mAliveQrcodes.containsKey(guid)) {
                // With bit 2 set, an existing entry for this guid is kept as it is. A new one is
                // TYPE_SNIFFER_INSTALLED_CONNECTED (4) when ec = 3, and TYPE_SNIFFER_INSTALLED (2)
                // when ec = 2.
                mAliveQrcodes.put(guid, ActiveQrCode.newInstance(strSniffer, ((ec & 1)==1)?ActiveQrCode.TYPE_SNIFFER_INSTALLED_CONNECTED: ActiveQrCode.TYPE_SNIFFER_INSTALLED));
             }
        }
        // Runs even when the map did not change, so observers may get the same snapshot more than
        // once.
        notifyIpChange();
    }

    //************************************校验*****************************************************
    private List<WeakReference<VerifyObserver>> mVerifyObservers = new CopyOnWriteArrayList<WeakReference<VerifyObserver>>();
    /**
     * There is no duplicate check here, unlike addObserver, so registering the same observer twice
     * means it is called twice per update. The copy-on-write list lets updateVerify go on safely
     * if an observer unregisters during the callback.
     */
    public void addVerifyObserver(VerifyObserver verifyObserver) {
        mVerifyObservers.add(new WeakReference<VerifyObserver>(verifyObserver));
    }
    /**
     * Removing while looping is allowed because the copy-on-write iterator walks a fixed snapshot.
     * Every entry matching the observer is removed, and passing null removes the references that
     * have been cleared.
     */
    public void removeVerifyObserver(VerifyObserver verifyObserver) {
        for (WeakReference<VerifyObserver> verifyObserverWeakReference : mVerifyObservers) {
            if (verifyObserverWeakReference.get() == verifyObserver) {
                mVerifyObservers.remove(verifyObserverWeakReference);
            }
        }
    }
    /**
     * Passes ec unchanged to each live observer, in the order they were added.
     */
    public void updateVerify(int ec) {
        for (WeakReference<VerifyObserver> verifyObserverWeakReference : mVerifyObservers) {
            VerifyObserver verifyObserver = verifyObserverWeakReference.get();
            if(verifyObserver != null) {
                verifyObserver.onVerifyChange(ec);
            }
        }
    }

    public interface VerifyObserver {
        void onVerifyChange(int ec);
    }

    private HashMap<String, WeakReference<InstallResultObserver>> mInstallResultObservers = new HashMap<String, WeakReference<InstallResultObserver>>();
    /**
     * Like addIpObserver, this one replaces any earlier observer stored under the same key.
     */
    public void addInstallResultObserver(String employer, InstallResultObserver installResultObserver) {
        if(mInstallResultObservers.get(employer) != null) {
            mInstallResultObservers.remove(employer);
        }
        mInstallResultObservers.put(employer, new WeakReference<InstallResultObserver>(installResultObserver));
    }
    /**
     * Calls each live observer once. Order follows HashMap iteration and is not fixed.
     */
    public void updateInstallResult(int ec) {
        for (WeakReference<InstallResultObserver> weakReference : mInstallResultObservers.values()) {
            InstallResultObserver observer = weakReference.get();
            if(observer != null) {
                observer.onInstallResultChange(ec);
            }
        }
    }
    public interface InstallResultObserver {
        void onInstallResultChange(int ec);
    }


    /**
     * Entries are ordered by type only. Two codes of the same type compare as 0, even when their
     * strings differ.
     */
    public static class ActiveQrCode implements Comparable<ActiveQrCode>  {
        public static final int TYPE_SNIFFER = 1;
        public static final int TYPE_SNIFFER_INSTALLED = 2;
        public static final int TYPE_DYNAMIC_IP = 3;
        public static final int TYPE_SNIFFER_INSTALLED_CONNECTED = 4;

        String qrCode;

        public String getQrCode() {
            return qrCode;
        }

        public int getType() {
            return type;
        }

        private int type;
        private ActiveQrCode(String qr, int t) {
            this.qrCode = qr;
            this.type = t;
        }
        /**
         * The factory is package-private, so only code in this package can create entries.
         */
        static ActiveQrCode newInstance(String qr, int t) {
            return new ActiveQrCode(qr, t);
        }

        @Override
        public int compareTo(ActiveQrCode qc) {
            // Subtracting cannot overflow, because the types are the small constants 1 to 4; for
            // example, a dynamic-IP entry (3) minus a sniffer entry (1) gives 2, so it sorts
            // after.
            return this.type - qc.getType();
        }
    }
}
