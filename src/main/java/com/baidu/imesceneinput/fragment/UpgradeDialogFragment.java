/*
 * Shows an upgrade prompt whose banner, text, close button and button actions are all set from
 * RooUpdate.INSTANCE when the view is built. The two type strings read there decide which
 * ReportHelper call is made and which UpdateEvents event is posted on EventBus when the user
 * confirms or closes. Touching outside does nothing, and the back key is handled by a key
 * listener: it is ignored under the "force" policy and otherwise acts like the close icon.
 * onResume sizes the window to two thirds of the display width on a transparent background.
 */
package com.baidu.imesceneinput.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.events.UpdateEvents;
import com.baidu.imesceneinput.update.RooUpdate;
import com.baidu.imesceneinput.utils.BDLog;

import org.greenrobot.eventbus.EventBus;

public class UpgradeDialogFragment extends DialogFragment {

    private Button mBtnUpgrade;
    private ImageView mBanner;


    private Bitmap mBannerBitmap;
    private TextView mTvContent;
    private ImageView mIvClose;
    private String mStrWording;
    private String mStrPolicy;
    /**
     * Both type strings start empty and are replaced in initView; in onSure and onCancel any value
     * other than "appupdate" is handled as a PC update.
     */
    private String mTypeAPPOrPC = ""; // "appupdate" or "pcupdate"
    private String mTypeStartOrConnect = ""; // "appstartup" or connect

    public UpgradeDialogFragment() {
    }

    public static UpgradeDialogFragment newInstance() {
        return new UpgradeDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.dialog_upgrade, container, false);
        // With the dialog not cancelable, back presses reach only the key listener set below,
        // which decides whether they close the dialog.
        setCancelable(false);
        initView(layoutView);
        // The dialog already exists when onCreateView runs, so its key listener can be attached
        // here.
        interruptBackKeyEvent();
        return layoutView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    private void initView(View layoutView) {
        // The type strings are read before the banner is chosen because the fallback banner
        // depends on them.
        mTypeAPPOrPC = RooUpdate.INSTANCE.getTypePCOrAPP();
        mTypeStartOrConnect = RooUpdate.INSTANCE.getTypeStartOrConnect();
        mBanner = (ImageView) layoutView.findViewById(R.id.ivBanner);
        mBannerBitmap = RooUpdate.INSTANCE.getBitmap();
        // A bitmap supplied by RooUpdate wins; only without one does the type pick a bundled
        // banner, "pcupdate" giving the PC banner and any other value the app banner.
        if (mBannerBitmap != null) {
            mBanner.setImageBitmap(mBannerBitmap);
        } else {
            if (mTypeAPPOrPC.compareTo("pcupdate") == 0) {
                mBanner.setImageResource(R.mipmap.pcupdate_popup_banner);
            } else {
                mBanner.setImageResource(R.mipmap.game_popup_upgrade_banner);
            }
        }

        mTvContent = (TextView) layoutView.findViewById(R.id.tvContent);
        mStrWording = RooUpdate.INSTANCE.getWording();
        // Without wording the text from the layout stays in place.
        if (mStrWording != null) {
            mTvContent.setText(mStrWording);
        }

        mBtnUpgrade = (Button) layoutView.findViewById(R.id.btnUpgrade);
        mBtnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSure();
            }
        });

        mIvClose = (ImageView) layoutView.findViewById(R.id.ivClose);
        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        mStrPolicy = RooUpdate.INSTANCE.getPolicy();
        if (mStrPolicy != null) {
            // Under the "force" policy the close icon is made INVISIBLE, which keeps its space in
            // the layout, so the upgrade button is the only way out of the dialog.
            if (mStrPolicy.compareTo("force") == 0) {
                mIvClose.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        BDLog.i("UpgradeDialogFragment", "onResume");
        super.onResume();
        try {
            Point size = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(size);
            Window window = getDialog().getWindow();
            // The width is two thirds of the display, for example 720 pixels on a 1080-pixel-wide
            // screen, and the height keeps its current value; the transparent background lets the
            // layout's own drawable show, and the try block catches a missing activity or dialog.
            window.setLayout(size.x * 2 / 3, window.getAttributes().height);
            window.setBackgroundDrawable(new ColorDrawable(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSure() {
        // Confirming reports code 0: an app update reports through the startup or connect call
        // depending on what triggered the prompt, anything else reports a PC connect, and the
        // matching confirm event is posted before the dialog closes.
        if (mTypeAPPOrPC.compareTo("appupdate") == 0) {
            if (mTypeStartOrConnect.compareTo("appstartup") == 0) {
                // report
                ReportHelper.reportAPPStartup(0);
            } else {
                // report
                ReportHelper.reportAPPConnect(0);
            }
            EventBus.getDefault().post(new UpdateEvents.ConfirmAPPUpdateEvent());
        } else {
            // report
            ReportHelper.reportPCConnect(0);
            EventBus.getDefault().post(new UpdateEvents.ConfirmPCUpdateEvent());
        }

        dismiss();
    }

    private void onCancel() {
        // Closing reports code 1 through the same branches as onSure, but posts one
        // CancelUpdateEvent whatever the type.
        if (mTypeAPPOrPC.compareTo("appupdate") == 0) {
            if (mTypeStartOrConnect.compareTo("appstartup") == 0) {
                // report
                ReportHelper.reportAPPStartup(1);
            } else {
                // report
                ReportHelper.reportAPPConnect(1);
            }
        } else {
            // report
            ReportHelper.reportPCConnect(1);
        }
        EventBus.getDefault().post(new UpdateEvents.CancelUpdateEvent());

        dismiss();
    }

    /**
     * interrupt the back key event when updating is forced
     */
    private void interruptBackKeyEvent() {
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up of back is handled, so one press runs onCancel once rather than
                // on both down and up; returning true under "force" consumes the key and leaves
                // the dialog open.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (mStrPolicy != null && mStrPolicy.compareTo("force") == 0) {
                        return true;
                    } else {
                        onCancel();
                    }
                } else {
                    return false;
                }
                return false;
            }
        });
    }

}
