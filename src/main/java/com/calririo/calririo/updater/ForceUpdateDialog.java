package com.calririo.calririo.updater;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calririo.calririo.R;

/**
 * Asks the user to update the app. It has a single button, which opens the update URL; the caller
 * makes it non-cancelable, so it stays until a newer version is installed.
 */
public class ForceUpdateDialog extends DialogFragment {

    public static final String TAG = "ForceUpdateDialog";
    private static final String URL = "url";

    /**
     * Android recreates fragments through this empty constructor, so it must stay public and take
     * no arguments.
     */
    public ForceUpdateDialog() {

    }

    public static ForceUpdateDialog newInstance(String url) {
        Bundle bundle = new Bundle();
        bundle.putString(URL, url);
        ForceUpdateDialog mDialog = new ForceUpdateDialog();
        // The URL goes in the arguments because they survive recreation, unlike fields.
        mDialog.setArguments(bundle);
        return mDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 keeps the default dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must contain btn_update, which onViewCreated looks up.
        return inflater.inflate(R.layout.dialog_force_update, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button btnUpdate = view.findViewById(R.id.btn_update);
        // The dialog is not dismissed, so it is still there when the user comes back without
        // updating.
        btnUpdate.setOnClickListener(v -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(getArguments().getString(URL)))));
    }
}
