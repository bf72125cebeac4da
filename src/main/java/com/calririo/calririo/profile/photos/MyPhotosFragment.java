/*
 * Shows the signed-in user's image rows from the local content database in a three-column grid,
 * and keeps them in step with the server. onCreate loads the rows into the contents list and hands
 * that same list to the adapter. onViewCreated then binds the buttons, grid and pull-to-refresh.
 * The list is shared by the fragment, the adapter and PhotoClickListener, so every change to it is
 * followed by an adapter notify call and UIupdate. A camera result puts the newest image row at
 * the top and uploads it. The upload reply's server id is written to the database and to the list
 * row, and delete later uses that id.
 */
package com.calririo.calririo.profile.photos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.auth.FirebaseAuth;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.ContentDbHelper;
import com.calririo.calririo.profile.preview.ContentAdapter;
import com.calririo.calririo.profile.preview.GridSpacingItemDecoration;
import com.calririo.calririo.utils.ContentUtils;
import com.calririo.calririo.utils.NetworkUtil;
import com.calririo.calririo.volley.RetroUploader;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MyPhotosFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyPhotosFragment extends Fragment {

    public static final String TAG = "MyPhotosFragment";
    /**
     * Request code that PhotoClickListener passes when it opens the preview; onActivityResult
     * matches it to remove the rows deleted there.
     */
    static final int STORY_PREVIEW = 24;
    public static final int CAMERA_ACTIVITY = 14;

    public Button btnAddPhoto;
    private Button btnDelete;
    private Button btnUnselect;
    private SwipeRefreshLayout swipeR;

    private RecyclerView recyclerView;
    private ContentAdapter adapter;
    /**
     * Same list instance the adapter was built with, and package-private so PhotoClickListener can
     * read it; it is changed in place and never reassigned after onCreate, or the adapter would
     * keep showing the old list.
     */
    ArrayList<ContentDbHelper.Content> contents;

    private String uid;
    private ContentDbHelper dbHelper;

    private boolean isSelecting = false;

    public MyPhotosFragment() {
        // Required empty public constructor
    }

    /**
     * Hides the grid when the adapter has no items and shows it otherwise; it is called after
     * removals, refreshes and on resume.
     */
    private void UIupdate(){
        int visibility = (adapter.getItemCount() == 0) ? View.GONE : View.VISIBLE;
        recyclerView.setVisibility(visibility);
    }

    /**
     * Rows with no server id exist only locally and are removed at once; others are removed only
     * after the server call returns, found again by their local id.
     */
    final void delete(final int position){

        // dataId is only written by a successful uploadContent response, so an empty or null value
        // marks a row the server has never stored.
        if(contents.get(position).dataId == null || contents.get(position).dataId.length() == 0) {
            dbHelper.deleteContent(contents.get(position).id);
            contents.remove(position);
            adapter.notifyItemRemoved(position);
            UIupdate();
        } else {
            Map<String, String> map = new HashMap<String, String>();
            map.put("fb_id", uid);
            map.put("cid", contents.get(position).dataId);
            // The callbacks find the row again by its local id, because rows may be added, removed
            // or reloaded while the call is pending.
            final int id = contents.get(position).id;

            VolleyRequest volleyRequest = new VolleyRequest();
            String url = "https://photoapp.example/api/v1/story_read/index.php/";
            // Posts action "story_del" with the user id and the server id; the local row stays in
            // the grid until one of the callbacks below runs.
            volleyRequest.postRequest(getContext(), "story_del", map, new VolleyListener() {

                @Override
                public void onFetchStart() {

                }

                @Override
                public void onFetchComplete(JSONObject response) {
                    btnDelete.setEnabled(true);
                    try {
                        dbHelper.deleteContent(id);
                        ContentUtils.removeContent(contents, adapter, id);
                    } catch (IndexOutOfBoundsException e) {
                        System.out.println("Invalid position");
                    }
                    UIupdate();
                }

                @Override
                public void onFetchFailure(String msg) {
                    btnDelete.setEnabled(true);
                    try {
                        // Only this exact failure message also removes the row locally, as if the
                        // delete had succeeded; any other failure leaves the row in place.
                        if (msg.equals("Not have story metadata")) {
                            try {
                                dbHelper.deleteContent(id);
                                ContentUtils.removeContent(contents, adapter, id);
                            } catch (IndexOutOfBoundsException e1) {
                                System.out.println("Invalid position");
                            }
                            UIupdate();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, url);
        }
    }

    /**
     * Shared by three buttons and dispatched on the view id; both delete and unselect only leave
     * selection mode and bring back the add button, and neither deletes anything here.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        public void onClick(View v){

            if(v.getId() == btnAddPhoto.getId()){
                Intent intent = new Intent(getContext(), CameraActivity.class);
                // With these flags an existing CameraActivity is brought to the top and reused,
                // and the activities above it are cleared, instead of a new copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, CAMERA_ACTIVITY);
            } else if (v.getId() == btnDelete.getId() || v.getId() == btnUnselect.getId()){
                isSelecting = false;
                btnAddPhoto.setVisibility(View.VISIBLE);
                btnUnselect.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Created while the fragment is being constructed, so it holds the fragment itself and reaches
     * its views and list only when a click arrives.
     */
    ContentAdapter.ContentClickListener contentClickListener = new PhotoClickListener(this);

    /**
     * Pull-to-refresh sync: posts "Refresh" with refresh_type "2", merges each returned story into
     * the database, then reloads the grid from the database, so rows that exist only locally stay
     * in the list.
     */
    private void doYourUpdate() {

        Map<String, String> map = new HashMap<String, String>();
        map.put("fb_id", uid);
        map.put("refresh_type", "2");

        VolleyRequest volleyRequest = new VolleyRequest();
        String url = "https://photoapp.example/api/v1/story_read/index.php/";
        volleyRequest.postRequest(getContext(), "Refresh", map, new VolleyListener() {
            @Override
            public void onFetchStart() {

            }

            @Override
            public void onFetchComplete(JSONObject response) {

                try {
                    // Expects data.storys as an array whose viewcount is a numeric string; a
                    // non-numeric value throws NumberFormatException, caught with JSONException.
                    JSONArray array = response.getJSONObject("data").getJSONArray("storys");
                    for ( int i = 0; i < array.length(); i++ ) {
                        dbHelper.insertOrUpdate(uid,
                                                array.getJSONObject(i).getString("id"),
                                                Integer.parseInt(array.getJSONObject(i).getString("viewcount")),
                                                ContentDbHelper.TYPE_IMAGE,
                                                array.getJSONObject(i).getString("created")
                                                );
                    }
                    // Cleared and refilled in place, because the adapter holds this exact list
                    // object.
                    contents.clear();
                    contents.addAll(dbHelper.readContentsByType(uid, ContentDbHelper.TYPE_IMAGE));
                    adapter.notifyDataSetChanged();
                    UIupdate();
                    swipeR.setRefreshing(false);
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFetchFailure(String msg) {
                swipeR.setRefreshing(false);
            }
        }, url);

    }

    /**
     * Gives the fragment an empty arguments bundle; nothing is read from it in this file.
     */
    public static MyPhotosFragment newInstance() {
        Bundle args = new Bundle();
        MyPhotosFragment fragment = new MyPhotosFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends the row's file as multipart part "uploaded_file" together with the user id. The call
     * runs asynchronously, and Retrofit on Android delivers its callbacks on the main thread, so
     * they can touch views. The reply's result.data is stored as the row's server id.
     */
    final void uploadContent(final ContentDbHelper.Content content) {
        final RequestBody uidBody = RequestBody.create(MultipartBody.FORM, uid);
        File file = new File(content.path);
        RequestBody fileRequestBody = RequestBody.create(MediaType.parse("images/jpeg"), file);

        MultipartBody.Part partImage = MultipartBody.Part.createFormData("uploaded_file", file.getName(), fileRequestBody);

        Retrofit builder = new Retrofit.Builder().baseUrl("https://photoapp.example/api/v1/story_write/index.php/").build();
        RetroUploader services = builder.create(RetroUploader.class);
        Call<ResponseBody> UPLOAD = services.uploadPicture(uidBody, partImage);
        UPLOAD.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // On an error status body() is null, so this throws; the catch below then
                    // clears the loading state and leaves dataId unset.
                    String originalResponse = response.body().string();
                    JSONObject json = new JSONObject(originalResponse);
                    String dataId = json.getJSONObject("result").getString("data");
                    dbHelper.updateDataId(content.id, dataId);
                    if(contents != null) {
                        // The row is found by local id, not by position, because the list may have
                        // changed while the upload was running.
                        for(int i = 0; i < contents.size(); i++) {
                            if (contents.get(i).id == content.id) {
                                contents.get(i).dataId = dataId;
                                contents.get(i).isLoading = false;
                                adapter.notifyItemChanged(i);
                                recyclerView.scrollToPosition(0);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failed parse leaves dataId empty and isLoading false, so retryClicked will
                    // accept the row and upload it again.
                    if(contents != null) {
                        for (int i = 0; i < contents.size(); i++) {
                            if (contents.get(i).id == content.id) {
                                contents.get(i).isLoading = false;
                                adapter.notifyItemChanged(i);
                                recyclerView.scrollToPosition(0);
                                break;
                            }
                        }
                    }

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure is handled the same way: the spinner is cleared and the row
                // can be retried.
                if(contents != null) {
                    for (int i = 0; i < contents.size(); i++) {
                        if (contents.get(i).id == content.id) {
                            contents.get(i).isLoading = false;
                            adapter.notifyItemChanged(i);
                            recyclerView.scrollToPosition(0);
                            break;
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == STORY_PREVIEW && resultCode == Activity.RESULT_OK) {
            ArrayList<Integer> positions = (ArrayList<Integer>)data.getSerializableExtra("deleted");
            // Walks from the last deleted position down so earlier removals do not shift later
            // ones.
            for(int pos = positions.size() - 1; pos >= 0; pos--) {
                // The int cast calls remove(int index); passing the Integer would call
                // remove(Object) and look for an equal element instead.
                contents.remove((int) positions.get(pos));
                adapter.notifyItemRemoved(positions.get(pos));
            }
        }

        if(requestCode == CAMERA_ACTIVITY && resultCode == Activity.RESULT_OK){

            // The newest image row in the database is taken as the photo just captured; if there
            // is none, nothing is added.
            final ContentDbHelper.Content content = dbHelper.readLastContentByType(uid, ContentDbHelper.TYPE_IMAGE);
            if(contents == null || content == null){
                return;
            }
            // Marked as loading before insertion so that the grid shows it as uploading; the
            // upload callbacks clear the flag.
            content.isLoading = true;
            contents.add(0, content);
            adapter.notifyItemInserted(0);
            recyclerView.scrollToPosition(0);

            uploadContent(content);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prepare the list of my photos
        dbHelper = ContentDbHelper.getInstance(getContext());
        // Requires a signed-in Firebase user, because getCurrentUser returns null when nobody is
        // signed in and this line would then throw.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        contents = dbHelper.readContentsByType(uid, ContentDbHelper.TYPE_IMAGE);
        // Built in onCreate rather than with the view, so the adapter and its list outlive a
        // rebuilt view.
        adapter = new ContentAdapter(getContext(), contents);

    }

    @Nullable
    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Reuses the fragment's current view if one exists; otherwise the layout is inflated
        // without attaching it to the container.
        View myView = getView();
        if ( myView == null ) {
            myView = inflater.inflate(R.layout.fragment_my_photos, container, false);
        }
        return myView;
    }

    @Override
    public void onResume(){
        super.onResume();

        UIupdate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnAddPhoto = (Button) view.findViewById(R.id.btn_add_photo);
        btnAddPhoto.setOnClickListener(buttonClickListener);

        btnDelete = (Button) view.findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(buttonClickListener);

        btnUnselect = (Button) view.findViewById(R.id.btn_unselect);
        btnUnselect.setOnClickListener(buttonClickListener);

        swipeR = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);

        // Three columns; the same span count is passed to the spacing decoration so the gaps match
        // the grid.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_my_photo);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(gridLayoutManager.getSpanCount(), (int) getResources().getDimension(R.dimen.profile_item_dimen), false));
        recyclerView.setAdapter(adapter);
        adapter.setContentClickListener(contentClickListener);

        // Without a connection the spinner is stopped at once and no request is made.
        swipeR.setOnRefreshListener(() -> {
            if(NetworkUtil.isInternetAvailable(MyPhotosFragment.this.getContext())){
                doYourUpdate();
            } else {
                MyPhotosFragment.this.swipeR.setRefreshing(false);
            }
        });

    }
}
