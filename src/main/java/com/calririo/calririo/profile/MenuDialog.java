/*
 * Shows a full-screen translucent menu with delete, view-more and cancel actions and reports the
 * chosen action through a listener. newInstance stores a string resource id for the delete
 * button's label. onCreate reads that id and applies the translucent style, and onStart stretches
 * the dialog window to fill the screen. onViewCreated binds one shared click listener to all four
 * views. setListener must be called before a delete or view-more click, because those cases call
 * mListener directly.
 */
package com.calririo.calririo.profile;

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

public class MenuDialog extends DialogFragment {

    public static final String TAG = "MenuDialog";

    private static final String DELETE_TEXT = "DELETE_TEXT";

    /**
     * Codes passed to MenuButtonListener.buttonClicked to say which action was chosen.
     */
    public static final int BTN_DELETE = 0;
    public static final int BTN_VIEW = 1;

    private Button btnDelete;
    private Button btnViewMore;
    private LinearLayout background;
    private Button btnCancel;
    /**
     * A string resource id rather than text; setText(int) resolves it to the label.
     */
    private int deleteText;

    private MenuButtonListener mListener;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Delete and view-more report their code and then dismiss the dialog; tapping the
            // background or cancel only dismisses it, and other ids are ignored.
            switch (view.getId()) {
                case R.id.btn_delete:
                    mListener.buttonClicked(BTN_DELETE);
                    dismiss();
                    break;

                case R.id.btn_view_more:
                    mListener.buttonClicked(BTN_VIEW);
                    dismiss();
                    break;

                case R.id.background:
                case R.id.btn_cancel:
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    public MenuDialog() {
        // Required empty public constructor
    }

    public static MenuDialog newInstance(int deleteText) {
        Bundle bundle = new Bundle();
        bundle.putInt(DELETE_TEXT, deleteText);

        MenuDialog dialog = new MenuDialog();
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deleteText = getArguments().getInt(DELETE_TEXT);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = getView();
        if (view != null) {
            return view;
        } else {
            return inflater.inflate(R.layout.dialog_menu, container, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            // Setting MATCH_PARENT in both directions makes the dialog window fill the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnDelete = view.findViewById(R.id.btn_delete);
        btnViewMore = view.findViewById(R.id.btn_view_more);
        background = view.findViewById(R.id.background);
        btnCancel = view.findViewById(R.id.btn_cancel);

        btnDelete.setText(deleteText);

        btnDelete.setOnClickListener(clickListener);
        btnViewMore.setOnClickListener(clickListener);
        background.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);
    }

    public void setListener(MenuButtonListener listener) {
        this.mListener = listener;
    }

    public interface MenuButtonListener {
        void buttonClicked(int btn);
    }

}
