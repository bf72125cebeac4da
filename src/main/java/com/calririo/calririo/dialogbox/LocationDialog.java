/*
 * Shows a translucent dialog fragment whose OK button asks the system for fine and coarse location
 * permission on behalf of the hosting activity. The click leaves the dialog open.
 */
package com.calririo.calririo.dialogbox;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calririo.calririo.ContainerActivity;
import com.calririo.calririo.R;

public class LocationDialog extends DialogFragment {

    private Button btnOk;

    /**
     * Takes no parameters, so the arguments Bundle stays empty.
     */
    public static LocationDialog newInstance() {
        Bundle args = new Bundle();
        LocationDialog fragment = new LocationDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses an already attached view if one exists, and inflates dialog_location otherwise.
        View view = getView();
        if (view == null) {
            view = inflater.inflate(R.layout.dialog_location, container, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The lambda calls getActivity at click time, so it asks on behalf of whichever activity
        // hosts the fragment then.
        btnOk = view.findViewById(R.id.btn_ok);

        // The host activity gets this request code back in its permission result.
        btnOk.setOnClickListener(v -> ActivityCompat.requestPermissions(getActivity(),
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, ContainerActivity.LOCATION_REQUEST));
    }
}
