/*
 * Shows a non-cancelable, title-less download dialog whose SeekBar displays progress that callers
 * push in through setProgress.
 */
package com.baidu.imesceneinput.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;

import com.baidu.imesceneinput.R;

public class DownloadFragment extends DialogFragment {
    private View rootView;
    private SeekBar mSeekBar;

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    public DownloadFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user cannot cancel it with back or an outside touch, so it closes only when code
        // dismisses it.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().getDecorView().setBackgroundResource(R.drawable.bg_popup);
        rootView = inflater.inflate(R.layout.fragment_download, container, false);
        mSeekBar = (SeekBar) rootView.findViewById(R.id.download_progress);
        return rootView;
    }

    public void setProgress(int progress){
        // mSeekBar is null until onCreateView runs, so progress set earlier is dropped rather than
        // stored; SeekBar clamps the value to its own range.
        if(mSeekBar != null) {
            mSeekBar.setProgress(progress);
        }
    }
}
