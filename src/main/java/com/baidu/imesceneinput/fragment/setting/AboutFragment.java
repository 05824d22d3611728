/*
 * Inflates the about page and fills in its version line each time the view is created; it keeps no
 * state.
 */
package com.baidu.imesceneinput.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.fragment.SIBaseFragment;
import com.baidu.imesceneinput.utils.VersionHelper;

/**
 * Shows the app's name and version.
 */
public final class AboutFragment extends SIBaseFragment {

    public static final String TAG = "AboutFragment";

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_about, container, false);

        TextView version = (TextView) v.findViewById(R.id.about_version);
        // The label text is fixed in code, and VersionHelper supplies the version that follows it.
        version.setText("版本 " + VersionHelper.getAppVersion());

        return v;
    }
}
