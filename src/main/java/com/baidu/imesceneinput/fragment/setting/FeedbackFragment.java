/*
 * Collects a feedback category, a message and a contact from a form and, on submit, sends them as
 * one analytics event through StatService, then leaves the screen by popping the back stack.
 * onCreateView must run first, because the click handler reads the views it caches. The submit
 * button is the only click source wired up.
 */
package com.baidu.imesceneinput.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.application.SceneInputApp;
import com.baidu.imesceneinput.customerview.ToastHelper;
import com.baidu.imesceneinput.fragment.SIBaseFragment;
import com.baidu.imesceneinput.utils.NetStatus;
import com.baidu.mobstat.StatService;

public final class FeedbackFragment extends SIBaseFragment implements View.OnClickListener {

    public static final String TAG = "FeedbackFragment";

    private RadioGroup radioGroup;

    private EditText mContent;
    private EditText mContact;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_feedback, container, false);

        v.findViewById(R.id.submit).setOnClickListener(this);

        radioGroup = (RadioGroup) v.findViewById(R.id.feedback_radio);
        mContent = (EditText) v.findViewById(R.id.content);
        mContact = (EditText) v.findViewById(R.id.contact);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Input is checked in order: empty text, then more than 200 characters (CharSequence
        // length, so UTF-16 units), then no network. The first failure shows a toast and returns
        // without sending anything.
        CharSequence inputText = mContent.getText();
        if (inputText.length() == 0) {
            ToastHelper.showToast(SceneInputApp.getApplicationCtx(), "反馈内容不能为空", Toast.LENGTH_SHORT);
            return;
        } else if (inputText.length() > 200) {
            ToastHelper.showToast(SceneInputApp.getApplicationCtx(), "反馈内容字数不能超过200字", Toast.LENGTH_SHORT);
            return;
        } else if (NetStatus.INSTANCE.getState() == NetStatus.State.NOT_CONNECTED) {
            ToastHelper.showToast(SceneInputApp.getApplicationCtx(), "网络不可用", Toast.LENGTH_SHORT);
            return;
        }

        if (v.getId() == R.id.submit) {

            int id = radioGroup.getCheckedRadioButtonId();
            // Defaults to 1 when no radio button is checked (getCheckedRadioButtonId returns -1),
            // so an unselected form is reported as the first category.
            int index = 1;
            if (id == R.id.product_advice) {
                index = 1;
            } else if (id == R.id.question_feedback) {
                index = 2;
            } else if (id == R.id.other) {
                index = 3;
            }

            CharSequence content = mContent.getText();
            CharSequence contact = mContact.getText();

            // Packs the fields into one label joined by "**"; for example, category 2, text "slow"
            // and an empty contact give "2**slow**".
            StatService.onEvent(SceneInputApp.getApplicationCtx(), "feedback", Integer.toString(index) + "**" + content
                    + "**" + contact);

            ToastHelper.showToast(SceneInputApp.getApplicationCtx(), "提交成功", Toast.LENGTH_SHORT);

            // Closes this screen after the event is sent; the form fields are not cleared first.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
