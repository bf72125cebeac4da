/*
 * Turns clicks on the photo grid into fragment actions. Item clicks, and the menu's view action,
 * open the preview with the position and the image type under STORY_PREVIEW, so the fragment's
 * onActivityResult later removes whatever was deleted there. The menu's delete action calls the
 * fragment's delete. Retry uploads the row again unless an upload for it is already running.
 */
package com.calririo.calririo.profile.photos;

import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.ContentDbHelper;
import com.calririo.calririo.profile.MenuDialog;
import com.calririo.calririo.profile.preview.ContentAdapter;
import com.calririo.calririo.profile.preview.StoryPreviewActivity;

class PhotoClickListener implements ContentAdapter.ContentClickListener {

    /**
     * Used on every click for its context, fragment manager, list and methods.
     */
    final MyPhotosFragment fragment;

    PhotoClickListener( final MyPhotosFragment fragment ) {
        this.fragment = fragment;
    }

    @Override
    public void itemClicked( final int position ) {
        Log.d( MyPhotosFragment.TAG, "Photo itemClicked: " + position );
        Intent intent = new Intent( fragment.getContext(), StoryPreviewActivity.class );
        // Passes the adapter position at click time; the preview relies on it matching the
        // fragment's list order.
        intent.putExtra( "position", position );
        intent.putExtra( "type", ContentDbHelper.TYPE_IMAGE );
        fragment.startActivityForResult(intent, MyPhotosFragment.STORY_PREVIEW);
    }

    @Override
    public void menuClicked( final int position ) {
        Log.d( MyPhotosFragment.TAG, "Photo menuClicked: " + position );
        MenuDialog menuDialog = MenuDialog.newInstance( R.string.delete_photo );
        FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
        menuDialog.setListener( (action) -> {
            // 1: preview, 0: delete
            if(action == MenuDialog.BTN_VIEW){
                Intent intent = new Intent(fragment.getContext(), StoryPreviewActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("type", ContentDbHelper.TYPE_IMAGE);
                fragment.startActivityForResult(intent, MyPhotosFragment.STORY_PREVIEW);
            }
            if(action == MenuDialog.BTN_DELETE){
                fragment.delete( position );
            }
        } );
        menuDialog.show(ft, "MenuDialog");
    }

    @Override
    public void retryClicked( final int position ) {
        try {
            // The isLoading check keeps a second upload of the same row from starting;
            // uploadContent's callbacks set the flag back to false.
            if(!fragment.contents.get(position).isLoading) {
                fragment.contents.get(position).isLoading = true;
                fragment.uploadContent(fragment.contents.get(position));
            }
        }
        catch (NullPointerException e)
        {
            Log.e("RETRY UPLOAD", "NULL POINTER EXCEPTION");
        }
    }
}
