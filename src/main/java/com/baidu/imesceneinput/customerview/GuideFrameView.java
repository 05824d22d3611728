/*
 * Full-screen overlay that shows one of three help sequences: a two-page gesture tutorial, a
 * single-page laser-pointer demo whose animation loops, and a five-page first-launch guide. The
 * three ViewPagers are stacked in this frame with a row of page dots above them, and all three
 * adapters read the same mViewPages list. Each show method therefore calls exitExplan first, which
 * empties the list, detaches every adapter and hides everything. The matching create method then
 * fills the list, attaches one adapter, builds one dot per page and makes that pager visible.
 */
package com.baidu.imesceneinput.customerview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.activity.FirstLaunchActivity;
import com.baidu.imesceneinput.activity.MainActivity;
import com.baidu.imesceneinput.utils.BitmapUtil;
import com.baidu.imesceneinput.utils.LocalDisplay;

import java.util.LinkedList;

/**
 * @Description : used for showing explan of gesture
 */
public class GuideFrameView extends FrameLayout {

    /**
     * 向用户解释手势功能的ViewPager
     * {@see gesture_explan_a.xml, gesture_explan_b.xml}
     */
    private ViewPager mExplanGesturePage;
    /**
     * The adapters only read the shared mViewPages, so which pager shows content depends on which
     * one has its adapter attached at the time.
     */
    private ExplanPageAdapter mExplanGesturePageAdapter;

    /**
     * 切换PPT场景手势教程与ViewPager对应
     */
    private ViewPager mExplanPptPage;
    private ExplanPageAdapter mExplanPptPageAdapter;
    /**
     * Inflated on the first laser-pointer demo and reused after that, together with the finger,
     * laser and wave views inside it.
     */
    private View pptExplanView;

    /**
     * 首次启动引导
     */
    private ViewPager mExplanFirstLaunchPage;
    private ExplanPageAdapter mExplanFirstLaunchAdapter;


    /**
     * 三个ViewPager的切换按钮
     */
    private RadioGroup mExplanDots;

    /**
     *
     * 用于教程演示PPT
     *
     *            手指覆盖光源
     *                
     *               ^
     *               ^
     *               ^
     *               ^
     *     —— —— —— ^ 
     *     ^     光源激活
     *     ^      |
     *     ^      |
     *     ^      V
     *     ^   ——P——（P点激活）
     *     ^      | 
     *     ^      |
     *     ^      |            
     */
    private View finger; // 手指
    private View laser;  // 光源
    private View point;  // 激活点(即PPT的指向位置)
    private View phone;  // 遥控器
    /**
     * Created once at 100x100 px and added inside pptExplanView's animation frame; because it is
     * 100 px wide, positioning subtracts 50 to centre it.
     */
    private WaterWaveView waterWaveView;// 激光笔击中PPT时扩散圆环的效果

    /**
     * Page list shared by all three adapters. getCount and instantiateItem read it, so it must
     * hold only the pages of the explanation that is currently attached.
     */
    private LinkedList<View> mViewPages;

    private Context mContext;

    public GuideFrameView(Context context) {
        super(context);
        init(context);
    }

    public GuideFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GuideFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public GuideFrameView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        LocalDisplay.init(mContext);

        mExplanGesturePage = new ViewPager(mContext);
        LayoutParams gestureParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mExplanGesturePage.setLayoutParams(gestureParams);
        // 遥控器页面
        mExplanPptPage = new ViewPager(mContext);
        LayoutParams pptParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mExplanGesturePage.setLayoutParams(pptParams);
        
        mExplanFirstLaunchPage = new ViewPager(mContext);
        LayoutParams firstLaunchParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mExplanFirstLaunchPage.setLayoutParams(firstLaunchParams);

