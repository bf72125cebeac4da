/*
 * Shows one intro page with an image, a title and a description given as resource ids. newInstance
 * packs the page index and ids into the arguments bundle, which the framework keeps when it
 * recreates the fragment, and onCreate reads them back. onCreateView tags the root view with the
 * page index, which IntroPageTransformer reads. onViewCreated then binds the resources to the
 * views.
 */
package com.calririo.calririo.intro;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calririo.calririo.R;

public class IntroFragment extends Fragment {
    private ImageView imgDrawable;
    private TextView txtTitle;
    private TextView txtDesc;

    private static final String PAGE = "PAGE";
    private static final String DRAWABLE = "DRAWABLE";
    private static final String TITLE = "TITLE";
    private static final String DESCRIPTION = "DESCRIPTION";

    private int page;

    private int drawable;
    private int title;
    private int description;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; state
     * travels only through newInstance's arguments.
     */
    public IntroFragment() {}

    public static IntroFragment newInstance(int page, int drawable, int title, int description) {
        Bundle args = new Bundle();

        args.putInt(PAGE, page);
        args.putInt(DRAWABLE, drawable);
        args.putInt(TITLE, title);
        args.putInt(DESCRIPTION, description);

        IntroFragment fragment = new IntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, all four fields stay 0.
        if(getArguments() != null) {
            page = getArguments().getInt(PAGE);

            drawable = getArguments().getInt(DRAWABLE);
            title = getArguments().getInt(TITLE);
            description = getArguments().getInt(DESCRIPTION);
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_intro, container, false);
        // Stored as an Integer; IntroPageTransformer casts this tag back to int.
        v.setTag(page);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtTitle = (TextView) view.findViewById(R.id.txt_intro_title);
        txtDesc = (TextView) view.findViewById(R.id.txt_intro_desc);
        imgDrawable = (ImageView) view.findViewById(R.id.img_drawable);

        txtTitle.setText(title);
        txtDesc.setText(description);

        // Context.getDrawable exists only from API 21 (Lollipop); older devices load through
        // ResourcesCompat with no theme.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imgDrawable.setImageDrawable(getContext().getDrawable(drawable));
        } else {
            imgDrawable.setImageDrawable(ResourcesCompat.getDrawable(getResources(), drawable, null));
        }
    }
}
