/*
 * Full-screen screen for a new match: it shows a ripple and a randomly chosen profile picture,
 * then finishes with RESULT_OK if the user taps see match and RESULT_CANCELED otherwise. The
 * picture pool depends on the stored TARGET_GENDER value for the current user. A value of "2"
 * draws from StoryUtils.girlsPic and any other value draws from boysPic. A missing row or a null
 * value leaves the image as laid out.
 */
package com.calririo.calririo.match;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rodolfonavalon.shaperipplelibrary.ShapeRipple;
import com.rodolfonavalon.shaperipplelibrary.model.Circle;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;
import com.calririo.calririo.utils.StoryUtils;

import java.util.Random;

public class NewMatchActivity extends AppCompatActivity {
    private Button btnKeepSwiping,btnSeeMatch;
    private ShapeRipple ripple;
    private KeyValueDbHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_match);
        FirebaseUser mUser=FirebaseAuth.getInstance().getCurrentUser();
        ripple=findViewById(R.id.ripple_wave);
        ripple.setRippleColor(getApplicationContext().getResources().getColor(R.color.color_accent_180));
        // Circle rings, four of them on a 2500 ms cycle, in the accent colour.
        ripple.setRippleShape(new Circle());
        ripple.setRippleDuration(2500);
        ripple.setRippleCount(4);
        btnKeepSwiping=findViewById(R.id.btn_keep_swiping);
        btnKeepSwiping.setOnClickListener(buttonClickListener);
        btnSeeMatch=findViewById(R.id.btn_see_match);
        btnSeeMatch.setOnClickListener(buttonClickListener);

        dbHelper=KeyValueDbHelper.getInstance(getApplicationContext());
        ImageView mImageView=findViewById(R.id.img_match_profile);
        //get other target gender
        KeyValueDbHelper.KeyValue targetGender;
        // Looked up by the user's uid and the TARGET_GENDER key; both null checks below must pass
        // before the image changes.
        targetGender=dbHelper.getValue(mUser.getUid(),"TARGET_GENDER");
        if(targetGender!=null){
            if(targetGender.value!=null){
                int resPic;
                if(targetGender.value.equals("2")){
                    Random rand=new Random();
                    // nextInt(length) returns an index from 0 to length-1, so with four pictures
                    // any of indexes 0 to 3 is picked.
                    int rndPic=rand.nextInt(StoryUtils.girlsPic.length);
                    resPic=StoryUtils.girlsPic[rndPic];
                }else{
                    Random rand=new Random();
                    int rndPic=rand.nextInt(StoryUtils.boysPic.length);
                    resPic=StoryUtils.boysPic[rndPic];
                }
                mImageView.setImageResource(resPic);
            }
        }


    }

    /**
     * RESULT_OK when the match is to be seen,
     * RESULT_CANCELED otherwise
     */
    View.OnClickListener buttonClickListener=(v)->{
        // Any view other than the see-match button, including keep swiping, returns
        // RESULT_CANCELED.
        int result=RESULT_CANCELED;
        if(v.getId()==btnSeeMatch.getId()){
            result=RESULT_OK;
        }
        // The code is set before finish so it is delivered to the activity that started this one
        // for a result.
        setResult(result);
        finish();

    };
}
