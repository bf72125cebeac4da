/*
 * A plain Dialog that asks the user to confirm. Its four public strings set the button labels, the
 * title and the body, and they are copied into the views in onCreate, so change them after
 * construction but before the dialog is first shown. Tapping yes runs the OnActivation callback
 * and then dismisses, while tapping no only dismisses.
 */
package com.calririo.calririo.dialogbox;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calririo.calririo.R;

/**
 * Custom dialog with 2 buttons (Yes & No) (It can be customized with custom Yes & No buttons, Title & Body)
 */
public class Warning2Buttons extends Dialog implements android.view.View.OnClickListener {

    public String Yes_button = "Done";
    public String No_button = "Close";
    public String Title = "Warning!";
    public String Body = " ";
    private OnActivation mListener;

    public Warning2Buttons(Context context, OnActivation listener) {
        super(context);
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_yes:
                // No break follows, so after the callback runs control falls into the btn_no case
                // and yes also dismisses.
                mListener.onActivate();
            case R.id.btn_no:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_warning2_buttons);
        Button yes_button = (Button) findViewById(R.id.btn_yes);
        Button no_button = (Button) findViewById(R.id.btn_no);
        TextView title = (TextView) findViewById(R.id.dialogBox_title);
        TextView body = (TextView) findViewById(R.id.dialogBox_body);

        yes_button.setText(Yes_button);
        no_button.setText(No_button);
        title.setText(Title);
        body.setText(Body);
        yes_button.setOnClickListener(this);
        no_button.setOnClickListener(this);
    }

    /**
     * Callback run only when the yes button is tapped, before the dialog closes.
     */
    public interface OnActivation{
        void onActivate();
    }
}
