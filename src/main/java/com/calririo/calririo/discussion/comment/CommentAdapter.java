/*
 * Backs a RecyclerView with the comment list, one row per Comment, showing its user name, body and
 * precomputed date label. The adapter keeps the caller's list object, so the caller changes that
 * list and then notifies the adapter. ViewHolder looks up the three text views once per row view
 * for reuse on later binds.
 */
package com.calririo.calririo.discussion.comment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calririo.calririo.R;

import java.util.ArrayList;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {
    Context context;
    ArrayList<Comment> comments;

    /**
     * Stores the list reference itself, so adding to or removing from it changes what getItemCount
     * and onBindViewHolder see.
     */
    public CommentAdapter(Context context, ArrayList<Comment> comments) {
        this.context = context;
        this.comments = comments;
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Comment comment = comments.get(position);
        holder.nicknameView.setText(comment.userName);
        holder.bodyView.setText(comment.body);
        // Shows the stored displayDate, so the age label does not advance while the row is on
        // screen.
        holder.dateView.setText(comment.displayDate);

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_comment, parent, false));
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView nicknameView;
        TextView bodyView;
        TextView dateView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nicknameView = itemView.findViewById(R.id.txt_nickname);
            bodyView = itemView.findViewById(R.id.txt_comment);
            dateView = itemView.findViewById(R.id.txt_date);
        }
    }
}
