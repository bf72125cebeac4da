/*
 * Shows a titleless two-choice dialog that, when yes is pressed, hands the chosen option to its
 * OnSocialSelect listener as the code "3" or "4" and then closes.
 */
package com.calririo.calririo.dialogbox;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.calririo.calririo.R;

public class SocialDialogBox extends Dialog implements
        android.view.View.OnClickListener {
    public Dialog d;
    private Button yes;
    /**
     * The initial "0" is replaced in onCreate before any click can arrive.
     */
    public String SELECTED = "0";
    private Context mContext;

    private ImageButton radioReport1;
    private ImageButton radioReport2;

    private OnSocialSelect mListener;

    public SocialDialogBox(Context context, OnSocialSelect listener) {
        super(context);
        mContext = context;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_social_dialog_box);
        yes = (Button) findViewById(R.id.btn_yes);

        radioReport1 = (ImageButton) findViewById(R.id.radio_report_1);
        radioReport2 = (ImageButton) findViewById(R.id.radio_report_2);

        // Preselects the first choice, so pressing yes without a tap passes "3".
        SELECTED = "3";

        radioReport1.setOnClickListener(this);
        radioReport2.setOnClickListener(this);

        yes.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_yes:
                // The listener is called without a null check, so the constructor must be given a
                // non-null listener. It runs before dismiss.
                mListener.onSelectSocial(SELECTED);
                dismiss();
                break;
            case R.id.radio_report_1:
                radioReport1.setImageResource(R.drawable.ic_skin_active);
                radioReport2.setImageResource(R.drawable.ic_skin_inactive);
                SELECTED = "3";
                break;
            case R.id.radio_report_2:
                radioReport1.setImageResource(R.drawable.ic_skin_inactive);
                radioReport2.setImageResource(R.drawable.ic_skin_active);
                SELECTED = "4";
                break;
            default:
                break;
        }
    }

    /**
     * Receives "3" for the first radio and "4" for the second.
     */
    public interface OnSocialSelect {
        void onSelectSocial(String selected);
    }
}
