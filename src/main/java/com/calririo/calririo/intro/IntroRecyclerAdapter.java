/*
 * Binds a list of IntroItem to cards inflated from the same fragment_intro layout IntroFragment
 * uses, for the horizontal RecyclerView carousel in IntroActivity. The adapter keeps the caller's
 * list rather than a copy and does not call any notify method, so the list should not change after
 * it is handed over.
 */
package com.calririo.calririo.intro;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calririo.calririo.R;

import java.util.ArrayList;

public class IntroRecyclerAdapter extends RecyclerView.Adapter<IntroRecyclerAdapter.ViewHolder> {

    private ArrayList<IntroItem> items;

    public IntroRecyclerAdapter(ArrayList<IntroItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each item gives a drawable, a title and a description resource id, all set by id, so
        // every id must belong to this app's resources.
        holder.imgDrawable.setImageResource(items.get(position).drawable);
        holder.txtTitle.setText(items.get(position).title);
        holder.txtDesc.setText(items.get(position).description);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed with attachToRoot false so RecyclerView can attach the view itself
        // while the layout params still come from the parent.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_intro, parent, false));
    }

    /**
     * Looks up the three child views once per inflated card so that binding during scrolling
     * avoids repeated findViewById calls.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgDrawable;
        TextView txtTitle;
        TextView txtDesc;

        ViewHolder(@NonNull View itemView) {
            super(itemView);

            imgDrawable = (ImageView) itemView.findViewById(R.id.img_drawable);
            txtTitle = (TextView) itemView.findViewById(R.id.txt_intro_title);
            txtDesc = (TextView) itemView.findViewById(R.id.txt_intro_desc);
        }
    }
}
