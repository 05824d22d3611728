/*
 * Hosts the settings screen: a toolbar above a single fragment container whose page is chosen by
 * string tag, plus three tutorial overlays drawn on ViewPagers over it. Clicks from the main
 * settings list arrive through onSettingFragmentClick and become switchFragment calls. Back-stack
 * changes and the toolbar's back controls lead to updateTitle, which keeps the two toolbar labels
 * in step with the current page. Clicks from the help page arrive through onHelpFragmentClick,
 * which first tears down any open tutorial with exitExplain and then builds the gesture, PPT or
 * first-launch overlay. Each overlay's pages are built once into a cached ExplanPageAdapter,
 * attached again on every show, and detached by exitExplain, which also runs from the close
 * buttons, the back key and onDestroy.
 */
package com.baidu.imesceneinput.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.customerview.WaterWaveView;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.fragment.setting.AboutFragment;
import com.baidu.imesceneinput.fragment.setting.FeedbackFragment;
import com.baidu.imesceneinput.fragment.setting.HandInputSettingFragment;
import com.baidu.imesceneinput.fragment.setting.HelpFragment;
import com.baidu.imesceneinput.fragment.setting.MainSettingFragment;
import com.baidu.imesceneinput.fragment.setting.MouseSettingFragment;
import com.baidu.imesceneinput.fragment.setting.PPTSettingFragment;
import com.baidu.imesceneinput.fragment.setting.SpeechInputSettingFragment;
import com.baidu.imesceneinput.net.command.NetTestCommand;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.BitmapUtil;
import com.baidu.imesceneinput.utils.KeyBoardHelper;
import com.baidu.imesceneinput.utils.LocalDisplay;

import java.util.LinkedList;

