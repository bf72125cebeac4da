/*
 * Shows a titleless dialog where the user picks a reason and then either reports a story or blocks
 * a user with a POST request. The request methods are static, so they read the caller-set static
 * fields and close the dialog through instance rather than this. The three reason labels come from
 * key-value rows stored for UID. When none is stored, LocalAPI is asked for them instead. A
 * successful response hides the view in BID, notifies SwipeFragment and shows a confirming toast.
 */
package com.calririo.calririo.dialogbox;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calririo.calririo.LocalAPI;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;
import com.calririo.calririo.swipe.SwipeFragment;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * UID, CID and BID must be set on the static fields before show(); the network callbacks read
 * them, and instance always points to the most recently constructed dialog.
 */
public class ReportDialogBox extends Dialog implements
        android.view.View.OnClickListener {
    public Dialog d;
    public static ReportDialogBox instance = null;
    public static View BID = null;
    public static String CID = null;
    public static String UID = null;
    private Button yes;
    private Button no;
    /**
     * Static so the static request methods can post and toast with it. Each new dialog overwrites
     * it.
     */
    private static Context mContext;
    private KeyValueDbHelper dbHelper;
    /**
     * The selected reason, set back to 1 (the layout's choice) by each new dialog; 99 means block
     * the user instead of reporting.
     */
    private static int rTYPE = 1;
    private ImageButton radioReport1;
    private ImageButton radioReport2;
    private ImageButton radioReport3;
    private ImageButton radioReport99;

    public static final String REPORT_QUISTION_1 = "REPORT_QUISTION_1";
    public static final String REPORT_QUISTION_2 = "REPORT_QUISTION_2";
    public static final String REPORT_QUISTION_3 = "REPORT_QUISTION_3";

    public ReportDialogBox(Context context) {
        super(context);
        mContext = context;
        instance = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_report_dialog_box);
        // Resets the choice so a leftover value from an earlier dialog, such as 99, cannot carry
        // over into this one.
        rTYPE = 1;
        yes = (Button) findViewById(R.id.btn_yes);
        no = (Button) findViewById(R.id.btn_no);

        radioReport1 = (ImageButton) findViewById(R.id.radio_report_1);
        radioReport2 = (ImageButton) findViewById(R.id.radio_report_2);
        radioReport3 = (ImageButton) findViewById(R.id.radio_report_3);
        radioReport99 = (ImageButton) findViewById(R.id.radio_report_99);

        radioReport1.setOnClickListener(this);
        radioReport2.setOnClickListener(this);
        radioReport3.setOnClickListener(this);
        radioReport99.setOnClickListener(this);

        yes.setOnClickListener(this);
        no.setOnClickListener(this);

        TextView qs1 = (TextView) findViewById(R.id.report_quistion_1);
        TextView qs2 = (TextView) findViewById(R.id.report_quistion_2);
        TextView qs3 = (TextView) findViewById(R.id.report_quistion_3);
        dbHelper = KeyValueDbHelper.getInstance(mContext);
        // Map keyed by stored name, read once here to decide which reasons are offered.
        final Map<String, KeyValueDbHelper.KeyValue> values = dbHelper.loadAllValues(UID);
        // The stored labels are used only when at least one of the three question keys exists for
        // this user.
        if (values.containsKey(REPORT_QUISTION_1) || values.containsKey(REPORT_QUISTION_2) || values.containsKey(REPORT_QUISTION_3)) {
            // A question that is absent or stored with a null value has its radio and label hidden
            // with INVISIBLE, which keeps their space in the layout. For example, if only
            // REPORT_QUISTION_2 is stored, radios 1 and 3 disappear and label 2 shows the stored
            // text.
            if (!values.containsKey(REPORT_QUISTION_1) || values.get(REPORT_QUISTION_1).value == null) {
                radioReport1.setVisibility(View.INVISIBLE);
                qs1.setVisibility(View.INVISIBLE);
            } else {
                qs1.setText(values.get(REPORT_QUISTION_1).value);
            }

            if (!values.containsKey(REPORT_QUISTION_2) || values.get(REPORT_QUISTION_2).value == null) {
                radioReport2.setVisibility(View.INVISIBLE);
                qs2.setVisibility(View.INVISIBLE);
            } else {
                qs2.setText(values.get(REPORT_QUISTION_2).value);
            }
            if (!values.containsKey(REPORT_QUISTION_3) || values.get(REPORT_QUISTION_3).value == null) {
                radioReport3.setVisibility(View.INVISIBLE);
                qs3.setVisibility(View.INVISIBLE);
            } else {
                qs3.setText(values.get(REPORT_QUISTION_3).value);
            }
        } else {
            // With none of the three keys stored, the labels keep their layout text and
            // LocalAPI.getUserReport is called with the context and UID.
            LocalAPI.getUserReport(mContext, UID);
        }

    }

    @Override
    public void onClick(View v) {
        // One handler serves all six buttons. Each radio lights only itself and records its number
        // in rTYPE, yes sends the request, and no closes the dialog.
        switch (v.getId()) {
            case R.id.btn_yes:
                // The default type 1 is sent if no radio was tapped.
                if (rTYPE == 99) {
                    BlockUser();
                } else {
                    ReportStory();
                }
                break;
            case R.id.btn_no:
                dismiss();
                break;
            case R.id.radio_report_1:
                radioReport1.setImageResource(R.drawable.ic_skin_active);
                radioReport2.setImageResource(R.drawable.ic_skin_inactive);
                radioReport3.setImageResource(R.drawable.ic_skin_inactive);
                radioReport99.setImageResource(R.drawable.ic_skin_inactive);
                rTYPE = 1;
                Log.e("YES", "radio_report_1");
                break;
            case R.id.radio_report_2:
                radioReport1.setImageResource(R.drawable.ic_skin_inactive);
                radioReport2.setImageResource(R.drawable.ic_skin_active);
                radioReport3.setImageResource(R.drawable.ic_skin_inactive);
                radioReport99.setImageResource(R.drawable.ic_skin_inactive);
                rTYPE = 2;
                break;
            case R.id.radio_report_3:
                radioReport1.setImageResource(R.drawable.ic_skin_inactive);
                radioReport2.setImageResource(R.drawable.ic_skin_inactive);
                radioReport3.setImageResource(R.drawable.ic_skin_active);
                radioReport99.setImageResource(R.drawable.ic_skin_inactive);
                rTYPE = 3;
                break;
            case R.id.radio_report_99:
                radioReport1.setImageResource(R.drawable.ic_skin_inactive);
                radioReport2.setImageResource(R.drawable.ic_skin_inactive);
                radioReport3.setImageResource(R.drawable.ic_skin_inactive);
                radioReport99.setImageResource(R.drawable.ic_skin_active);
                rTYPE = 99;
                break;
            default:
                break;
        }
    }

    /**
     * Posts fb_id, cid and the reason number as text to the report endpoint, for example type "3"
     * after the third radio is tapped.
     */
    private static void ReportStory() {
        Map<String, String> mData = new HashMap<>();
        mData.put("fb_id", UID);
        mData.put("cid", CID);
        mData.put("type", "" + rTYPE);
        VolleyRequest volleyRequest = new VolleyRequest();
        volleyRequest.postRequest(mContext, "report", mData, new VolleyListener() {
            @Override
            public void onFetchStart() {
            }

            @Override
            public void onFetchComplete(JSONObject response) {
                // The callback is static-context code with no this, so it closes the most recent
                // dialog through instance.
                ReportDialogBox.BID.setVisibility(View.INVISIBLE);
                SwipeFragment.reportdismiss();
                Toast.makeText(mContext, "We have received your report.", Toast.LENGTH_LONG).show();
                instance.dismiss();
            }

            // Nothing happens on failure, so the dialog stays open and yes can be pressed again.
            @Override
            public void onFetchFailure(String msg) {

            }
        }, "https://api.example/api/v1/story_read/index.php/");
    }

    /**
     * Posts to report/user_block with the same fb_id and cid as ReportStory, but sends no type.
     */
    private static void BlockUser() {
        Map<String, String> mData = new HashMap<>();
        mData.put("fb_id", UID);
        mData.put("cid", CID);
        VolleyRequest volleyRequest = new VolleyRequest();
        volleyRequest.postRequest(mContext, "report/user_block", mData, new VolleyListener() {
            @Override
            public void onFetchStart() {
            }

            @Override
            public void onFetchComplete(JSONObject response) {
                // Runs the same success steps as ReportStory, with a different toast text.
                ReportDialogBox.BID.setVisibility(View.INVISIBLE);
                SwipeFragment.reportdismiss();
                Toast.makeText(mContext, "We have received your request.", Toast.LENGTH_LONG).show();
                instance.dismiss();
            }

            @Override
            public void onFetchFailure(String msg) {

            }
        }, "https://api.example/api/v1/story_read/index.php/");
    }


}
