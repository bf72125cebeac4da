/*
 * Lets the signed-in Firebase user view and edit a profile form (nickname, age, own and target
 * gender, age range, distance, skin, contact method, location) and activate or deactivate the
 * account. onCreate binds the views and attaches listeners, then restores the location flag and
 * calls locationUpdate. It then fills the form from the local key-value store in setValues, then
 * asks the server through getUserData, whose later response sets the same fields again. The radio
 * click listeners are the only place that sets myGender, targetGender, skin and contactType, so
 * both loaders select values by calling performClick. Save runs RequaredFieldsCheck, posts
 * everything in updateUser, and only on a successful response copies the form into the local store
 * via saveChanges; back navigation is gated by requaredfields and isChangeMade.
 */
package com.calririo.calririo.settings;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.appyvet.materialrangebar.RangeBar;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.hbb20.CountryCodePicker;
import com.calririo.calririo.LocalAPI;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;
import com.calririo.calririo.dialogbox.SocialDialogBox;
import com.calririo.calririo.dialogbox.Warning2Buttons;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * All form state lives in instance fields shared between the listeners, the two loaders and the
 * save path, so every callback assumes onCreate has already bound the views.
 */
public class GeneralSettingsActivity extends AppCompatActivity {


    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
     * tell the location permission result apart.
     */
    private static final int LOCATION_REQUEST = 1;
    /**
     * Skin values held in the skin field and saved under SKIN; setValues selects the default
     * button only when the stored text contains DEFAULT, and otherwise selects surprise.
     */
    private static final String SURPRISE = "surprise";
    private static final String DEFAULT = "default";
    public static final String TAG = "GeneralSettingsActivity";

    /**
     * Keys written under the user's uid by saveChanges; setValues reads back AGE, MY_GENDER,
     * DISTANCE, TARGET_GENDER and SKIN, and takes the nickname from the Firebase display name
     * instead.
     */
    public static final String NICKNAME = "NICKNAME";
    public static final String AGE = "AGE";
    public static final String MY_GENDER = "MY_GENDER";
    public static final String MIN_AGE = "MIN_AGE";
    public static final String MAX_AGE = "MAX_AGE";
    public static final String TARGET_GENDER = "TARGET_GENDER";
    public static final String SKIN = "SKIN";
    /**
     * Contact type codes as the server sends them; updateUser also sends "4" when the social type
     * uses the second spinner entry, and getUserData maps "4" back to the social button.
     */
    public static final String CONTACT_TYPE_SOCIAL = "3";
    public static final String CONTACT_TYPE_EMAIL = "2";
    public static final String CONTACT_TYPE_NUMBER = "1";
    public static final String DISTANCE = "DISTANCE";
    /**
     * Stay null until a radio click sets them; RequaredFieldsCheck treats null and the server
     * value "0" alike as not chosen.
     */
    private String myGender = null;
    private String targetGender = null;
    private String skin = null;
    /**
     * Set to 1, 2 or 3 by the contact radio buttons; 0 means nothing has been chosen yet.
     */
    private int contactType = 0;
    /**
     * Counts required values found while loading; onBackPressed refuses to leave below 4, and a
     * successful update sets it to 4 directly.
     */
    private int requaredfields = 0;
    /**
     * True means location sharing is off, so updateUser sends "0" for both coordinates;
     * locationUpdate flips it on each call.
     */
    private boolean isLocationOff = false;
    /**
     * Gender codes matching the server's "gender" and "search_gender" values.
     */
    public static final String FEMALE = "2";
    public static final String MALE = "1";
    ImageButton img_back_button;
    Button btnSave, btnDeactivate, btnLocation;
    FirebaseUser mUser;
    private Location location;
    private FirebaseAuth mAuth;
    private KeyValueDbHelper dbHelper;
    /**
     * Set by the text watcher and the seek, range and radio listeners; cleared after the server
     * data is loaded and after a successful update, and checked by onBackPressed before it shows
     * the confirm dialog.
     */
    boolean isChangeMade = false;
    private ImageButton radioTargetFemale, radioTargetMale, radioMeFemale, radioMeMale;
    private ConstraintLayout editMyGender,editTargetGender;
    private ImageButton radioSkinSurprise, radioSkinDefault;
    public Spinner ContactSpinner;
    public TextView ContactSocial;
    private CountryCodePicker ContactPhone;
    private View ContactLine;
    private ImageButton radioContactNumber, radioContactEmail, radioContactSocial;
    private EditText editUsername, editAge, editContact;
    private ScrollView scrollView;
    private SeekBar seekbarDistance;
    private RangeBar seekbarAge;
    private TextView txtDistance, txtAgeRange;
    private TextView txtLocation;

