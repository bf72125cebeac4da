/*
 * Login screen that switches between phone and email sign-in with two toggle buttons. It swaps the
 * matching child input fragment into container_email_phone and forwards the host's Next press to
 * whichever screen is active. A shared listener keeps the two buttons opposite, and the isPhone
 * flag records the current mode. The phone input is shown first, and the verification screen is
 * later found by its tag in the same fragment manager.
 */
package com.calririo.calririo.authentication;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calririo.calririo.R;

public class FragmentAuthentication extends Fragment
{


    public static final String TAG = FragmentAuthentication.class.getSimpleName();

    private ToggleButton btnPhone;
    private ToggleButton btnEmail;
    private TextSwitcher txtTopTitle;
    private FragmentEmailInput fragmentEmailInput;
    private FragmentPhoneInput fragmentPhoneInput;
    private boolean isPhone = true;
    private FragmentManager fm;

    /**
     * Handles both toggles. Checking phone calls updateUI(true) and unchecks email, which fires
     * this listener again for email and calls updateUI(true) a second time. Its setChecked(true)
     * on phone then changes nothing, so no further callback follows and the loop stops after one
     * bounce.
     */
    CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if(buttonView.getId() == btnPhone.getId())
            {
                updateUI(isChecked);
                btnEmail.setChecked(!isChecked);
            }
            else
            {
                updateUI(!isChecked);
                btnPhone.setChecked(!isChecked);
            }

        }
    };

    /**
     * The arguments bundle is empty, so the fragment carries no start-up parameters.
     */
    public static FragmentAuthentication newInstance()
    {

        Bundle args = new Bundle();

        FragmentAuthentication fragment = new FragmentAuthentication();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Kept in a field so updateUI and nextButtonClicked use the manager that hosts this
        // fragment, the same one the phone input adds the verification screen to.
        fm = getFragmentManager();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_authentication, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG,"onSaveInstanceState");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        btnPhone = view.findViewById(R.id.btn_phone);
        btnEmail = view.findViewById(R.id.btn_email);
        txtTopTitle = view.findViewById(R.id.txt_top_title);

        btnPhone.setOnCheckedChangeListener(toggleListener);

        btnEmail.setOnCheckedChangeListener(toggleListener);

        // Created here because updateUI(true) reuses this instance instead of making a new one,
        // and the initial isPhone value of true matches this first screen.
        fragmentPhoneInput = FragmentPhoneInput.newInstance();

        fm.beginTransaction()
                .replace(R.id.container_email_phone,fragmentPhoneInput).commit();

    }

    private View createTitleView()
    {
        TextView textView = new TextView(getContext());

        textView.setTextAppearance(getContext(),R.style.LoginTitle);

        return textView;
    }

    /**
     * In phone mode it slides the phone input in from the left. In email mode it creates the email
     * input on first use and slides it in from the right. The title switcher shows the lowercased
     * mode name.
     */
    private void updateUI(Boolean isChecked)
    {

        if(isChecked)
        {
            txtTopTitle.setText(getString(R.string.phone).toLowerCase());
            isPhone = true;
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(R.id.container_email_phone,fragmentPhoneInput).commit();
        }
        else
        {
            if(fragmentEmailInput == null)
                fragmentEmailInput = FragmentEmailInput.newInstance();
            txtTopTitle.setText(getString(R.string.email).toLowerCase());
            isPhone = false;
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.container_email_phone,fragmentEmailInput).commit();
        }
    }

    /**
     * Routes Next to the email input in email mode; otherwise to the verification screen when it
     * is in the back stack under its tag, else to the phone input.
     */
    public void nextButtonClicked()
    {
        // fragmentEmailInput is never null here, because updateUI creates it before it sets
        // isPhone to false.
        if(!isPhone)
            fragmentEmailInput.nextButtonClicked();
        else if(fm.findFragmentByTag(FragmentPhoneVerification.TAG) == null)
            fragmentPhoneInput.nextButtonClicked();
        else ((FragmentPhoneVerification)fm.findFragmentByTag(FragmentPhoneVerification.TAG)).nextButtonClicked();
    }
}
