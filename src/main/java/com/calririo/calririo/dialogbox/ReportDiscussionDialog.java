/*
 * Shows a full-screen dialog fragment for reporting a discussion topic with one of four reasons.
 * It must be built through newInstance, which puts the Discussion into the arguments that onCreate
 * reads back, along with the signed-in Firebase user. Four radio images share one listener that
 * records the chosen number in type. The report button posts that number with the user id and
 * topic id.
 */
package com.calririo.calririo.dialogbox;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.calririo.calririo.R;
import com.calririo.calririo.discussion.Discussion;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReportDiscussionDialog extends DialogFragment {

    public static final String TAG = "ReportDiscussionDialog";
    private ImageButton radio1, radio2, radio3, radio4;
    private Button btnReport, btnCancel;
    private Discussion discussion;
    private FirebaseUser mUser;

    /**
     * Stores the Discussion under "discussion" so it survives fragment re-creation. onCreate reads
     * that key, so creating the fragment any other way leaves no arguments to read.
     */
    public static ReportDiscussionDialog newInstance(Discussion discussion) {
        Bundle args = new Bundle();
        args.putSerializable("discussion", discussion);
        ReportDiscussionDialog fragment = new ReportDiscussionDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent);
        // This is null when nobody is signed in, and reportDiscussion calls getUid on it, so a
        // signed-in user is required before report is pressed.
        mUser = FirebaseAuth.getInstance().getCurrentUser();
        discussion = (Discussion) getArguments().getSerializable("discussion");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses an attached view if present, and inflates dialog_report_discussion otherwise.
        View view = getView();
        if (view == null) {
            view = inflater.inflate(R.layout.dialog_report_discussion, container, false);
        }
        return view;
    }

    /**
     * Widens the window to fill the screen once it exists. getDialog is null when the fragment is
     * not being shown as a dialog, so that case is skipped.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        radio1 = view.findViewById(R.id.radio_1);
        radio2 = view.findViewById(R.id.radio_2);
        radio3 = view.findViewById(R.id.radio_3);
        radio4 = view.findViewById(R.id.radio_4);

        btnReport = view.findViewById(R.id.btn_report);
        btnCancel = view.findViewById(R.id.btn_cancel);

        radio1.setOnClickListener(clickListener);
        radio2.setOnClickListener(clickListener);
        radio3.setOnClickListener(clickListener);
        radio4.setOnClickListener(clickListener);
        btnReport.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);
    }

    /**
     * Starts at 1, so pressing report without tapping a radio sends reason 1.
     */
    private int type = 1;

    /**
     * Created as a field initializer, so it already exists when onViewCreated attaches it to all
     * six views.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.radio_1) {
                radio1.setImageResource(R.drawable.ic_skin_active);
                radio2.setImageResource(R.drawable.ic_skin_inactive);
                radio3.setImageResource(R.drawable.ic_skin_inactive);
                radio4.setImageResource(R.drawable.ic_skin_inactive);
                type = 1;
            } else if (id == R.id.radio_2) {
                radio1.setImageResource(R.drawable.ic_skin_inactive);
                radio2.setImageResource(R.drawable.ic_skin_active);
                radio3.setImageResource(R.drawable.ic_skin_inactive);
                radio4.setImageResource(R.drawable.ic_skin_inactive);
                type = 2;
            } else if (id == R.id.radio_3) {
                radio1.setImageResource(R.drawable.ic_skin_inactive);
                radio2.setImageResource(R.drawable.ic_skin_inactive);
                radio3.setImageResource(R.drawable.ic_skin_active);
                radio4.setImageResource(R.drawable.ic_skin_inactive);
                type = 3;
            } else if (id == R.id.radio_4) {
                radio1.setImageResource(R.drawable.ic_skin_inactive);
                radio2.setImageResource(R.drawable.ic_skin_inactive);
                radio3.setImageResource(R.drawable.ic_skin_inactive);
                radio4.setImageResource(R.drawable.ic_skin_active);
                type = 4;
            } else if (id == R.id.btn_report) {
                reportDiscussion();
            } else if (id == R.id.btn_cancel) {
                dismiss();
            }
        }
    };

    /**
     * Sends fb_id, topic_id and report_type as text, for example report_type "4" after the fourth
     * radio is tapped.
     */
    public void reportDiscussion() {

        Map<String, String> params = new HashMap<>();
        params.put("fb_id", mUser.getUid());
        params.put("topic_id", discussion.topicId);
        params.put("report_type", String.valueOf(type));

        new VolleyRequest().postRequest(
                getContext(), "reporttopic", params, new VolleyListener() {
                    @Override
                    public void onFetchStart() {
                    }

                    @Override
                    public void onFetchComplete(JSONObject response) {
                        // The dialog closes only on success; on failure the server message is
                        // shown and the user can retry. A dialog already gone from its screen is
                        // left alone.
                        if (!isAdded()) return;
                        dismiss();
                    }

                    @Override
                    public void onFetchFailure(String msg) {
                        // Same guard as on success: a detached fragment has no context for the
                        // toast.
                        if (!isAdded()) return;
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }, "https://api.example/api/v1/topic/index.php/"
        );
    }
}