    /**
     * Checks nickname, age, own gender and target gender in that order and stops at the first
     * failure, giving that field the red border and scrolling to it. Returns true only when all
     * four pass, so at most one field is highlighted per call.
     */
    private boolean RequaredFieldsCheck() {
        boolean isOk = true;
        // The nickname needs at least one character.
        if (editUsername.getText().toString().length() < 1) {
            isOk = false;
            Drawable border = ContextCompat.getDrawable(getApplicationContext(), R.drawable.border_requared);
            editUsername.setBackground(border);
            editUsername.requestFocus();
            scrollView.scrollTo(0,editUsername.getTop());
        } else if (editAge.getText().toString().length() > 0 && Integer.parseInt(editAge.getText().toString()) < 18){
            isOk = false;
            Drawable border = ContextCompat.getDrawable(getApplicationContext(), R.drawable.border_requared);
            editAge.setBackground(border);
            editAge.requestFocus();
            scrollView.scrollTo(0,editAge.getTop());
        } else if (myGender == null || myGender.equals("0")) {
            isOk = false;
            Drawable border = ContextCompat.getDrawable(getApplicationContext(), R.drawable.border_requared);
            editMyGender.setBackground(border);
            // Scrolls to the bottom edge of the location button, not to the gender section itself.
            scrollView.scrollTo(0,btnLocation.getBottom());
            Log.e("Scrolling", "Top = " + btnLocation.getBottom());
        } else if (targetGender == null || targetGender.equals("0")) {
            isOk = false;

            Drawable border = ContextCompat.getDrawable(getApplicationContext(), R.drawable.border_requared);
            editTargetGender.setBackground(border);
            // The target gender card is looked up here on each failure rather than stored in a
            // field.
            CardView cardTargetGender=(CardView) findViewById(R.id.TargetGender);
            scrollView.scrollTo(0,cardTargetGender.getTop());
            Log.e("Scrolling", "Top = " + cardTargetGender.getTop());
        }
        return isOk;
    }