public final class SettingActivity extends SIBaseActivity implements
        MainSettingFragment.SettingFragmentClickListener,
        HelpFragment.HelpFragmentClickListener {
    /**
     * Page that startBrowserPrivacy opens in a browser, from the last page of the first-launch
     * guide.
     */
    private final static String url = "https://privacy.example/duty/yinsiquan.html";
    /**
     * Overlay pager for the two-page gesture tutorial; it stays hidden until createGestureExplain
     * shows it.
     */
    private ViewPager mExplanGesturePage;
    /**
     * Overlay pager for the five-page first-launch guide, the only overlay with its own floating
     * close button, mFirstLaunchClose.
     */
    private ViewPager mExplanFirstLaunchPage;
    /**
     * Overlay pager that holds the single animated PPT tutorial page; it has no dot indicators and
     * no page-change listener.
     */
    private ViewPager mExplanPptPage;
    /**
     * Dot indicators shared by the gesture and first-launch overlays; child i is checked when page
     * i is selected, so the dots are rebuilt to match whichever pager is being shown.
     */
    private RadioGroup mExplanDots;
    private ImageView mFirstLaunchClose;

    // 手势教程动画
    private ExplanPageAdapter mExplanGesturePageAdapter;
    // 第一次打开教程动画
    private ExplanPageAdapter mExplanFirstLaunchAdapter;
    // PPT教程动画
    private ExplanPageAdapter mExplanPptPageAdapter;

    /**
     * Left toolbar label that doubles as a back button; updateTitle sets it to the name of the
     * page a back press returns to.
     */
    private TextView mTitle;
    /**
     * Centre toolbar label that names the current page.
     */
    private TextView mToolBarTextView;
    /**
     * Inflated once and kept across shows, so the animation views below stay bound to the same
     * layout.
     */
    private View pptExplanView;
    /**
     * Parts of the PPT animation found inside pptExplanView; restartPptAnimation moves the finger
     * in toward the phone, grows the laser, then shows the point.
     */
    private View finger;
    private View phone;
    private View laser;
    private View point;
    /**
     * 100 by 100 pixel ripple added once to the PPT animation frame; it is centred on point, its
     * end callback starts the animation again, and exitExplain stops it.
     */
    private WaterWaveView waterWaveView;

    /**
     * Pager adapter over a fixed list of prebuilt views. Each page's view is also its key, so
     * pages are attached and detached rather than recreated, and the same adapter can be set again
     * after exitExplain has cleared the pager.
     */
    class ExplanPageAdapter extends PagerAdapter {
        private LinkedList<View> mViewPages = new LinkedList<View>();

        /**
         * constructor function
         */
        public ExplanPageAdapter() {

        }

        /**
         * add view to viewPager
         * @param v View
         */
        public void addView(View v) {
            // The order of calls is the page order; the list never shrinks, and each adapter is
            // filled only once, while it is being built.
            mViewPages.add(v);
        }

        /**
         * get viewpage count
         * @return count of pages
         */
        @Override
        public int getCount() {
            return mViewPages.size();
        }

        /**
         * check view is in viewpager
         * @param view View
         * @param object Object
         * @return true :exist false:not exist
         */
        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // An identity check is enough because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }

        /**
         * initial one view in vieewpage
         * @param container viewpage
         * @param position index of item
         * @return view
         */
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // A view can have only one parent, so this depends on destroyItem or exitExplain's
            // removeAllViews having detached the page before it is attached again.
            container.addView(mViewPages.get(position));
            return mViewPages.get(position);
        }

        /**
         * remove one view in viewPage
         * @param container viewpage
         * @param position index of item
         * @param object Object
         */
        @Override
        public void destroyItem(final ViewGroup container, final int position,
                                final Object object) {
            // Detaches the stored view but keeps it in mViewPages, so a later instantiateItem can
            // attach it again.
            container.removeView(mViewPages.get(position));
        }
    }
    /**
     * 初始化setting activity
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BDLog.i(mTag, "onCreate");
        setContentView(R.layout.activity_setting);
        // The centre label has to be found before initToolbar runs, because initToolbar sets its
        // text.
        mToolBarTextView = (TextView) this.findViewById(R.id.text_center);
        mExplanGesturePage = (ViewPager) this.findViewById(R.id.explan_gesture);
        mExplanPptPage = (ViewPager) this.findViewById(R.id.explan__ppt);
        mExplanFirstLaunchPage = (ViewPager) this.findViewById(R.id.explan_first_launch);
        mExplanDots = (RadioGroup) this.findViewById(R.id.explan_dots);
        mFirstLaunchClose = (ImageView) this.findViewById(R.id.explan_first_launch_close);
        // Only the first-launch guide shows this close button; exitExplain hides it along with
        // every overlay.
        mFirstLaunchClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                exitExplain();
            }
        });
        initToolbar();
        // 初始化手势动画信号
        mExplanGesturePage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                // The position maps straight to a dot child, so page 1 checks the second dot;
                // createGestureExplain builds one dot per page.
                RadioButton radioButton = (RadioButton) mExplanDots.getChildAt(position);
                mExplanDots.check(radioButton.getId());
            }
            @Override
            public void onPageScrolled(final int position, final float positionOffset,
                                       final int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
        // 初始化第一次打开动画信号
        mExplanFirstLaunchPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                // Same mapping for the guide: page 4, the last of five, checks the fifth dot built
                // in createUseGuidExplan.
                RadioButton radioButton = (RadioButton) mExplanDots.getChildAt(position);
                mExplanDots.check(radioButton.getId());
            }
            @Override
            public void onPageScrolled(final int position, final float positionOffset,
                                       final int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
        // Shows the settings list; on a fresh start no fragment exists yet, so this first switch
        // is not added to the back stack.
        switchFragment("MainSettingFragment");
        // Each push or pop of the back stack refreshes the toolbar labels for whichever fragment
        // is now in the container.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                updateTitle();
            }
        });
        // Fragment commits run asynchronously, so on a fresh start the container may still be
        // empty and this call changes nothing; it sets the labels when a fragment is already
        // attached, as after a restore.
        updateTitle();
    }



    /**
     * Builds the two gesture pages once and reuses them. Each picture is inserted at index 0 of
     * its inflated frame, so it is drawn beneath the layout's own children. Only the second page
     * has the button that closes the tutorial. The adapter is set on every call because
     * exitExplain clears it from the pager.
     */
    private void createGestureAdapter() {
        if (mExplanGesturePageAdapter == null) {
            mExplanGesturePageAdapter = new ExplanPageAdapter();
            FrameLayout viewA = (FrameLayout) getLayoutInflater().inflate(R.layout.gesture_explan_a,
                    null);
            View imgView = BitmapUtil.createImageView(getResources(), R.mipmap.help_a, this);
            viewA.addView(imgView, 0);
            FrameLayout viewB = (FrameLayout) getLayoutInflater().inflate(R.layout.gesture_explan_b,
                    null);
            View imgViewB = BitmapUtil.createImageView(getResources(), R.mipmap.help_b, this);
            viewB.addView(imgViewB, 0);
            viewB.findViewById(R.id.explan_iknow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    exitExplain();
                }
            });
            mExplanGesturePageAdapter.addView(viewA);
            mExplanGesturePageAdapter.addView(viewB);
        }
        mExplanGesturePage.setAdapter(mExplanGesturePageAdapter);
    }

    /**
     * Builds the single PPT page once, binds the animation views and adds the ripple to the
     * animation frame; the inner null checks keep pptExplanView and waterWaveView from being
     * created or added twice.
     */
    private void createPPTAdapter() {
        if (mExplanPptPageAdapter == null) {
            mExplanPptPageAdapter = new ExplanPageAdapter();
            if (pptExplanView == null) {
                pptExplanView = getLayoutInflater().inflate(R.layout.ppt_explan, null);
            }
            finger = pptExplanView.findViewById(R.id.finger);
            phone = pptExplanView.findViewById(R.id.phone);
            laser = pptExplanView.findViewById(R.id.laser);
            point = pptExplanView.findViewById(R.id.point);
            View exit = pptExplanView.findViewById(R.id.ppt_explan_close);
            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    exitExplain();
                }
            });
            FrameLayout animationLayout =
                    (FrameLayout) pptExplanView.findViewById(R.id.ppt_explan_animation_frame);
            if (waterWaveView == null) {
                waterWaveView = new WaterWaveView(this);
                // A fixed 100 pixel square; restartPptAnimation subtracts 50, half this size, to
                // centre the ripple on point.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
                this.waterWaveView.setLayoutParams(params);
                animationLayout.addView(waterWaveView);
            }
            mExplanPptPageAdapter.addView(pptExplanView);
        }
        mExplanPptPage.setAdapter(mExplanPptPageAdapter);
    }

    /**
     * Builds the five guide pages once. The first four are plain picture layouts. The fifth is an
     * inflated frame with its picture placed beneath its two buttons: one closes the guide and one
     * opens the privacy page.
     */
    private void createUseGuidAdapter() {
        if (mExplanFirstLaunchAdapter == null) {
            mExplanFirstLaunchAdapter = new ExplanPageAdapter();
            View viewA = BitmapUtil.createBitmapLayout(getResources(),
                    R.mipmap.img_novice_01, this);
            View viewB = BitmapUtil.createBitmapLayout(getResources(),
                    R.mipmap.img_novice_02, this);
            View viewC = BitmapUtil.createBitmapLayout(getResources(),
                    R.mipmap.img_novice_03, this);
            View viewD = BitmapUtil.createBitmapLayout(getResources(),
                    R.mipmap.img_novice_04, this);
            FrameLayout viewE = (FrameLayout) getLayoutInflater().inflate(R.layout.guide_pager_e,
                    null);
            View imgView = BitmapUtil.createImageView(getResources(), R.mipmap.img_novice_05, this);
            viewE.addView(imgView, 0);
            viewE.findViewById(R.id.first_launch_explan_exit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        exitExplain();
                    }
                });
            viewE.findViewById(R.id.first_privacy).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  startBrowserPrivacy();
              }
            });
            mExplanFirstLaunchAdapter.addView(viewA);
            mExplanFirstLaunchAdapter.addView(viewB);
            mExplanFirstLaunchAdapter.addView(viewC);
            mExplanFirstLaunchAdapter.addView(viewD);
            mExplanFirstLaunchAdapter.addView(viewE);
        }
        mExplanFirstLaunchPage.setAdapter(mExplanFirstLaunchAdapter);
    }

  /**
   * 打开隐私权页面
   */
  private void startBrowserPrivacy() {
    // An ACTION_VIEW intent for the page, wrapped in a chooser so the user picks the app each time
    // instead of a saved default opening it.
    Intent intent = new Intent();
    intent.setAction("android.intent.action.VIEW");
    intent.setData(Uri.parse(url));
    startActivity(Intent.createChooser(intent, "请选择浏览器"));
  }

    /**
     * Clears the toolbar's built-in title, because the visible text comes from the two labels,
     * mTitle and mToolBarTextView.
     */
    private void initToolbar() { 
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        mTitle = (TextView) this.findViewById(R.id.title);
        mTitle.setText(this.getString(R.string.str_return));
        mToolBarTextView.setText("设置");
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.icon_left);
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorTitle));
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        // The navigation icon and the left label both act as back: they pop one fragment while the
        // back stack has entries, and finish the activity once only the list is left.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    } else {
                        finish();
                    }
                }
            });
        mTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                    // Only the label path hides the soft keyboard after popping.
                    KeyBoardHelper.hideKeyboard(SettingActivity.this);
                } else {
                    finish();
                }
            }

        });
    }

    /**
     * Shows the fragment for tag, reusing one the manager already holds under that tag or else
     * creating it from the eight known tags. An unknown tag leaves fragment null and nothing is
     * committed. The tag is stored by replace, and updateTitle and later lookups here read it
     * back.
     */
    private void switchFragment(final String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            if ("MainSettingFragment".compareTo(tag) == 0) {
                fragment = MainSettingFragment.newInstance();
            } else if ("HandInputSettingFragment".compareTo(tag) == 0) {
                fragment = HandInputSettingFragment.newInstance();
            } else if ("HelpFragment".compareTo(tag) == 0) {
                fragment = HelpFragment.newInstance();
            } else if ("AboutFragment".compareTo(tag) == 0) {
                fragment = AboutFragment.newInstance();
            } else if ("SpeechInputSettingFragment".compareTo(tag) == 0) {
                fragment = SpeechInputSettingFragment.newInstance();
            } else if ("FeedbackFragment".compareTo(tag) == 0) {
                fragment = FeedbackFragment.newInstance();
            } else if ("MouseSettingFragment".compareTo(tag) == 0) {
                fragment = MouseSettingFragment.newInstance();
            } else if ("PPTSettingFragment".compareTo(tag) == 0) {
                fragment = PPTSettingFragment.newInstance();
            }
        }
        if (fragment != null) {
            // Every page except the list slides in from the right while the old page slides out to
            // the left; on pop, the second pair reverses the motion.
            if ("MainSettingFragment".compareTo(tag) != 0) {
                ft.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                        R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
            // Every page but the first goes on the back stack, so popping returns to the list
            // and never past it.
            if (!getSupportFragmentManager().getFragments().isEmpty()) {
                ft.addToBackStack(null);
            }
            // commitAllowingStateLoss lets the switch go through even after the activity state has
            // been saved, but then the switch may be missing from the saved state.
            ft.replace(R.id.fragment_content, fragment, tag).commitAllowingStateLoss();
        }
    }

    /**
     * Maps each list button to its page and first reports a fixed number: mouse 0, hand input 1,
     * speech 2, help 3, feedback 4, about 5, PPT 7.
     */
    @Override
    public void onSettingFragmentClick(final View view) {
        if (view.getId() == R.id.btn_setting_handinput) {
            ReportHelper.reportSettingClick(1);
            switchFragment("HandInputSettingFragment");
        } else if (view.getId() == R.id.btn_setting_help) {
            ReportHelper.reportSettingClick(3);
            switchFragment("HelpFragment");
        } else if (view.getId() == R.id.btn_setting_about) {
            ReportHelper.reportSettingClick(5);
            switchFragment("AboutFragment");
        } else if (view.getId() == R.id.btn_setting_speech) {
            ReportHelper.reportSettingClick(2);
            switchFragment("SpeechInputSettingFragment");
        } else if (view.getId() == R.id.btn_setting_feedback) {
            ReportHelper.reportSettingClick(4);
            switchFragment("FeedbackFragment");
        } else if (view.getId() == R.id.btn_setting_mouse) {
            ReportHelper.reportSettingClick(0);
            switchFragment("MouseSettingFragment");
        } else if (view.getId() == R.id.btn_setting_ppt) {
            ReportHelper.reportSettingClick(7);
            switchFragment("PPTSettingFragment");
        } else if (view.getId() == R.id.btn_setting_testnetwork) {
            // Network test: builds a 256-character payload of '1' characters, then calls
            // testNetDelayBegin, testNetDelay 100 times with that payload, and testNetDelayEnd,
            // each on a new NetTestCommand; no page is switched.
            String payload = "";
            for (int icnt = 0; icnt < 256; icnt++) {
                payload += "1";
            }
            new NetTestCommand().testNetDelayBegin();
            for (int icnt = 0; icnt < 100; icnt++) {
                new NetTestCommand().testNetDelay(payload);
            }
            new NetTestCommand().testNetDelayEnd();
        }
    }

    /**
     * Reads the tag of the fragment now in the container and sets both labels. On the list, the
     * left label reads 返回 and the centre reads 设置. On any other page, the left label names the
     * list it returns to and the centre names the page; for example, HelpFragment gives 设置 on the
     * left and 帮助 in the centre. A tag outside the eight leaves the labels unchanged.
     */
    private void updateTitle() {
        // mTitle is null only before initToolbar has run.
        if (mTitle != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
            if (fragment != null) {
                String tag = fragment.getTag();
                if ("MainSettingFragment".compareTo(tag) == 0) {
                    mTitle.setText("返回");
                    mToolBarTextView.setText("设置");
                } else if ("HandInputSettingFragment".compareTo(tag) == 0) {
                    mTitle.setText("设置");
                    mToolBarTextView.setText("手写设置");
                } else if ("HelpFragment".compareTo(tag) == 0) {
                    mTitle.setText("设置");
                    mToolBarTextView.setText("帮助");
                } else if ("AboutFragment".compareTo(tag) == 0) {
                    mTitle.setText("设置");
                    mToolBarTextView.setText("关于");
                } else if ("SpeechInputSettingFragment".compareTo(tag) == 0) {
                    mTitle.setText("设置");
                    mToolBarTextView.setText("语音设置");
                } else if ("FeedbackFragment".compareTo(tag) == 0) {
                    mTitle.setText("设置");
                    mToolBarTextView.setText("反馈");
                } else if ("MouseSettingFragment".compareTo(tag) == 0) {
                    mTitle.setText("设置");
                    mToolBarTextView.setText("鼠标设置");
                } else if ("PPTSettingFragment".compareTo(tag) == 0) {
                    mTitle.setText("设置");
                    mToolBarTextView.setText("PPT设置");
                }
            }
        }
    }

    /**
     * Works whether or not a tutorial is open: it stops the ripple, hides the three pagers, the
     * dots and the close button, detaches the page views, clears the adapters and removes the
     * dots. The built adapters stay cached in their fields, so the next show reuses the same
     * pages.
     */
    private void exitExplain() {
        if (waterWaveView != null) {
            waterWaveView.stop();
        }
        if (mFirstLaunchClose != null) {
            mFirstLaunchClose.setVisibility(View.INVISIBLE);
        }
        if (mExplanFirstLaunchPage != null) {
            mExplanFirstLaunchPage.setVisibility(View.INVISIBLE);
            // Removing the views first leaves every cached page without a parent, so
            // instantiateItem can attach it again on the next show.
            mExplanFirstLaunchPage.removeAllViews();
            mExplanFirstLaunchPage.setAdapter(null);
        }
        if (mExplanGesturePage != null) {
            mExplanGesturePage.setVisibility(View.INVISIBLE);
            mExplanGesturePage.removeAllViews();
            mExplanGesturePage.setAdapter(null);
        }

        if (mExplanPptPage != null) {
            mExplanPptPage.setVisibility(View.INVISIBLE);
            mExplanPptPage.removeAllViews();
            mExplanPptPage.setAdapter(null);
        }
        if (mExplanDots != null) {
            mExplanDots.setVisibility(View.INVISIBLE);
            // The dots are removed rather than just hidden because each show adds a fresh set; old
            // dots left in place would shift the indexes so they no longer match the pages.
            mExplanDots.removeAllViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        exitExplain();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back closes the gesture or PPT overlay and consumes the key; otherwise the default back
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mExplanGesturePage.getVisibility() == View.VISIBLE
                    || mExplanPptPage.getVisibility() == View.VISIBLE) {
                exitExplain();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Attaches the gesture adapter and adds one dot per page, each 10 dp across with 10 dp side
     * margins. It then checks the first dot and jumps to page 0 without animation before showing
     * the dots and the pager. For example, two pages give two dots, and page 0 checks the first.
     */
    private void createGestureExplain() {
        createGestureAdapter();
        int diameter = LocalDisplay.dp2px(10f);
        for (int i = 0; i < mExplanGesturePageAdapter.getCount(); i++) {
            RadioButton dot = (RadioButton) getLayoutInflater().inflate(R.layout.explan_dot_item,
                    null);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(diameter, diameter);
            params.setMargins(diameter, 0, diameter, 0);
            dot.setLayoutParams(params);
            mExplanDots.addView(dot);
        }
        // Guards getChildAt(0) in case the adapter has no pages.
        if (mExplanGesturePageAdapter.getCount() > 0) {
            RadioButton dot = (RadioButton) (mExplanDots.getChildAt(0));
            mExplanDots.check(dot.getId());
        }
        mExplanGesturePage.setCurrentItem(0, false);
        mExplanDots.setVisibility(View.VISIBLE);
        mExplanGesturePage.setVisibility(View.VISIBLE);
    }

    /**
     * Same dot setup as createGestureExplain, but for the five guide pages; it also shows the
     * floating close button.
     */
    private void createUseGuidExplan() {
        createUseGuidAdapter();
        int diameter = LocalDisplay.dp2px(10f);
        for (int i = 0; i < mExplanFirstLaunchAdapter.getCount(); i++) {
            RadioButton dot = (RadioButton) getLayoutInflater().inflate(R.layout.explan_dot_item,
                    null);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(diameter, diameter);
            params.setMargins(diameter, 0, diameter, 0);
            dot.setLayoutParams(params);
            mExplanDots.addView(dot);
        }
        if (mExplanFirstLaunchAdapter.getCount() > 0) {
            RadioButton dot = (RadioButton) (mExplanDots.getChildAt(0));
            mExplanDots.check(dot.getId());
        }
        mExplanFirstLaunchPage.setCurrentItem(0, false);
        mExplanDots.setVisibility(View.VISIBLE);
        mFirstLaunchClose.setVisibility(View.VISIBLE);
        mExplanFirstLaunchPage.setVisibility(View.VISIBLE);
    }

    /**
     * One pass of the PPT animation, chained through callbacks: the finger slides in for 700 ms,
     * the laser grows for 500 ms, then the point appears and the ripple plays on it. The ripple's
     * over callback calls this method again, so the passes repeat. The three views are hidden and
     * the ripple is stopped first, so each pass starts from a clean state.
     */
    private void restartPptAnimation() {
        finger.setVisibility(View.INVISIBLE);
        point.setVisibility(View.INVISIBLE);
        laser.setVisibility(View.INVISIBLE);
        waterWaveView.stop();

        // Centre of phone within its parent; width and height are ints, so the halves round down,
        // and an 81 pixel wide phone at x 100 gives 140.
        float x = phone.getX() + phone.getWidth() / 2;
        float y = phone.getY() + phone.getHeight() / 2;
        // Animation 1
        TranslateAnimation ani = new TranslateAnimation(x + 200, x, y + 200, y);
        ani.setDuration(700);
        ani.setFillAfter(true);
        finger.setAnimation(ani);
        finger.setVisibility(View.VISIBLE);
        ani.startNow();
        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(final Animation animation) {
                // Animation 2
                ScaleAnimation ani2 = new ScaleAnimation(1.0f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                                                Animation.RELATIVE_TO_SELF, 1.0f);
                ani2.setDuration(500);
                laser.setAnimation(ani2);
                laser.setVisibility(View.VISIBLE);
                ani2.startNow();
                ani2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        point.setVisibility(View.VISIBLE);
                        // Subtracting 50, half of the ripple's 100 pixel size, centres it on
                        // point; for example, a point at x 300 that is 20 wide puts the ripple at
                        // 260.
                        waterWaveView.setX(point.getX() - 50 + point.getWidth() / 2);
                        waterWaveView.setY(point.getY() - 50 + point.getHeight() / 2);
                        waterWaveView.setWaveOverListener(new WaterWaveView.OnWaveOverListener() {
                            @Override
                            public void onWaveOver() {
                                waterWaveView.stop();
                                restartPptAnimation();
                            }
                        });
                        waterWaveView.start();
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }
                });
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationStart(final Animation animation) {
            }

        });
    }

    /**
     * Makes the pager visible and posts the animation to it, so the animation runs after the page
     * is laid out and reads phone's position and size from that layout.
     */
    private void createPPTExplain() {
        createPPTAdapter();
        mExplanPptPage.setVisibility(View.VISIBLE);
        mExplanPptPage.post(new Runnable() {
            @Override
            public void run() {
                restartPptAnimation();
            }
        });
    }

    /**
     * Closes any open tutorial first, so only one overlay and one set of dots exist at a time,
     * then reports a fixed number and opens the chosen tutorial: gesture 0, PPT 1, first launch 2.
     */
    @Override
    public void onHelpFragmentClick(final View view) {
        exitExplain();
        if (view.getId() == R.id.gensture_explan) {
            ReportHelper.reportHelpSetting(0);
            createGestureExplain();
        } else if (view.getId() == R.id.ppt_explan) {
            ReportHelper.reportHelpSetting(1);
            createPPTExplain();
        } else if (view.getId() == R.id.first_launch_explan) {
            ReportHelper.reportHelpSetting(2);
            createUseGuidExplan();
        }
    }
}
