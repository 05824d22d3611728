/*
 * A dialog that uses the scan help theme by default and whose close button dismisses it.
 */
package com.baidu.imesceneinput.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.baidu.imesceneinput.R;

public class ScanHelpDialog extends Dialog
{

    public ScanHelpDialog(Context context)
    {
        this(context, R.style.dialog_scan_help_style);
    }

    public ScanHelpDialog(Context context, int theme)
    {
        super(context, theme);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Looked up after super.onCreate; pressing it calls dismiss, the only close path this
        // class adds.
        View closeBtn = findViewById(R.id.btn_scan_help_close);
        closeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ScanHelpDialog.this.dismiss();
            }
        });
    }

}
