/*
 * Binds a list of Discussion objects to rows of list_item_discussion_preview in a RecyclerView,
 * showing author name, formatted date, title, view count and reply count. A tap on a row's body or
 * on its menu button goes to the DiscussionListener along with the row's adapter position, which
 * the listener uses as an index into the list. In public mode the menu button and its label are
 * hidden on every bound row. The adapter reads the caller's list directly, so the caller must
 * notify the adapter after changing it.
 */
package com.calririo.calririo.discussion;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.calririo.calririo.R;

import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "unused"})
public class DiscussionAdapter extends RecyclerView.Adapter<DiscussionAdapter.ViewHolder> {

    public static final String TAG = "DiscussionAdapter";

    // The same list object the caller passed in, not a copy; positions reported to the listener
    // index into it.
    ArrayList<Discussion>       discussions;
    private String              fbUid;
    private Context             mContext;
    private boolean             isPublic;
    private DiscussionListener  mListener;

    public DiscussionAdapter(ArrayList<Discussion> discussions, Context context, DiscussionListener listener, boolean isPublic){
        // Pass data in
        this.discussions = discussions;
        mContext = context;
        mListener = listener;
        // FirebaseAuth.getCurrentUser returns null when nobody is signed in, so build the adapter
        // only after sign-in.
        fbUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        this.isPublic = isPublic;
    }

    public interface DiscussionListener{


        /**
         * The position comes from getAdapterPosition and can be RecyclerView.NO_POSITION (-1) if
         * the row is tapped while it is being removed.
         */
        void onDiscussionClicked(int adapterPosition);

        void onDiscussionMenuClicked(int adapterPosition);
    }

    @Override
    public int getItemCount() {
        return discussions.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Discussion thisTopic = discussions.get(position);
        holder.nicknameView.setText(thisTopic.userName);
        holder.dateView.setText(thisTopic.createdAt);
        holder.titleView.setText(thisTopic.title);
        holder.viewCountView.setText(thisTopic.viewCount);
        holder.replayCountView.setText(thisTopic.replayCount);


        // Views are only hidden here, never shown again; isPublic is fixed per adapter, so every
        // row of one adapter gets the same state.
        if(isPublic){
            holder.menuButton.setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.txt_menu).setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder( LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_discussion_preview, parent, false));
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        TextView        nicknameView, dateView, titleView, viewCountView, replayCountView;
        LinearLayout    container;
        ImageButton     menuButton;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // stores and recycles views as they are scrolled off screen
            nicknameView   = (TextView) itemView.findViewById(R.id.txt_nickname);
            dateView       = (TextView) itemView.findViewById(R.id.txt_date);
            titleView      = (TextView) itemView.findViewById(R.id.txt_title);
            viewCountView  = (TextView) itemView.findViewById(R.id.txt_view_count);
            replayCountView= (TextView) itemView.findViewById(R.id.txt_replay_count);
            container      = (LinearLayout) itemView.findViewById(R.id.container);
            menuButton     = (ImageButton) itemView.findViewById(R.id.img_btn_menu);

            // Listeners are set once per holder and read the position at tap time, so they stay
            // correct after the holder is rebound to another row.
            menuButton.setOnClickListener((view)-> mListener.onDiscussionMenuClicked(getAdapterPosition()));
            container.setOnClickListener((view)-> mListener.onDiscussionClicked(getAdapterPosition()));

        }
    }
}
