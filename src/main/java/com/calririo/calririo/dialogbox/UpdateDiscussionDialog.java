/*
 * Shows a full-screen translucent menu of actions for a discussion and reports the chosen one to a
 * MenuDialog.MenuButtonListener as BTN_DELETE, BTN_VIEW or BTN_EDIT. Callers build it through
 * newInstance, which stores the more flag in the arguments that onCreate reads back, and must call
 * setListener before the user taps an action. onViewCreated wires every button and the background
 * to one shared click listener. When more is false, the view-more button is removed from the
 * layout. Every tap, including cancel and a tap on the background, dismisses the dialog.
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
import android.widget.LinearLayout;

import com.calririo.calririo.R;
import com.calririo.calririo.profile.MenuDialog;

public class UpdateDiscussionDialog extends DialogFragment {
    public static final String TAG = "UpdateDiscussionDialog";

    private MenuDialog.MenuButtonListener mListener;
    /**
     * Read from the arguments in onCreate; false hides the view-more button.
     */
    private boolean more;

    /**
     * Codes passed to the listener's buttonClicked, so receivers compare against these values.
     */
    public static final int BTN_DELETE = 0;
    public static final int BTN_VIEW   = 1;
    public static final int BTN_EDIT   = 2;

    private Button btnDelete, btnViewMore, btnCancel, btnEdit;
    private LinearLayout background;

    /**
     * The flag goes into the argument bundle rather than a field so it survives the system
     * recreating the fragment, which uses the no-argument constructor and restores the arguments.
     */
    public static UpdateDiscussionDialog newInstance(boolean more){
        Bundle args = new Bundle();
        args.putBoolean("more", more);
        UpdateDiscussionDialog updateDiscussionDialog = new UpdateDiscussionDialog();
        updateDiscussionDialog.setArguments(args);

        return updateDiscussionDialog;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL,R.style.Translucent);
        // Throws if the fragment was created without arguments, so construct it only through
        // newInstance.
        more = getArguments().getBoolean("more");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = getView();
        // Reuses the fragment's current root view if it already has one; otherwise it inflates the
        // layout without attaching it, as the fragment framework attaches it itself.
        rootView = (rootView!=null) ? rootView : inflater.inflate(R.layout.dialog_update_discussion , container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // MATCH_PARENT in both directions makes the window fill the screen, so the background
            // layout covers the area around the buttons and a tap there reaches its listener.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnDelete   = (Button) view.findViewById(R.id.btn_delete);
        btnViewMore = (Button) view.findViewById(R.id.btn_view_more);
        background  = (LinearLayout) view.findViewById(R.id.background);
        btnCancel   = (Button) view.findViewById(R.id.btn_cancel);
        btnEdit     = (Button) view.findViewById(R.id.btn_edit);

        if(!more){
            // GONE rather than INVISIBLE, so the hidden button takes no space.
            btnViewMore.setVisibility(View.GONE);
        }

        btnDelete.setOnClickListener(buttonClickListener);
        btnViewMore.setOnClickListener(buttonClickListener);
        background.setOnClickListener(buttonClickListener);
        btnCancel.setOnClickListener(buttonClickListener);
        btnEdit.setOnClickListener(buttonClickListener);
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Action buttons report their code first and then dismiss. mListener must already be
            // set through setListener, or these cases throw a NullPointerException.
            switch (v.getId()){
                case R.id.btn_delete:
                    mListener.buttonClicked(BTN_DELETE);
                    dismiss();
                break;

                case R.id.btn_view_more:
                    mListener.buttonClicked(BTN_VIEW);
                    dismiss();
                break;

                case R.id.btn_edit:
                    mListener.buttonClicked(BTN_EDIT);
                    dismiss();
                break;

                // Cancel and the background share one case and dismiss without telling the
                // listener.
                case R.id.btn_cancel:
                case R.id.background:
                    dismiss();
            }
        }
    };

    public void setListener(MenuDialog.MenuButtonListener listener) {
        mListener = listener;
    }
}
