/*
 * Shows a two-button confirm dialog, or a one-button warning, whose texts and style come from
 * Builder or from newInstance plus setParams. Button clicks go through onClick to an
 * OnDialogClickListener and then dismiss the dialog. Texts and style survive recreation through
 * onSaveInstanceState and onCreate. The listener is not saved and is restored only through
 * onAttach, when the host activity implements OnDialogClickListener.
 */
package com.baidu.imesceneinput.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.imesceneinput.R;

public class AlertDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String DIALOG_TITLE = "dialog_title";
    private static final String DIALOG_WORDING = "dialog_wording";
    private static final String CANCEL_TEXT = "dialog_cancel_text";
    private static final String SURE_TEXT = "dialog_sure_text";
    private static final String DIALOG_STYLE = "dialog_style";// 自定义弹框样式

    /**
     * The two accepted styles: DIALOG_ALERT shows both buttons, while DIALOG_WARNING hides the
     * cancel button and separator and recolours the sure button.
     */
    public static final int DIALOG_ALERT = 1;
    public static final int DIALOG_WARNING = 2;

    /**
     * Applied through setCancelable in onCreate; only Builder sets it, and it is not written to
     * the saved state, so a recreated dialog falls back to false.
     */
    private boolean bCancelable = false;

    private String mStrTitle;
    private String mStrWording;
    private String mStrCancel;
    private String mStrSure;
    private Button mBtnSure;
    private Button mBtnCancel;

    /**
     * Any value other than DIALOG_WARNING renders like DIALOG_ALERT, since onCreateView tests only
     * for DIALOG_WARNING.
     */
    private int style;// 自定义弹框样式

    /*for callback*/
    private OnFragmentInteractionListener mListener;
    /**
     * Set by Builder, setCallBack or onAttach, and whichever runs last wins; onAttach replaces it
     * only when the activity implements the interface.
     */
    private OnDialogClickListener mDialogClickListener;

    @Deprecated
    public AlertDialogFragment() {
    }

    /**
     * Old form of Builder: style is DIALOG_ALERT or DIALOG_WARNING; the texts come from setParams.
     */
    public static AlertDialogFragment newInstance(int style) {
        // Uses the Builder defaults ("确定" and "取消" button texts, empty title and body) with the
        // given style; an unknown style stays DIALOG_ALERT.
        return new Builder().setStyle(style).build();
    }

    /**
     * Old form of the Builder setters. An empty title hides the title, as in Builder.
     */
    public void setParams(String title, String wording, String sure, String cancel) {
        // Unlike the Builder setters, nulls are stored as given; a null sure or cancel text keeps
        // the layout's own button text, and a null body shows as empty text.
        mStrTitle = title;
        mStrWording = wording;
        mStrSure = sure;
        mStrCancel = cancel;
    }

    public void setCallBack(OnDialogClickListener listener) {
        mDialogClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnSure) {
            onSure();
        } else if (v == mBtnCancel) {
            onCancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Empty or null texts are skipped, so after restore getString returns null for them.
        // onCreateView treats a null title like an empty one and keeps the layout text for null
        // buttons; for example, the default title "" is not saved and comes back null, still
        // hidden.
        if (!TextUtils.isEmpty(mStrTitle)) {
            outState.putString(DIALOG_TITLE, mStrTitle);
        }
        if (!TextUtils.isEmpty(mStrWording)) {
            outState.putString(DIALOG_WORDING, mStrWording);
        }
        if (!TextUtils.isEmpty(mStrSure)) {
            outState.putString(SURE_TEXT, mStrSure);
        }
        if (!TextUtils.isEmpty(mStrCancel)) {
            outState.putString(CANCEL_TEXT, mStrCancel);
        }
        outState.putInt(DIALOG_STYLE, style);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(bCancelable);

        // Saved values replace the field defaults, because a recreated instance comes from the
        // no-argument constructor and never passed through Builder.
        if (savedInstanceState != null) {
            mStrTitle = savedInstanceState.getString(DIALOG_TITLE);
            mStrWording = savedInstanceState.getString(DIALOG_WORDING);
            mStrSure    = savedInstanceState.getString(SURE_TEXT);
            mStrCancel  = savedInstanceState.getString(CANCEL_TEXT);
            style       = savedInstanceState.getInt(DIALOG_STYLE);
        }
    }

    private void onSure() {
        if (mDialogClickListener != null) {
            mDialogClickListener.onSure();
        }
        // Sure dismisses while allowing state loss, so it does not fail if state was already
        // saved; cancel uses plain dismiss.
        dismissAllowingStateLoss();
    }

    private void onCancel() {
        if (mDialogClickListener != null) {
            mDialogClickListener.onCancel();
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the dialog content is set, which DialogFragment does after onCreateView
        // returns; bg_popup then replaces the window background.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().getDecorView().setBackgroundResource(R.drawable.bg_popup);

        View view = inflater.inflate(R.layout.fragment_alert_dialog, container, false);
        mBtnSure = (Button) view.findViewById(R.id.sure_button);
        mBtnCancel = (Button) view.findViewById(R.id.cancel_button);
        TextView tvTitle = (TextView) view.findViewById(R.id.title);
        // The warning style leaves a single sure button: cancel and the separator are removed from
        // the layout, and the sure text takes the dialog_guide colour.
        if (style == DIALOG_WARNING) {
            mBtnCancel.setVisibility(View.GONE);
            view.findViewById(R.id.sep).setVisibility(View.GONE);
            mBtnSure.setTextColor(getResources().getColor(R.color.dialog_guide));
        }

        if (!TextUtils.isEmpty(mStrTitle)) {
            tvTitle.setText(mStrTitle);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        TextView tvWording = (TextView) view.findViewById(R.id.wording);
        tvWording.setText(mStrWording);

        mBtnSure.setOnClickListener(this);
        if (mStrSure != null) {
            mBtnSure.setText(mStrSure);
        }
        mBtnCancel.setOnClickListener(this);
        if (mStrCancel != null) {
            mBtnCancel.setText(mStrCancel);
        }

        // BACK KEY is over riddened
        interruptBackKeyEvent();

        return view;
    }

    private void interruptBackKeyEvent() {
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is handled on key-up only: it dismisses without calling the click listener
                // and consumes the event, while key-down returns false and falls through to
                // default handling.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnDialogClickListener) {
            mDialogClickListener = (OnDialogClickListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Adds the fragment with a plain commit, which throws IllegalStateException once the
        // manager's state is saved; showAllowingStateLoss is the variant that tolerates this.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commit();
    }

    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public interface OnDialogClickListener {
        void onSure();

        void onCancel();
    }

    public static class Builder {
        private boolean bCanCancel = false;
        private String  mStrTitle  = "";
        private String  mStrWording = "";
        private String  mStrSure   = "确定";
        private String  mStrCancel = "取消";
        private int     style      = DIALOG_ALERT;
        private OnDialogClickListener mDialogClickListener;

        public Builder setCanCancel(boolean value) {
            bCanCancel = value;
            return this;
        }

        /**
         * Null arguments are ignored so the default stays, and setStyle likewise ignores values
         * other than the two styles.
         */
        public Builder setTitle(String strTitle) {
            if (strTitle != null) {
                mStrTitle = strTitle;
            }
            return this;
        }

        public Builder setContent(String strContent) {
            if (strContent != null) {
                mStrWording = strContent;
            }
            return this;
        }

        public Builder setSureText(String strSure) {
            if (strSure != null) {
                mStrSure = strSure;
            }
            return this;
        }

        public Builder setCancelText(String strCancel) {
            if (strCancel != null) {
                mStrCancel = strCancel;
            }
            return this;
        }

        public Builder setStyle(int style) {
            if (style == DIALOG_ALERT || style == DIALOG_WARNING) {
                this.style = style;
            }
            return this;
        }

        public Builder setListener(OnDialogClickListener listener) {
            mDialogClickListener = listener;
            return this;
        }

        public AlertDialogFragment build() {
            AlertDialogFragment fragment = new AlertDialogFragment();
            // Fields are assigned directly, not through arguments, so they survive recreation only
            // through onSaveInstanceState.
            fragment.bCancelable        = bCanCancel;
            fragment.mStrTitle          = mStrTitle;
            fragment.mStrWording        = mStrWording;
            fragment.mStrSure           = mStrSure;
            fragment.mStrCancel         = mStrCancel;
            fragment.style              = style;
            fragment.mDialogClickListener = mDialogClickListener;
            return fragment;
        }
    }
}