    /**
     * Posts the user's uid to get_user_data and fills the form from the first record of the
     * response's "data" array. A failure callback does nothing, and any parse error stops the fill
     * part way, leaving earlier fields set and later ones unchanged.
     */
    private void getUserData() {
        try {
            Map<String, String> postParam = new HashMap<>();
            postParam.put("fb_id", mUser.getUid());
            new VolleyRequest().postRequest(getApplicationContext(),"get_user_data", postParam, new VolleyListener() {
                @Override
                public void onFetchStart() {
                }

                @Override
                public void onFetchComplete(JSONObject response) {
                    // Restarts the count so the server record, not the local store, decides how
                    // many required values are present.
                    requaredfields = 0;
                    int statusValue = 0;
                    try {
                        // Only the first record is used; a missing or empty array throws and is
                        // caught below.
                        JSONObject dataObj = response.getJSONArray("data").getJSONObject(0);
                        Log.d(TAG, dataObj.toString());
                        String nickName, userAge, userContact;
                        userAge = dataObj.getString("age");
                        myGender = dataObj.getString("gender");
                        // Both ages are parsed before any view is touched, so a non-numeric age
                        // skips the whole fill.
                        int maxAge = Integer.parseInt(dataObj.getString("max_age"));
                        int minAge = Integer.parseInt(dataObj.getString("min_age"));
                        targetGender = dataObj.getString("search_gender");
                        String contactTypes = dataObj.getString("contact_type");
                        userContact = dataObj.getString("contact");
                        nickName = dataObj.getString("nick_name");
                            // An empty nickname leaves the field as setValues set it and is not
                            // counted.
                            if (nickName.length() > 0) {
                                editUsername.setText(nickName);
                                requaredfields++;
                            }

                            statusValue = Integer.parseInt(dataObj.getString("status"));
                            // The status is kept both in userStatus, which picks the activate or
                            // deactivate wording, and in the local store under "STATUS".
                            userStatus = statusValue;
                            dbHelper.insertKey(mUser.getUid(), "STATUS", String.valueOf(statusValue));
                            // "0" means the server holds no age, so the field is left as it is.
                            if (!userAge.equals("0")) {
                                editAge.setText(userAge);
                                requaredfields++;
                            }
                            // Once the own gender is known, performClick selects it through
                            // radioOnclickListener, then both buttons are disabled and the section
                            // dimmed so it can no longer be changed here.
                            if (myGender.equals(MALE)) {
                                radioMeMale.performClick();
                                radioMeMale.setEnabled(false);
                                radioMeFemale.setEnabled(false);
                                editMyGender.setAlpha(0.5f);
                                requaredfields++;
                            } else if (myGender.equals(FEMALE)) {
                                radioMeFemale.performClick();
                                radioMeMale.setEnabled(false);
                                radioMeFemale.setEnabled(false);
                                editMyGender.setAlpha(0.5f);
                                requaredfields++;
                            }
                            // Male is matched with contains, so any value holding a "1" selects
                            // male; female needs an exact "2".
                            if (targetGender.contains(MALE)) {
                                radioTargetMale.performClick();
                                requaredfields++;

                            } else if (targetGender.equals(FEMALE)) {
                                radioTargetFemale.performClick();
                                requaredfields++;
                            }
                        // An unknown contact type matches no case, so contactType stays as it was
                        // and no button is selected.
                        switch (contactTypes) {
                            case CONTACT_TYPE_NUMBER:
                                radioContactNumber.performClick();
                                break;
                            case CONTACT_TYPE_EMAIL:
                                radioContactEmail.performClick();
                                break;
                            case CONTACT_TYPE_SOCIAL:
                            // "4" shares the social branch; only the spinner selection differs.
                            case "4":
                                radioContactSocial.performClick();
                                Log.d(TAG,"Contact type : "+contactTypes);
                                // "4" is the second social network in the spinner
                                if(contactTypes.equals("4")) {
                                    ContactSpinner.setSelection(1);
                                }
                                else {
                                    ContactSpinner.setSelection(0);
                                }break;
                        }
                        // The contact text is filled whatever the type, even when no contact
                        // button matched.
                        editContact.setText(userContact);
                        // Clamps the stored range to the bar's span: min 16 and max 40 become 18
                        // and 35, while 25 and 30 stay unchanged.
                        int iMinAge = (minAge >= 18 ? minAge : 18);
                        int iMaxAge = (maxAge <= 35 ? maxAge : 35);

                        seekbarAge.setRangePinsByValue(iMinAge, iMaxAge);
                        // Status 0 offers deactivation; any other value offers activation.
                        if(userStatus==0)
                        {
                            btnDeactivate.setText(R.string.deactivate_account);
                        }
                        else
                        {
                            btnDeactivate.setText(R.string.activate_account);
                        }
                            // Hides the keyboard opened by the text fields receiving server
                            // values.
                            LocalAPI.hideKeyboards(GeneralSettingsActivity.this);
                            // Cleared last because the setText and performClick calls above fire
                            // the watchers and listeners that set the flag.
                            isChangeMade = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFetchFailure(String msg) {
                }

            }, "https://app.example/api/v1/user_reg/index.php/user/");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles location sharing and then enforces permission. Starting from isLocationOff true with
     * permission granted, it becomes false, the button shows the clear label and the last known
     * position is fetched; starting from false, it becomes true and the city text is hidden.
     */
    final void locationUpdate() {
        Log.d(TAG, "location changed");
        if (isLocationOff) {
            isLocationOff = false;
            btnLocation.setText(R.string.clear_location);
            txtLocation.setVisibility(View.VISIBLE);
        } else {
            isLocationOff = true;
            btnLocation.setText(R.string.location);
            txtLocation.setVisibility(View.GONE);
        }
        // Without the fine location permission the toggle is overridden and sharing ends off,
        // whichever way it was flipped.
        if (isLocationOff || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            isLocationOff = true;
            btnLocation.setText(R.string.location);
            txtLocation.setVisibility(View.GONE);
        } else {
            final GeneralSettingsActivity activity = this;
            LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                    .addOnSuccessListener(this, location -> {

                        activity.location = location;
                        if (location != null) {
                            try {
                                Geocoder gcd = new Geocoder(activity, Locale.getDefault());
                                StringBuilder sb = new StringBuilder();
                                // Asks for at most one address; this geocoder call is synchronous
                                // and runs inside the success callback.
                                List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                                if (addresses.size() > 0) {
                                    Log.d(TAG, addresses.get(0).getLocality());
                                    Log.d(TAG, addresses.get(0).getCountryName());

                                    // Builds "locality, country name" from the first address, e.g.
                                    // a city followed by its country.
                                    sb.append(addresses.get(0).getLocality()).append(", ").append(addresses.get(0).getCountryName());
                                    String cityName = sb.toString();
                                    activity.txtLocation.setText(cityName);
                                }
                            } catch (IOException | NullPointerException e) {
                                Log.e("Loaction update", "NULL POINTER EXCEPTION");
                                activity.txtLocation.setText(R.string.gps_off);
                            }
                        } else {
                            // A null last known location also shows the gps_off text, although
                            // location sharing stays on.
                            activity.txtLocation.setText(R.string.gps_off);
                        }
                    });
        }
    }

    /**
     * Writes the current form values to the local store under the signed-in user's id. It is
     * called only after the server update succeeds. The Firebase display name is set to the
     * nickname field when it differs.
     */
    private void saveChanges() {
        // The required fields are checked again here, so an invalid form writes nothing locally
        // even after the server accepted it.
        if (!RequaredFieldsCheck())
            return;
        try {

            // Assumes a signed-in user; a null current user throws and is caught below, showing
            // the toast.
            String uid = mAuth.getCurrentUser().getUid();
            // The display name is updated only when it differs from the nickname; the profile
            // update runs without waiting for its result.
            if (!editUsername.getText().toString().equals(mAuth.getCurrentUser().getDisplayName())) {
                UserProfileChangeRequest profile = new UserProfileChangeRequest.Builder().setDisplayName(editUsername.getText().toString()).build();
                mAuth.getCurrentUser().updateProfile(profile);
            }

            // Each value is stored under the user's uid; age range pins and distance are stored as
            // their string forms.
            dbHelper.insertKey(uid, NICKNAME, editUsername.getText().toString());
            dbHelper.insertKey(uid, AGE, editAge.getText().toString());
            dbHelper.insertKey(uid, MY_GENDER, myGender);
            dbHelper.insertKey(uid, MIN_AGE, String.valueOf(seekbarAge.getLeftPinValue()));
            dbHelper.insertKey(uid, MAX_AGE, String.valueOf(seekbarAge.getRightPinValue()));
            dbHelper.insertKey(uid, DISTANCE, String.valueOf(seekbarDistance.getProgress()));
            dbHelper.insertKey(uid, TARGET_GENDER, targetGender);
            dbHelper.insertKey(uid, SKIN, skin);
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            Log.e("TAG", "NullPointerException | IndexOutOfBoundsException");
            Toast.makeText(this, "Can't save changes.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Fills the form from the local store so it shows values before the server responds. The
     * nickname comes from the Firebase display name and is always counted as present.
     */
    private void setValues() {

        Map<String, KeyValueDbHelper.KeyValue> values = dbHelper.loadAllValues(mAuth.getCurrentUser().getUid());
        requaredfields = 0;
        editUsername.setText(mAuth.getCurrentUser().getDisplayName());
        requaredfields++;
        ImageButton skinButton;
        // Each key is used only when it exists and holds a non-null value; missing keys leave the
        // view as laid out.
        if (values.containsKey(AGE) && values.get(AGE).value != null) {
            editAge.setText(values.get(AGE).value);
            requaredfields++;
        }
        if (values.containsKey(MY_GENDER) && values.get(MY_GENDER).value != null) {
            String storedGender = values.get(MY_GENDER).value;
            // Same gender lock as in getUserData: select through the listener, then disable both
            // buttons and dim the section.
            if (storedGender.equals(MALE)) {
                radioMeMale.performClick();
                radioMeMale.setEnabled(false);
                radioMeFemale.setEnabled(false);
                editMyGender.setAlpha(0.5f);
                requaredfields++;
            } else if (storedGender.equals(FEMALE)) {
                radioMeFemale.performClick();
                radioMeMale.setEnabled(false);
                radioMeFemale.setEnabled(false);
                editMyGender.setAlpha(0.5f);
                requaredfields++;
            }

        }
        if (values.containsKey(DISTANCE) && values.get(DISTANCE).value != null) {
            // The stored distance is parsed as an int and applied to the seek bar, which fires
            // distanceSeekBarListener.
            int distance = Integer.parseInt(values.get(DISTANCE).value);
            seekbarDistance.setProgress(distance);
        }
        if (values.containsKey(TARGET_GENDER) && values.get(TARGET_GENDER).value != null) {
            String storedTargetGender = values.get(TARGET_GENDER).value;
            // Male matches with contains and female only exactly; the value is counted whenever it
            // is non-null, even if neither button matched.
            if (storedTargetGender != null && storedTargetGender.contains(MALE)) {
                radioTargetMale.performClick();

            } else if (storedTargetGender != null && storedTargetGender.equals(FEMALE)) {
                radioTargetFemale.performClick();
            }
            requaredfields++;
        }
        // Picks the default skin button only when a stored value exists and contains DEFAULT; a
        // missing key, a null value or any other text picks surprise.
        skinButton = values.containsKey(SKIN) ? values.get(SKIN).value != null ? values.get(SKIN).value.contains(DEFAULT) ? radioSkinDefault : radioSkinSurprise : radioSkinSurprise : radioSkinSurprise;
        // Clicking through the listener is what sets the skin field that saveChanges stores.
        skinButton.performClick();
        // Builds the label from the current pins; a right pin of 35 gets a "+" suffix, so 18 to 35
        // reads as the range followed by "+".
        String ageRange = getString(R.string.age_range_value, seekbarAge.getLeftPinValue(),seekbarAge.getRightPinValue());
        String range=null;
        if(Integer.parseInt(seekbarAge.getRightPinValue())==35)
        {
            range=ageRange+"+";
        }
        else
        {
             range=ageRange;

        }
        txtAgeRange.setText(range);
        // Shows the current seek bar progress through the distance_value format.
        String distanceText = getString(R.string.distance_value, seekbarDistance.getProgress());
        txtDistance.setText(distanceText);
    }

    /**
     * Copied from the server's "status"; 0 selects the deactivate wording and action, any other
     * value the activate ones.
     */
    int userStatus = 0;

    /**
     * Update on backend, call save preference.
     */
    final void updateUser() {
        // Stops before any request when a required field fails; the failing field has already been
        // highlighted.
        if (!RequaredFieldsCheck()) {
            return;
        }
        FirebaseUser currentUser = mAuth.getCurrentUser();
        Map<String, String> postParam = new HashMap<>();
        postParam.put("fb_id", currentUser.getUid());
        // Nickname and age are sent only when non-empty, so empty fields are left out of the
        // request.
        if (editUsername.getText().toString().length() > 0) {
            postParam.put("nick_name", editUsername.getText().toString());
        }
        if (editAge.getText().toString().length() > 0) {
            postParam.put("age", editAge.getText().toString());
        }
        if (myGender != null && myGender.length() > 0) {
            // Sends 1 when myGender equals MALE and 2 for any other non-empty value.
            postParam.put("gender", String.valueOf(myGender.equals(MALE) ? 1 : 2));
        }
        // The pin values are sent as the range bar's own strings.
        postParam.put("min_age", seekbarAge.getLeftPinValue());
        postParam.put("max_age", seekbarAge.getRightPinValue());
        postParam.put("distance", String.valueOf(seekbarDistance.getProgress()));
        if (targetGender != null && targetGender.length() > 0) {
            // Target gender uses the same mapping: exactly MALE becomes 1, anything else non-empty
            // becomes 2.
            postParam.put("search_gender", String.valueOf(targetGender.equals(MALE) ? 1 : 2));
        }
        Log.d(TAG, (!isLocationOff)+" Should i save");

        // Three cases: sharing on with a fix sends the coordinates and stores "on"; sharing off
        // sends "0" for both and stores "off"; sharing on with no fix yet stores "on" and sends no
        // coordinates.
        if (!isLocationOff && this.location != null) {
            postParam.put("lat", String.valueOf(location.getLatitude()));
            postParam.put("lon", String.valueOf(location.getLongitude()));

            dbHelper.insertKey(mUser.getUid(), "location", "on");
        } else if (isLocationOff) {
            dbHelper.insertKey(mUser.getUid(), "location", "off");
            postParam.put("lat", "0");
            postParam.put("lon", "0");
        } else {
            dbHelper.insertKey(mUser.getUid(), "location", "on");
        }

        // A contact type of 0 means no contact option was picked, so no contact fields are sent.
        // The social type is 3, or 4 when the second spinner entry is selected.
        if (contactType != 0) {
            if(contactType>=3)
             contactType = ContactSpinner.getSelectedItemPosition()==1 ? 4 : 3;

            postParam.put("contact_type", String.valueOf(contactType));
            // The contact text is sent as typed, together with the type chosen above.
            postParam.put("contact", editContact.getText().toString());
        }
        try {
            new VolleyRequest().postRequest(getApplicationContext(),"update_user", postParam, new VolleyListener() {
                @Override
                public void onFetchStart() {
                }

                @Override
                public void onFetchComplete(JSONObject response) {
                    // On success the change flag is cleared and the count set to 4, so back
                    // navigation is no longer blocked; then the form is written locally.
                    isChangeMade = false;
                    requaredfields = 4;
                    saveChanges();
                }

                @Override
                public void onFetchFailure(String msg) {
                    // On failure the server's message is logged and shown as a toast, and nothing
                    // is saved locally.
                    Log.d(TAG, msg);
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }

            }, "https://app.example/api/v1/user_reg/index.php/user/");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to LocalAPI.hideKeyboards for this activity.
     */
    public void hideKeyboard(View view) {
        LocalAPI.hideKeyboards(this);

    }

    /**
     * Does nothing beyond highlighting when a required field fails. When they pass, fewer than 4
     * counted values turns the save button red and stays; otherwise unsaved changes open a confirm
     * dialog, and with no changes the activity closes normally.
     */
    @Override
    public void onBackPressed() {
        if (RequaredFieldsCheck()) {
            // For example, a user whose only known value is the nickname has a count of 1 and must
            // save once before leaving, since a successful save sets the count to 4.
            if (requaredfields < 4) {
                Drawable border = ContextCompat.getDrawable(getApplicationContext(), R.drawable.border_requared);
                btnSave.setBackground(border);
            } else {
                if (isChangeMade) {
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    try {
                        // A transparent window background lets the dialog layout's own shape show;
                        // a failure here is only printed.
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cancelable, so touching outside or pressing back closes the dialog and keeps
                    // the user on the screen.
                    dialog.setCancelable(true);
                    dialog.setContentView(R.layout.dialog_normal_calririo);

                    Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
                    Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
                    btn_ok.setOnClickListener(v -> {
                        dialog.dismiss();
                        // Calls the base implementation directly, skipping this override's checks,
                        // so the activity closes and the unsaved changes are dropped.
                        super.onBackPressed();
                    });
                    btn_no.setOnClickListener(v -> dialog.dismiss());
                    dialog.show();
                } else {
                    super.onBackPressed();
                }
            }

        }
    }

    /**
     * Order matters: views are bound before listeners, listeners are attached before loading so
     * performClick and setText update the state fields, and local values are loaded before the
     * server request so its response replaces them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_settings);

        // The current user is captured once; later uses of mUser assume someone is signed in.
        mAuth = FirebaseAuth.getInstance();
        mUser = mAuth.getCurrentUser();

        // Shared key-value store used by the loaders, the save path and the location flag.
        dbHelper = KeyValueDbHelper.getInstance(this);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        img_back_button = (ImageButton) findViewById(R.id.img_back_button);
        btnSave = (Button) findViewById(R.id.btn_save);
        editUsername = (EditText) findViewById(R.id.edit_username);
        editAge = (EditText) findViewById(R.id.edit_age);
        editContact = (EditText) findViewById(R.id.edit_contact);
        editMyGender = (ConstraintLayout)findViewById(R.id.editMyGender);
        editTargetGender = (ConstraintLayout)findViewById(R.id.editTargetGender);
        btnLocation = (Button) findViewById(R.id.btn_location);
        seekbarAge = (RangeBar) findViewById(R.id.seekbar_age);
        seekbarDistance = (SeekBar) findViewById(R.id.seekbar_distance);
        btnDeactivate = (Button) findViewById(R.id.btn_deactivate);
        txtAgeRange = (TextView) findViewById(R.id.txt_age_range);
        txtDistance = (TextView) findViewById(R.id.txt_distance);
        radioMeFemale = (ImageButton) findViewById(R.id.radio_me_female);
        radioMeMale = (ImageButton) findViewById(R.id.radio_me_male);
        radioTargetFemale = (ImageButton) findViewById(R.id.radio_target_female);
        radioTargetMale = (ImageButton) findViewById(R.id.radio_target_male);
        radioSkinDefault = (ImageButton) findViewById(R.id.radio_skin_default);
        radioSkinSurprise = (ImageButton) findViewById(R.id.radio_skin_surprise);
        radioContactNumber = (ImageButton) findViewById(R.id.radio_contact_number);
        radioContactEmail = (ImageButton) findViewById(R.id.radio_contact_email);
        radioContactSocial = (ImageButton) findViewById(R.id.radio_contact_social);
        ContactSocial = (TextView) findViewById(R.id.contact_social);
        ContactPhone = (CountryCodePicker) findViewById(R.id.contact_phone);
        ContactLine = findViewById(R.id.contactzuraas);
        ContactSpinner = (Spinner) findViewById(R.id.contact_spinner);

        // Both text fields share one watcher, which marks changes and resets both borders.
        editAge.addTextChangedListener(textWatcher);
        editUsername.addTextChangedListener(textWatcher);
        radioSkinSurprise.setOnClickListener(radioOnclickListener);
        radioSkinDefault.setOnClickListener(radioOnclickListener);
        radioTargetMale.setOnClickListener(radioOnclickListener);
        radioTargetFemale.setOnClickListener(radioOnclickListener);
        radioMeMale.setOnClickListener(radioOnclickListener);
        radioMeFemale.setOnClickListener(radioOnclickListener);
        radioContactNumber.setOnClickListener(radioOnclickListener);
        radioContactEmail.setOnClickListener(radioOnclickListener);
        radioContactSocial.setOnClickListener(radioOnclickListener);

        img_back_button.setOnClickListener(onClickListener);
        btnLocation.setOnClickListener(onClickListener);
        btnDeactivate.setOnClickListener(onClickListener);
        btnSave.setOnClickListener(onClickListener);
        // The spinner gets a touch listener instead of an item listener, so touches open the
        // selection dialog.
        ContactSpinner.setOnTouchListener(Spinner_OnTouch);
        seekbarAge.setOnRangeBarChangeListener(ageRangeListener);
        seekbarDistance.setOnSeekBarChangeListener(distanceSeekBarListener);

        // Enables the age range bar so the user can drag its pins.
        seekbarAge.setRangeBarEnabled(true);
        txtLocation = (TextView) findViewById(R.id.txt_city);

        // The stored location flag "on" sets isLocationOff to true here. The locationUpdate() call
        // just below then flips it to false, which requests a fix. Any other stored value ends
        // with location off.
        KeyValueDbHelper.KeyValue tempValue = dbHelper.getValue(mUser.getUid(), "location");
        if (tempValue != null && tempValue.value.equals("on")) {
            isLocationOff = true;
        }
        // Sets the label for the state just before locationUpdate flips it; the toggle then
        // corrects the label either way.
        btnLocation.setText(R.string.clear_location);
        try {
            // The first toggle happens here, before any form values are loaded.
            locationUpdate();

        } catch (NullPointerException e) {
            Log.e("Loction update", "NULL POINTER EXCEPTION");
        }
        try {
            // Any exception while loading local values is printed and the server request still
            // runs.
            setValues();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Only starts the request; the form is filled later when the response arrives.
            getUserData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LOCATION_REQUEST) {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                locationUpdate();
            }
        }
    }

    /**
     * Each touch release opens the social selection dialog in place of the spinner's own dropdown.
     * In the callback "0" changes nothing; "3" selects entry 0 and any other link selects entry 1,
     * each showing its URL string resource while hiding the spinner.
     */
    private View.OnTouchListener Spinner_OnTouch = (v, event) -> {

        if(event.getAction() == MotionEvent.ACTION_UP)
        {
            // Inside this field initializer's lambda, this refers to the activity, which the
            // dialog callback needs for resources.
            final GeneralSettingsActivity activity = this;

            SocialDialogBox Socialdialog = new SocialDialogBox(this, new SocialDialogBox.OnSocialSelect() {
                @Override
                public void onSelectSocial(String link) {
                    if(link.equals("0"))
                    {
                    }
                    else {
                        // The spinner is hidden and the chosen URL shown in its place; the
                        // spinner's selection is still read by updateUser to pick type 3 or 4.
                        ContactSpinner.setVisibility(View.GONE);
                        ContactSocial.setVisibility(View.VISIBLE);
                        if(link.equals("3"))
                        {
                            ContactSpinner.setSelection(0);
                           String FacebookUrl= activity.getApplicationContext().getResources().getString(R.string.facebook_url);
                           ContactSocial.setText(FacebookUrl);
                        }
                        else

                        {
                            ContactSpinner.setSelection(1);
                            String InstagramUrl= activity.getApplicationContext().getResources().getString(R.string.instagram_url);
                            ContactSocial.setText(InstagramUrl);
                        }
                    }
                }
            });
            // Transparent background and no cancel, so the user must choose inside the dialog.
            Socialdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            Socialdialog.setCancelable(false);
            Socialdialog.show();
        }
        // Returning true consumes every touch event, which is why the spinner never opens its own
        // list.
        return true;};



    /**
     * Rebuilds the age label from the pin strings, adding "+" when the right pin is 35 (e.g. 20
     * and 35 reads as the range plus "+"), and marks the form as changed.
     */
    RangeBar.OnRangeBarChangeListener ageRangeListener = new RangeBar.OnRangeBarChangeListener() {
        @Override
        public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
            String ageRange = getString(R.string.age_range_value, leftPinValue,rightPinValue);
            String range=null;
            if(Integer.parseInt(rightPinValue)==35)
            {
             range=ageRange+"+";
            }
            else
            {
             range= ageRange;

            }
            txtAgeRange.setText(range);
            isChangeMade = true;
        }
    };
    /**
     * Updates the distance label and marks a change on every progress change, including the
     * programmatic one made by setValues.
     */
    SeekBar.OnSeekBarChangeListener distanceSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            String distance = getString(R.string.distance_value, progress);
            txtDistance.setText(distance);
            isChangeMade = true;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    /**
     * Each pair or trio of image buttons acts as a radio group: the clicked one shows the active
     * image, the others the inactive one, and the matching state field is set. The change flag is
     * set only when the field already held a different value, so a first selection from null is
     * not counted as a change.
     */
    private View.OnClickListener radioOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The normal border that replaces a red highlight left by RequaredFieldsCheck.
            Drawable border = ContextCompat.getDrawable(getApplicationContext(), R.drawable.border_requar);

            switch (v.getId()) {
                case R.id.radio_me_male:
                    radioMeMale.setImageResource(R.drawable.ic_skin_active);
                    radioMeFemale.setImageResource(R.drawable.ic_skin_inactive);
                    // For example, myGender null then male gives no change; female then male sets
                    // isChangeMade.
                    if (myGender != null && !myGender.equals(MALE)) {
                        isChangeMade = true;
                    }
                    myGender = MALE;
                    editMyGender.setBackground(border);
                    break;
                case R.id.radio_me_female:
                    radioMeFemale.setImageResource(R.drawable.ic_skin_active);
                    radioMeMale.setImageResource(R.drawable.ic_skin_inactive);
                    if (myGender != null && !myGender.equals(FEMALE)) {
                        isChangeMade = true;
                    }
                    myGender = FEMALE;
                    editMyGender.setBackground(border);
                    break;
                case R.id.radio_target_male:
                    radioTargetMale.setImageResource(R.drawable.ic_skin_active);
                    radioTargetFemale.setImageResource(R.drawable.ic_skin_inactive);
                    if (targetGender != null && !targetGender.equals(MALE)) {
                        isChangeMade = true;
                    }
                    targetGender = MALE;
                    editTargetGender.setBackground(border);
                    break;
                case R.id.radio_target_female:
                    radioTargetFemale.setImageResource(R.drawable.ic_skin_active);
                    radioTargetMale.setImageResource(R.drawable.ic_skin_inactive);
                    if (targetGender != null && !targetGender.equals(FEMALE)) {
                        isChangeMade = true;
                    }
                    targetGender = FEMALE;
                    editTargetGender.setBackground(border);
                    break;
                // The skin buttons only change images and the skin field; they clear no highlight.
                case R.id.radio_skin_default:
                    radioSkinDefault.setImageResource(R.drawable.ic_skin_active);
                    radioSkinSurprise.setImageResource(R.drawable.ic_skin_inactive);
                    if (skin != null && !skin.equals(DEFAULT)) {
                        isChangeMade = true;
                    }
                    skin = DEFAULT;
                    break;
                case R.id.radio_skin_surprise:
                    radioSkinSurprise.setImageResource(R.drawable.ic_skin_active);
                    radioSkinDefault.setImageResource(R.drawable.ic_skin_inactive);
                    if (skin != null && !skin.equals(SURPRISE)) {
                        isChangeMade = true;
                    }
                    skin = SURPRISE;
                    break;
                // The contact buttons set contactType and the input mode but never set
                // isChangeMade.
                case R.id.radio_contact_number:
                    // Phone mode shows the country code picker and its line and hides both social
                    // views.
                    ContactSocial.setVisibility(View.GONE);
                    ContactSpinner.setVisibility(View.GONE);
                    ContactPhone.setVisibility(View.VISIBLE);
                    ContactLine.setVisibility(View.VISIBLE);
                    editContact.setHint(R.string.phone_number);
                    editContact.setInputType(InputType.TYPE_CLASS_PHONE);
                    radioContactNumber.setImageResource(R.drawable.ic_skin_active);
                    radioContactEmail.setImageResource(R.drawable.ic_skin_inactive);
                    radioContactSocial.setImageResource(R.drawable.ic_skin_inactive);
                    contactType = 1;
                    break;
                case R.id.radio_contact_email:
                    // Email mode hides the picker, the line and both social views.
                    ContactSocial.setVisibility(View.GONE);
                    ContactPhone.setVisibility(View.GONE);
                    ContactLine.setVisibility(View.GONE);
                    ContactSpinner.setVisibility(View.GONE);
                    editContact.setHint(R.string.email_address);
                    editContact.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    radioContactNumber.setImageResource(R.drawable.ic_skin_inactive);
                    radioContactEmail.setImageResource(R.drawable.ic_skin_active);
                    radioContactSocial.setImageResource(R.drawable.ic_skin_inactive);
                    contactType = 2;
                    break;
                // Social mode shows the spinner but leaves the social text's visibility as it was;
                // updateUser later turns type 3 into 4 when spinner entry 1 is selected.
                case R.id.radio_contact_social:
                    ContactSpinner.setVisibility(View.VISIBLE);
                    ContactPhone.setVisibility(View.GONE);
                    ContactLine.setVisibility(View.GONE);
                    editContact.setHint(R.string.enter_your_username);
                    editContact.setInputType(InputType.TYPE_CLASS_TEXT);
                    radioContactNumber.setImageResource(R.drawable.ic_skin_inactive);
                    radioContactEmail.setImageResource(R.drawable.ic_skin_inactive);
                    radioContactSocial.setImageResource(R.drawable.ic_skin_active);
                    contactType = 3;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Check for change in fields.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            isChangeMade = true;

            // Any edit in either field clears the red border on both, whichever of them was
            // highlighted.
            Drawable border = ContextCompat.getDrawable(getApplicationContext(), R.drawable.border_requar);
            editAge.setBackground(border);
            editUsername.setBackground(border);

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Dispatches the back, location, activation and save buttons by comparing the clicked view's
     * id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == img_back_button.getId()) {
                onBackPressed();
            } else if (v.getId() == btnLocation.getId()) {
                // With permission the location is toggled and marked as a change; without it the
                // permission is requested, and onRequestPermissionsResult does the toggle after a
                // grant.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

                    locationUpdate();
                    isChangeMade = true;
                } else {
                    ActivityCompat.requestPermissions(GeneralSettingsActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
                }
            } else if (v.getId() == btnDeactivate.getId()) {

                // The action is chosen by status: 0 deactivates the account and also clears
                // isChangeMade, any other value activates it; both then finish the activity,
                // bypassing the onBackPressed checks.
                final Warning2Buttons warning = userStatus == 0 ? new Warning2Buttons(GeneralSettingsActivity.this, () -> {
                    LocalAPI.deactivateUser(getApplicationContext(), mUser.getUid());
                    isChangeMade = false;
                    GeneralSettingsActivity.this.finish();
                }) : new Warning2Buttons(GeneralSettingsActivity.this, () -> {
                    LocalAPI.activateUser(getApplicationContext(), mUser.getUid());
                    GeneralSettingsActivity.this.finish();
                });
                warning.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                warning.setCancelable(false);
                  // The dialog texts are assigned after construction but before show, and follow
                  // the same status choice as the action.
                  if(userStatus == 0){
                       warning.Yes_button=getResources().getString(R.string.deactivate_yes_btn);
                       warning.No_button=getResources().getString(R.string.activate_no_btn);
                       warning.Title=getResources().getString(R.string.deactivate_warning);
                       warning.Body=getResources().getString(R.string.deactivate_body);
                    }
                  else {
                      warning.Yes_button=getResources() .getString(R.string.activate_yes_btn1);
                      warning.No_button=getResources().getString(R.string.activate_no_btn);
                      warning.Title=getResources() .getString(R.string.activate_warning);
                      warning.Body =getResources().getString(R.string.activate_body1);
                  }
                warning.show();
            } else if (v.getId() == btnSave.getId()) {
                // Clears any red border left by onBackPressed, then validates and sends the
                // update.
                Drawable border = ContextCompat.getDrawable(getApplicationContext(), R.drawable.border_requar);
                btnSave.setBackground(border);
                updateUser();
            }

        }
    };
}
