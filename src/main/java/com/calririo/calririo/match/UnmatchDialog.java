/*
 * Full-screen confirmation dialog for removing a match. The caller sets an UnmatchListener and
 * then shows the dialog. Tapping unmatch calls the listener and then dismisses, while cancel or a
 * tap on the background only dismisses.
 */
package com.calririo.calririo.match;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calririo.calririo.R;

public class UnmatchDialog extends DialogFragment {

    public static String TAG="UnmatchDialog";
    private LinearLayout background;
    private Button btnCancel;
    private Button btnUnmatch;
    /**
     * Set through setListener; when it is null, the unmatch button only dismisses.
     */
    private UnmatchListener mListener;
    public UnmatchDialog(){

    }

    public static UnmatchDialog newInstance(){
        Bundle bundle=new Bundle();
        UnmatchDialog mDialog=new UnmatchDialog();
        mDialog.setArguments(bundle);
        return mDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the Translucent theme to the dialog window.
        setStyle(DialogFragment.STYLE_NORMAL,R.style.Translucent);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Reuses the current view if one exists, otherwise inflates dialog_unmatch unattached.
        View view=getView();
        if(view==null)
            view=inflater.inflate(R.layout.dialog_unmatch,container,false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment runs embedded instead of as a dialog, and the resize
        // is skipped then.
        Dialog dialog=getDialog();
        if(dialog!=null){
            // MATCH_PARENT in both directions stretches the window over the whole screen, so the
            // background layout receives taps outside the buttons.
            int width=ViewGroup.LayoutParams.MATCH_PARENT;
            int height=ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width,height);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnCancel=view.findViewById(R.id.btn_cancel);
        btnUnmatch=view.findViewById(R.id.btn_unmatch);
        background=view.findViewById(R.id.background);
        btnCancel.setOnClickListener(buttonClickListener);
        btnUnmatch.setOnClickListener(buttonClickListener);
        // The background shares the click handler, so a tap anywhere outside the buttons acts like
        // cancel.
        background.setOnClickListener(buttonClickListener);
    }

    private View.OnClickListener buttonClickListener=(v)->{
        // Cancel and background fall through to the same dismiss; unmatch calls the listener first
        // and then dismisses.
        switch (v.getId()){
            case R.id.btn_cancel:
            case R.id.background:
                dismiss();
                break;
            case R.id.btn_unmatch:
                if(mListener!=null) mListener.unmatch();
                dismiss();
                break;
        }
    };

    /**
     * set listener
     * @param listener listener for button action
     */
    public void setListener(UnmatchListener listener){
        mListener=listener;
    }
    /**
     *the interface for callback
     */
    public interface UnmatchListener{
        /**
         * Called once for each tap on the unmatch button, from the click handler on the main
         * thread.
         */
        void unmatch();
    }
}
