/*
 * Feeds a ListView the same comment rows as CommentAdapter, through ArrayAdapter. getView reuses a
 * recycled row when the list passes one in, and keeps its text view lookups in a ViewHolder stored
 * as the view's tag. That way findViewById runs only when a row is first inflated.
 */
package com.calririo.calririo.discussion.comment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calririo.calririo.R;

import java.util.ArrayList;

public class CommentListAdapter extends ArrayAdapter<Comment> {


    public CommentListAdapter(Context context, ArrayList<Comment> comments) {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default row.
        super(context, 0, comments);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Comment note = getItem(position);
        View itemView = convertView;
        ViewHolder viewHolder;
        if (null == convertView) {
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_comment, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.nicknameView = itemView.findViewById(R.id.txt_nickname);
            viewHolder.bodyView = itemView.findViewById(R.id.txt_comment);
            viewHolder.dateView = itemView.findViewById(R.id.txt_date);

            // The tag is how a recycled convertView hands its cached views back in the else branch
            // below.
            itemView.setTag(viewHolder);


        } else {
            viewHolder = (ViewHolder) itemView.getTag();
        }

        viewHolder.nicknameView.setText(note.userName);
        viewHolder.bodyView.setText(note.body);
        viewHolder.dateView.setText(note.displayDate);

        return itemView;
    }

    class ViewHolder {
        TextView nicknameView;
        TextView bodyView;
        TextView dateView;
    }


}