        // The dot row is centred at the bottom with a 20 dp bottom margin. It stays invisible
        // until a multi-page explanation fills it.
        mExplanDots = new RadioGroup(mContext);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, LocalDisplay.dp2px(20));
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        mExplanDots.setOrientation(LinearLayout.HORIZONTAL);
        mExplanDots.setVisibility(View.INVISIBLE);
        mExplanDots.setLayoutParams(params);

        // Children are added in this order, so in the frame the dots draw above all pagers and the
        // first-launch pager draws above the other two.
        addView(mExplanGesturePage);
        addView(mExplanPptPage);
        addView(mExplanFirstLaunchPage);
        addView(mExplanDots);

        mViewPages = new LinkedList<View>();
        mExplanGesturePageAdapter = new ExplanPageAdapter();
        mExplanPptPageAdapter = new ExplanPageAdapter();
        mExplanFirstLaunchAdapter = new ExplanPageAdapter();
        // Keeps the checked dot in step with the page the user swipes to. getChildAt(position)
        // relies on the dots having been built one per page, in the same order.
        mExplanGesturePage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                RadioButton button = (RadioButton) mExplanDots.getChildAt(position);
                mExplanDots.check(button.getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Same dot syncing for the first-launch guide; the single-page laser demo has no listener.
        mExplanFirstLaunchPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                RadioButton button = (RadioButton) mExplanDots.getChildAt(position);
                mExplanDots.check(button.getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 退出手势解释，总是清理所有相关内容。内存占用很少。
     */
    public void exitExplan() {
        // Stops the wave effect of the laser demo, if that demo was ever created.
        if (waterWaveView != null) {
            waterWaveView.stop();
        }
        // Each pager sees a count of 0 only after its adapter is notified. It then lets its adapter
        // go and drops its pages, so a hidden pager never reads the list the next explanation fills.
        mViewPages.clear();
        mExplanGesturePageAdapter.notifyDataSetChanged();
        mExplanPptPageAdapter.notifyDataSetChanged();
        mExplanFirstLaunchAdapter.notifyDataSetChanged();
        mExplanGesturePage.setAdapter(null);
        mExplanPptPage.setAdapter(null);
        mExplanFirstLaunchPage.setAdapter(null);
        // Each create method rebuilds the dots, so the old ones are removed here to keep exactly
        // one dot per page.
        mExplanDots.removeAllViews();
        mExplanDots.setVisibility(View.INVISIBLE);
        mExplanGesturePage.setVisibility(View.INVISIBLE);
        mExplanPptPage.setVisibility(INVISIBLE);

        mExplanFirstLaunchPage.setVisibility(INVISIBLE);

        mExplanGesturePage.setCurrentItem(0, false);

        mExplanFirstLaunchPage.setCurrentItem(0, false);
    }

    /**
     * Fills the shared list with two inflated gesture pages and attaches the gesture adapter.
     * Notifying after setAdapter makes the pager read the new count of 2.
     */
    private void createGestureExplan() {
        View firstPage = LayoutInflater.from(mContext).inflate(R.layout.gesture_explan_a, null);
        View secondPage = LayoutInflater.from(mContext).inflate(R.layout.gesture_explan_b, null);
        // Closing from the last page goes through exitExplan, which also clears the list these
        // pages live in.
        secondPage.findViewById(R.id.explan_iknow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                exitExplan();
            }
        });

        mViewPages.clear();
        mViewPages.add(firstPage);
        mViewPages.add(secondPage);
        mExplanGesturePage.setAdapter(mExplanGesturePageAdapter);
        mExplanGesturePageAdapter.notifyDataSetChanged();

        // Each dot is a 10 dp square with 10 dp on both sides; for example, two pages give a row
        // 60 dp wide.
        int margin = LocalDisplay.dp2px(10);
        for (int i = 0; i < mViewPages.size(); i++) {
            RadioButton radioButton = (RadioButton) LayoutInflater.from(mContext).inflate(R.layout.explan_dot_item, null);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(margin, margin);
            params.setMargins(margin, 0, margin, 0);
            radioButton.setLayoutParams(params);
            mExplanDots.addView(radioButton);
        }
        // RadioGroup gives each added button an id when it has none, so checking the first child's
        // id marks page 0.
        if (mViewPages.size() > 0) {
            RadioButton button = (RadioButton) mExplanDots.getChildAt(0);
            mExplanDots.check(button.getId());
        }
        mExplanGesturePage.setCurrentItem(0, false);
        mExplanDots.setVisibility(View.VISIBLE);
        mExplanGesturePage.setVisibility(View.VISIBLE);
    }

    /**
     * Runs the demo as a chain: the finger slides in, then the laser grows, then the point appears
     * and the wave plays. The wave's end calls this method again, so the demo repeats as long as
     * the wave keeps reporting that it is over.
     */
    private void restartPptAnimation() {
        // Resets the three parts and the wave so that each loop starts from the same empty state.
        finger.setVisibility(INVISIBLE);
        point.setVisibility(INVISIBLE);
        laser.setVisibility(INVISIBLE);
        waterWaveView.stop();

        // Takes the phone centre from its laid-out position. width / 2 is integer division, so a
        // 101 px wide phone at x = 300 gives 300 + 50 = 350.
        final float phonecenterX = phone.getX() + phone.getWidth() / 2;
        final float phonecenterY = phone.getY() + phone.getHeight() / 2;

        // 手指覆盖虚拟的光源(从右下方到遥控器中间)
        final TranslateAnimation animation = new TranslateAnimation(phonecenterX + 200,
                phonecenterX, phonecenterY + 200, phonecenterY);
        // The four values are offsets from the finger's own layout position. The finger moves from
        // the phone centre plus 200 px right and down to the phone centre over 700 ms, and
        // fillAfter keeps it at the end point.
        animation.setDuration(700);
        animation.setFillAfter(true);

        finger.setAnimation(animation);
        finger.setVisibility(VISIBLE); // 注意，这里不能使用setX,setY的方式，因为渲染会滞后，动画会突兀。渲染之后再绘制动画
        animation.startNow();

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 虚拟激光笔从无到有
                final ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, 0.1f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1);
                // Scales only vertically, from 10% to full height, with the pivot at the bottom
                // centre, so the laser grows upward from its base over 500 ms.
                scaleAnimation.setDuration(500);
                laser.setAnimation(scaleAnimation);
                laser.setVisibility(VISIBLE);
                scaleAnimation.startNow();
                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The wave view is 100 px square, so adding half the point's size and
                        // subtracting 50 centres it on the point. For example, a point at x = 400
                        // with width 20 puts the wave at x = 360.
                        point.setVisibility(VISIBLE);
                        // 移动声波到交点
                        waterWaveView.setX(point.getX() - 50 + point.getWidth() / 2);
                        waterWaveView.setY(point.getY() - 50 + point.getHeight() / 2);

                        // The listener is replaced on each pass, so only the latest one starts the
                        // next loop.
                        waterWaveView.setWaveOverListener(new WaterWaveView.OnWaveOverListener() {
                            @Override
                            public void onWaveOver() {
                                waterWaveView.stop();
                                // 再播一遍
                                restartPptAnimation();
                            }
                        });
                        waterWaveView.start();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    private void createPptExplan() {
        // The demo page is inflated once and reused; the views below are looked up again each time
        // it is shown.
        if(pptExplanView == null) {
            pptExplanView = LayoutInflater.from(mContext).inflate(R.layout.ppt_explan, null);
        }

        finger = pptExplanView.findViewById(R.id.finger);
        phone = pptExplanView.findViewById(R.id.phone);
        laser = pptExplanView.findViewById(R.id.laser);
        point = pptExplanView.findViewById(R.id.point);

        pptExplanView.findViewById(R.id.ppt_explan_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                exitExplan();
            }
        });
        FrameLayout animationLayout = (FrameLayout) pptExplanView.findViewById(R.id.ppt_explan_animation_frame);
        // The wave view is added to the animation frame only once, since pptExplanView and its
        // children persist between showings.
        if (waterWaveView == null) {
            waterWaveView = new WaterWaveView(mContext);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
            waterWaveView.setLayoutParams(params);
            animationLayout.addView(waterWaveView);
        }
        // exitExplan has just emptied the list, so the demo becomes its only page.
        mViewPages.add(pptExplanView);
        mExplanPptPage.setAdapter(mExplanPptPageAdapter);
        mExplanPptPageAdapter.notifyDataSetChanged();
        mExplanPptPage.setVisibility(VISIBLE);
        // Posted so the first loop starts after layout, when phone and point have real positions
        // and sizes. Run right away, getX and getWidth could still return 0.
        mExplanPptPage.post(new Runnable() {
            @Override
            public void run() {
                restartPptAnimation();
            }
        });
    }


    /**
     * Each show method clears the previous explanation first, because all the adapters share one
     * page list.
     */
    public void showGesterExplan() {
        exitExplan();
        createGestureExplan();
    }

    public void showPptExplan() {
        exitExplan();
        createPptExplan();
    }

    public void showFirstLaunchExplain() {
        exitExplan();
        createFirstLaunchExplan();
    }

    /**
     * Builds four image pages and a last page with exit and privacy buttons, shows five dots, and
     * starts at page 0.
     */
    private void createFirstLaunchExplan() {

        View firstPage = BitmapUtil.createBitmapLayout(getResources(),
                R.mipmap.img_novice_01, mContext);
        View secondPage = BitmapUtil.createBitmapLayout(getResources(),
                R.mipmap.img_novice_02, mContext);
        View thirdPage = BitmapUtil.createBitmapLayout(getResources(),
                R.mipmap.img_novice_03, mContext);
        View fourthPage = BitmapUtil.createBitmapLayout(getResources(),
                R.mipmap.img_novice_04, mContext);
        FrameLayout lastPage = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.guide_pager_e, null);
        final View imgView = BitmapUtil.createImageView(getResources(),
                R.mipmap.img_novice_05, mContext);
        // Inserted at index 0 so the image draws beneath the layout's own buttons in the
        // FrameLayout.
        lastPage.addView(imgView, 0);

        lastPage.findViewById(R.id.first_launch_explan_exit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expects this view to be hosted in FirstLaunchActivity; in any other host the
                // cast throws ClassCastException.
                FirstLaunchActivity activity = (FirstLaunchActivity) mContext;
                ImageView closeView = (ImageView) activity.findViewById(R.id.first_launch_explan_close);
                if (closeView != null) {
                    closeView.setVisibility(View.GONE);
                }
                exitExplan();
                // Opens the main screen and finishes the guide, so pressing back does not return
                // to it.
                activity.startActivity(new Intent(mContext.getApplicationContext(), MainActivity.class));
                activity.finish();
            }
        });
        lastPage.findViewById(R.id.first_privacy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirstLaunchActivity activity = (FirstLaunchActivity) mContext;

                // Opens the privacy page in a browser that the user picks from a system chooser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.baidu.com/duty/yinsiquan.html"));
                //----下面是通过选择器的方式调用系统浏览器
                //--1   创建选择器
                Intent chooser = Intent.createChooser(intent, "请选择浏览器");


                //--2   启动选择器
                activity.startActivity(chooser);

            }
        });

        mViewPages.clear();
        mViewPages.add(firstPage);
        mViewPages.add(secondPage);
        mViewPages.add(thirdPage);
        mViewPages.add(fourthPage);
        mViewPages.add(lastPage);
        mExplanFirstLaunchPage.setAdapter(mExplanFirstLaunchAdapter);
        mExplanFirstLaunchAdapter.notifyDataSetChanged();

        int margin = LocalDisplay.dp2px(10);
        for (int i = 0; i < mViewPages.size(); i++) {
            RadioButton radioButton = (RadioButton) LayoutInflater.from(mContext).inflate(R.layout.explan_dot_item, null);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(margin, margin);
            params.setMargins(margin, 0, margin, 0);
            radioButton.setLayoutParams(params);
            mExplanDots.addView(radioButton);
        }
        if (mViewPages.size() > 0) {
            RadioButton button = (RadioButton) mExplanDots.getChildAt(0);
            mExplanDots.check(button.getId());
        }
        mExplanFirstLaunchPage.setCurrentItem(0, false);
        mExplanDots.setVisibility(View.VISIBLE);
        mExplanFirstLaunchPage.setVisibility(View.VISIBLE);
    }

    /**
     * Adapter with no state of its own over the shared mViewPages. Its count and pages change
     * whenever that list changes, which is why every change is followed by notifyDataSetChanged.
     */
    class ExplanPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mViewPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the list's view itself and returns that same view as the page key, matching the
            // identity check in isViewFromObject.
            container.addView(mViewPages.get(position));
            return mViewPages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page itself is removed: the list may already hold the next explanation's pages.
            container.removeView((View) object);
        }
    }
}
