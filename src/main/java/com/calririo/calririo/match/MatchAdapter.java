/*
 * Shows each match as a card in a RecyclerView. The card is first drawn from the MyMatch fields in
 * the list, then redrawn from a get_user_data POST keyed by the match id. The answer is written
 * back into that same MyMatch object and saved through MatchDbHelper, so later binds and later
 * sessions show the same nickname, picture index and contact. The list belongs to the caller and
 * is read by position on every bind and contact tap. Menu and play taps go to one static
 * ClickListener, while the contact area opens a browser or an SMS screen itself.
 */
package com.calririo.calririo.match;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.makeramen.roundedimageview.RoundedImageView;
import com.rodolfonavalon.shaperipplelibrary.ShapeRipple;
import com.rodolfonavalon.shaperipplelibrary.model.Circle;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.MatchDbHelper;
import com.calririo.calririo.dbhelper.MyMatch;
import com.calririo.calririo.utils.StoryUtils;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class MatchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "MatchAdapter";

    private final LayoutInflater inflater;
    private Context mContext;
    private FirebaseUser mUser;
    /**
     * Static, so the last listener set on any MatchAdapter receives menu and play taps from the
     * holders of every adapter; it has to be set before such a tap is handled.
     */
    private static ClickListener mListener;
    /**
     * Kept as the caller's own reference, so changes the caller makes to this list are what the
     * next bind and the next contact tap read.
     */
    public ArrayList<MyMatch> matches;
    private MatchDbHelper dbHelper;

    public MatchAdapter(ArrayList<MyMatch> matches, Context context, FirebaseUser user) {
        this.matches = matches;
        this.mContext = context;
        this.mUser = user;
        this.dbHelper = MatchDbHelper.getInstance(context);
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Turns a yyyy-MM-dd HH:mm:ss string, read in the default time zone, into a relative label. It
     * checks whole days first, then whole hours, then whole minutes, and takes the absolute gap so
     * a time ahead of the clock reads like one behind. Example: a gap of 26 hours gives
     * differenceDates 1 and the one-day text, and 90 minutes gives 0 days and 1 hour. A string
     * that does not parse leaves the builder empty, so the result is an empty string.
     */
    public static String getMatchDate(String matched_at) {
        SimpleDateFormat matchedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder date = new StringBuilder();
        try {
            Date matchDate = matchedFormat.parse(matched_at);
            Date currentDate = new Date();

            long difference = Math.abs(currentDate.getTime() - matchDate.getTime());
            // Integer division keeps only full periods, so a 47-hour gap still counts as 1 day.
            long differenceDates = difference / (60 * 60 * 1000 * 24);
            long differenceHours = difference / (60 * 60 * 1000);
            long differenceMinutes = difference / (60 * 1000);
            if (differenceDates > 0) {
                date.append("Matched ");
                if (differenceDates == 1) {
                    date.append(" a day ago");
                } else {
                    date.append(differenceDates);
                    date.append(" days ago");
                }
            } else {
                if (differenceHours > 0) {
                    date.append("Matched ");
                    if (differenceHours == 1) {
                        date.append(" a hour ago");
                    } else {
                        date.append(differenceHours);
                        date.append(" hours ago");
                    }
                } else {
                    // Only more than one full minute gets a count, so a gap of 1 minute 59 seconds
                    // (differenceMinutes 1) reads New match.
                    if (differenceMinutes > 1) {
                        date.append("Matched ");
                        date.append(differenceMinutes);
                        date.append(" minutes ago");
                    } else {
                        date.append("New match");
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.toString();
    }

    /**
     * Opens the messaging app through an smsto: URI with a greeting already filled in;
     * ACTION_SENDTO leaves the actual sending to the user.
     */
    private void sendSMS(String phoneNumber) {
        Uri uri = Uri.parse("smsto:" + phoneNumber);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        smsIntent.putExtra("sms_body", "Say \"Hi\" to your match!");
        mContext.startActivity(smsIntent);
    }


    /**
     * Restarts the ripple on a card view the caller hands in, and does nothing for a null view;
     * the view has to contain ripple_wave.
     */
    public void cardAppeared(View view) {
        if (view != null) {
            ShapeRipple rippleWave = view.findViewById(R.id.ripple_wave);
            rippleWave.startRipple();
        }
    }

    @Override
    public int getItemCount() {
        return matches.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        final MatchViewHolder viewHolder = (MatchViewHolder) holder;

        // Picks one index from 0 to 10 per bind and uses it for both the gradient and the
        // play-button tint, so the two come from the same slot of the StoryUtils tables; rebinding
        // the same match can give a different pair.
        int itemPosition = (int) (Math.random() * 11);

        viewHolder.storyBackground.setBackgroundResource(StoryUtils.backgroundGradients[itemPosition]);
        // The holder stops its ripple when it is built, so every bind has to start it again.
        viewHolder.rippleWave.setRippleColor(mContext.getResources().getColor(R.color.white_180));
        viewHolder.rippleWave.startRipple();
        viewHolder.playButton.setColorFilter(mContext.getResources().getColor(StoryUtils.backgrounds[itemPosition]), PorterDuff.Mode.SRC_IN);

        // First pass from the stored entry: the contact string is sorted by whether it contains
        // facebook or instagram, and anything else counts as a phone number. A null contact hides
        // the icon.
        if (matches.get(position).contactInfo != null) {
            viewHolder.contactIcon.setVisibility(View.VISIBLE);
            if (matches.get(position).contactInfo.contains("facebook")) {
                viewHolder.contactIcon.setImageResource(R.drawable.ic_facebook);
                viewHolder.contactText.setText(R.string.match_facebook);
            } else if (matches.get(position).contactInfo.contains("instagram")) {
                viewHolder.contactIcon.setImageResource(R.drawable.ic_instagram);
                viewHolder.contactText.setText(R.string.match_instagram);
            } else {
                viewHolder.contactIcon.setImageResource(R.drawable.ic_phone);
                viewHolder.contactText.setText(R.string.match_phone);
            }
        } else {
            viewHolder.contactIcon.setVisibility(View.GONE);
            viewHolder.contactText.setText(R.string.no_contact_information);
        }
        // A null nickname or date leaves that text view as it was; the fetch answer below sets
        // both.
        if (matches.get(position).nickname != null) {
            viewHolder.nicknameText.setText(matches.get(position).nickname);
        }
        if (matches.get(position).matchedAt != null) {
            viewHolder.dateText.setText(getMatchDate(matches.get(position).matchedAt));
        }

        // The stored gender is turned into text. The value 1 picks the boys table, 2 picks the
        // girls table, and any other value shows ic_tomboy. profilePic indexes the chosen table
        // directly, so here it has to lie within that table's range.
        int profilePic = matches.get(position).profilePic;
        String genderText = matches.get(position).gender + "";
        int genderIndex = -1;
        switch (genderText) {
            case "1":
                genderIndex = 0;
                break;
            case "2":
                genderIndex = 1;
                break;
        }
        switch (genderIndex) {
            case 0:
                viewHolder.profileImage.setImageDrawable(mContext.getResources().getDrawable(StoryUtils.boysPic[profilePic]));
                break;
            case 1:
                viewHolder.profileImage.setImageDrawable(mContext.getResources().getDrawable(StoryUtils.girlsPic[profilePic]));
                break;
            default:
                viewHolder.profileImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_tomboy));
                break;
        }

        // The entry this bind shows; the answer below is written to it, not to whatever entry
        // holds this position when the answer arrives.
        final MyMatch match = matches.get(position);
        // One request goes out on every bind, including a rebind of the same match; the match id
        // is sent as fb_id.
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", match.matchId);
        new VolleyRequest().postRequest(mContext, "get_user_data", params, new VolleyListener() {
            @Override
            public void onFetchStart() {

            }

            @Override
            public void onFetchComplete(JSONObject response) {
                // The card may have been rebound to another match (or this one removed) meanwhile;
                // its own bind fetches again.
                int shown = viewHolder.getAdapterPosition();
                if (shown == RecyclerView.NO_POSITION || shown >= matches.size() || matches.get(shown) != match)
                    return;
                try {
                    // Only the first element of the data array is read. A missing key or an empty
                    // array throws into the catch below, and the card keeps what the first pass
                    // drew.
                    JSONObject data = response.getJSONArray("data").getJSONObject(0);
                    String nickName = data.getString("nick_name");
                    // if profilePic >= 0 then we've already seen this match. use it again to be consistent
                    MyMatch thisMatch = dbHelper.getMatch(match.user, match.matchId);
                    if (thisMatch != null) {
                        // A saved row's picture index replaces the one in memory, so the range
                        // checks below reuse it.
                        match.profilePic = thisMatch.profilePic;
                    }
                    viewHolder.nicknameText.setText(nickName);
                    // new match, assign a random pic to this match
                    String gender = data.getString("gender");
                    int genderIndex = -1;
                    // The answer gives gender as a string, and it uses the same 1 and 2 codes as
                    // the stored field.
                    switch (gender) {
                        case "1":
                            genderIndex = 0;
                            break;
                        case "2":
                            genderIndex = 1;
                            break;
                    }
                    switch (genderIndex) {
                        case 0:
                            // A saved index is kept when it lies in 0 to length-1; no pick yet (-1)
                            // or an out-of-range value is replaced by a fresh random pick.
                            int boyPic = new Random().nextInt(StoryUtils.boysPic.length);
                            if (match.profilePic >= 0 && match.profilePic < StoryUtils.boysPic.length) {
                                boyPic = match.profilePic;
                            }
                            // save this pic in the memory for this match so the user sees it consistent
                            match.profilePic = boyPic;
                            // The gender is stored from the answer so that the next first pass
                            // picks the same picture table.
                            match.gender = 1;
                            viewHolder.profileImage.setImageDrawable(mContext.getResources().getDrawable(StoryUtils.boysPic[boyPic]));
                            break;
                        case 1:
                            int girlPic = new Random().nextInt(StoryUtils.girlsPic.length);
                            if (match.profilePic >= 0 && match.profilePic < StoryUtils.girlsPic.length) {
                                girlPic = match.profilePic;
                            }
                            // save this pic in the memory for this match so the user sees it consistent
                            match.profilePic = girlPic;
                            match.gender = 2;

                            viewHolder.profileImage.setImageDrawable(mContext.getResources().getDrawable(StoryUtils.girlsPic[girlPic]));
                            break;
                        default:
                            // Stores an index valid in both tables, so a later bind with a boys or
                            // girls gender still reads a picture.
                            match.profilePic = 0;
                            viewHolder.profileImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_tomboy));
                            break;
                    }
                    // save this nickName in the memory for this match so the user sees it consistent
                    match.nickname = nickName;
                    // update the date too
                    if (match.matchedAt != null)
                        viewHolder.dateText.setText(getMatchDate(match.matchedAt));
                    String contactInfo = data.getString("contact");
                    // this user has shared their contact info
                    if (contactInfo != null && contactInfo.length() != 0) {
                        viewHolder.contactIcon.setVisibility(View.VISIBLE);
                        // contact_type is parsed from a string. Type 3 gets the facebook_url
                        // prefix, type 4 gets the instagram_url prefix, and any other number is
                        // kept as a phone number. Example: type 4 with someuser becomes the
                        // instagram_url text followed by someuser, then trimmed. A non-numeric
                        // type throws into the catch, so nothing after this line is saved.
                        int contactType = Integer.parseInt(data.getString("contact_type"));
                        if (contactType == 3) {
                            // facebook contact type
                            contactInfo = mContext.getResources().getString(R.string.facebook_url) + contactInfo;
                            viewHolder.contactIcon.setImageResource(R.drawable.ic_facebook);
                            viewHolder.contactText.setText(R.string.match_facebook);
                        } else if (contactType == 4) {
                            // instagram contact type
                            contactInfo = mContext.getResources().getString(R.string.instagram_url) + contactInfo;
                            viewHolder.contactIcon.setImageResource(R.drawable.ic_instagram);
                            viewHolder.contactText.setText(R.string.match_instagram);
                        } else {
                            // phone contact type
                            viewHolder.contactIcon.setImageResource(R.drawable.ic_phone);
                            viewHolder.contactText.setText(R.string.match_phone);
                        }
                        contactInfo = contactInfo.trim();
                        match.contactInfo = contactInfo;
                    } else {
                        viewHolder.contactIcon.setVisibility(View.GONE);
                        viewHolder.contactText.setText(R.string.no_contact_information);
                    }
                    // Saves the refreshed entry each time an answer arrives, so getMatch on the
                    // next bind finds the same picture index.
                    dbHelper.addMatch(match);
                    // The row's id, which unmatch deletes by (addMatch does not give it back).
                    match.id = dbHelper.getMatch(match.user, match.matchId).id;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFetchFailure(String msg) {

            }
        }, "https://matchapp.example/api/v1/user_reg/index.php/user/");

        // The tap reads the entry at the holder's current position, not the one it was bound with.
        // A contact containing http opens in the browser, and anything else is passed to sendSMS
        // as a number. A null contact only resets the label.
        viewHolder.contactButton.setOnClickListener((View view) -> {
            if (matches.get(viewHolder.getAdapterPosition()).contactInfo != null) {
                if (matches.get(viewHolder.getAdapterPosition()).contactInfo.contains("http")) {
                    // facebook or instagram
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(matches.get(viewHolder.getAdapterPosition()).contactInfo));
                    mContext.startActivity(browserIntent);
                } else {
                    // phone
                    sendSMS(matches.get(viewHolder.getAdapterPosition()).contactInfo);
                }
            } else {
                viewHolder.contactIcon.setVisibility(View.GONE);
                viewHolder.contactText.setText(R.string.no_contact_information);
            }
        });

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent for layout params but not attached, since RecyclerView
        // attaches item views itself.
        return new MatchViewHolder(inflater.inflate(R.layout.swipe_match_card, parent, false));
    }

    /**
     * Writes the static field, so this replaces the listener for every adapter instance.
     */
    public void setOnClickListener(ClickListener clickListener) {
        MatchAdapter.mListener = clickListener;
    }

    public interface ClickListener {
        void onBtnClick(int position);
        void onPlayBtnClick(int position);
        void onContactClick(int position);
    }

    static class MatchViewHolder extends RecyclerView.ViewHolder {
        ImageButton menuButton;
        ShapeRipple rippleWave;
        ImageButton playButton;
        ImageView contactIcon;
        LinearLayout contactButton;
        RelativeLayout storyBackground;
        RoundedImageView profileImage;
        TextView nicknameText, dateText, contactText;

        MatchViewHolder(@NonNull View itemView) {
            super(itemView);

            // Each holder sets up its ripple once: a circle shape, duration 2500 and four rings,
            // stopped until a bind starts it.
            rippleWave = itemView.findViewById(R.id.ripple_wave);
            rippleWave.setRippleShape(new Circle());
            rippleWave.setRippleDuration(2500);
            rippleWave.setRippleCount(4);
            rippleWave.stopRipple();

            storyBackground = itemView.findViewById(R.id.story_background);
            playButton = itemView.findViewById(R.id.img_btn_play);
            contactIcon = itemView.findViewById(R.id.img_contact);
            menuButton = itemView.findViewById(R.id.img_btn_menu);
            nicknameText = itemView.findViewById(R.id.txt_nickname);
            dateText = itemView.findViewById(R.id.txt_date);
            contactText = itemView.findViewById(R.id.txt_contact);
            profileImage = itemView.findViewById(R.id.img_profile);
            contactButton = itemView.findViewById(R.id.btn_contact);

            // Only menu and play use the shared clickListener; the contact button gets its own
            // listener on each bind.
            playButton.setOnClickListener(clickListener);
            menuButton.setOnClickListener(clickListener);

        }

        /**
         * Field initializers run before the rest of the constructor body, so clickListener already
         * exists when it is attached above. Each tap reports the holder's current adapter position
         * to the static listener.
         */
        View.OnClickListener clickListener = v -> {
            switch (v.getId()) {
                case R.id.img_btn_menu:
                    mListener.onBtnClick(getAdapterPosition());
                    break;
                case R.id.img_btn_play:
                    mListener.onPlayBtnClick(getAdapterPosition());
                    break;
                case R.id.btn_contact:
                    mListener.onContactClick(getAdapterPosition());
                    break;
            }
        };
    }
}
