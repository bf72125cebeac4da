/*
 * Phone number entry for sign-in. It checks the number, confirms the device has network
 * connectivity, and then opens FragmentPhoneVerification with the full international number. The
 * typed number survives recreation through the PHONE key in the saved state, which is read in
 * onCreate and put back into the field in onViewCreated. It also opens the privacy policy page in
 * WebViewDialog and loads a downloadable font for the country picker.
 */
package com.calririo.calririo.authentication;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.FontRequest;
import android.support.v4.provider.FontsContractCompat;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hbb20.CountryCodePicker;
import com.calririo.calririo.R;
import com.calririo.calririo.dialogbox.WebViewDialog;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class FragmentPhoneInput extends Fragment
{

    private static final String TAG = FragmentPhoneInput.class.getSimpleName();
    private static final String PHONE = "PHONE" ;

    private EditText editPhoneNumber;
    private String phone;
    private CountryCodePicker cpp;
    private TextView txtPrivacy;

    public static FragmentPhoneInput newInstance()
    {

        Bundle args = new Bundle();

        FragmentPhoneInput fragment = new FragmentPhoneInput();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved state, so a first launch leaves phone null and the
        // field empty.
        if(savedInstanceState != null)
        {
            phone = savedInstanceState.getString(PHONE);
            Log.d(TAG,"onCreate: "+phone);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        editPhoneNumber = view.findViewById(R.id.edit_phone_number);
        cpp = view.findViewById(R.id.cpp_phone);
        if(phone != null)
            editPhoneNumber.setText(phone);
        txtPrivacy = view.findViewById(R.id.txt_policy);
        // Opens WebViewDialog with the policy address passed in the "URL" extra.
        txtPrivacy.setOnClickListener((v) -> {
            Intent intent = new Intent(getContext(), WebViewDialog.class);
            intent.putExtra("URL", "https://app.example/privacy_policy.php");
            startActivity(intent);
        });



        // Requests Montserrat at weight 700 from the Google Play services font provider. The
        // certificate array lets the platform verify the provider.
        FontRequest request = new FontRequest("com.google.android.gms.fonts",
                "com.google.android.gms",
                "name=Montserrat&weight=700",
                R.array.com_google_android_gms_fonts_certs);
        // The callback is posted through a Handler made on the calling thread, so the country
        // picker's typefaces are set on that thread when the font arrives.
        FontsContractCompat.requestFont(getContext(), request, new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                super.onTypefaceRetrieved(typeface);
                cpp.setTypeFace(typeface);
                cpp.setDialogTypeFace(typeface);
            }
        },new Handler());
    }



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Reuses the fragment's current view when one exists, otherwise inflates
        // fragment_phone_input.
        View view = getView();
        if(view == null)
        {
            view = inflater.inflate(R.layout.fragment_phone_input, container, false);
        }

        return view;
    }



    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read from the field at save time; if the view was never created, the number restored in
        // onCreate is kept.
        if(editPhoneNumber != null)
            phone = editPhoneNumber.getEditableText().toString();
        outState.putString(PHONE,phone);
    }

    /**
     * Resolves a fixed host name by DNS, which blocks the thread until it returns, and reports
     * false when the name cannot be resolved.
     */
    public boolean isInternetAvailable()
    {
        try
        {
            InetAddress ipAddr = InetAddress.getByName("www.google.com");
            return !ipAddr.equals("");
        }

        catch (UnknownHostException e)
        {
            return false;
        }
    }

    /**
     * Checks only the device's active network state and never contacts a server, so it returns
     * immediately.
     */
    public boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isConnected();
    }

    public void nextButtonClicked()
    {
        String phoneNumber = editPhoneNumber.getEditableText().toString();
        if(Patterns.PHONE.matcher(phoneNumber).matches())
        {
            // isInternetAvailable() does a DNS lookup and would block the main thread, so only the connectivity state is checked here
            if(isNetworkAvailable(getContext()))
            {
                // Puts the picker's code with its plus sign in front of the typed digits: "+1" and
                // "5550100" give "+15550100".
                String number = cpp.getSelectedCountryCodeWithPlus();
                number += phoneNumber;
                // Replaces the outer container_authentication under FragmentPhoneVerification.TAG,
                // which lets FragmentAuthentication find the screen and send Next to it. The back
                // stack entry and its reverse animations let Back return to this input.
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left,R.anim.enter_from_left,R.anim.exit_to_right)
                        .replace(R.id.container_authentication, FragmentPhoneVerification.newInstance(number), FragmentPhoneVerification.TAG)
                        .addToBackStack(null)
                        .commit();
            }
            else
            {
                Toast.makeText(getContext(),getString(R.string.network_check1),Toast.LENGTH_SHORT).show();
            }

            return;
        }
        else
        {
            // An invalid number gets the red warning icon, with bounds set here because setError
            // needs them, and no navigation happens.
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_warning_red);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            editPhoneNumber.setError(getString(R.string.write_right_number), drawable);
        }
    }
}
