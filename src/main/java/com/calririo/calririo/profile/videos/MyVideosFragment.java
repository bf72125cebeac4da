/*
 * Shows the signed-in user's video stories in a two-column grid backed by the local content
 * database, and keeps that grid in step with the server. The `contents` list is loaded from the
 * database in onCreate and is then changed in place. Pull-to-refresh rewrites the database from
 * the server and reloads the list, a new recording returned to onActivityResult is inserted at the
 * top and uploaded, and deletions either drop a local-only item or ask the server first. Upload
 * callbacks run after an unknown delay, so they find their item again by local id rather than by
 * position. The fragment lifecycle runs onCreate before onViewCreated, which matters because the
 * view setup attaches the adapter built in onCreate.
 */
package com.calririo.calririo.profile.videos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.auth.FirebaseAuth;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.ContentDbHelper;
import com.calririo.calririo.profile.MenuDialog;
import com.calririo.calririo.profile.preview.ContentAdapter;
import com.calririo.calririo.profile.preview.GridSpacingItemDecoration;
import com.calririo.calririo.profile.preview.StoryPreviewActivity;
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

public class MyVideosFragment extends Fragment {
    public static final String TAG = "MyVideosFragment";
    public static final int RECORD_VIDEO = 320;
    private static final int STORY_PREVIEW = 26;

    private SwipeRefreshLayout swipeR;
    private RecyclerView recyclerView;
    private ContentAdapter adapter;
    private ContentDbHelper dbHelper;
    ArrayList<ContentDbHelper.Content> contents;
    /**
     * Read when the fragment object is constructed, so a user must already be signed in at that
     * point; every database read and server request here is scoped to this id.
     */
    private String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
    public Button btnAddVideo;
    private Button btnDelete;
    private Button btnUnselect;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses a view the fragment already holds; otherwise it inflates one without attaching
        // it, leaving attachment to the fragment manager.
        View view = getView();
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_my_videos, container, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnAddVideo = view.findViewById(R.id.btn_add_video);
        btnAddVideo.setOnClickListener(buttonClickListener);

        btnDelete = view.findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(buttonClickListener);

        btnUnselect = view.findViewById(R.id.btn_unselect);
        btnUnselect.setOnClickListener(buttonClickListener);

        swipeR = view.findViewById(R.id.refreshvideos);

        // The span count of 2 also feeds the spacing decoration, so changing the column count here
        // keeps the gaps consistent.
        GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
        recyclerView = view.findViewById(R.id.recycler_my_video);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(manager.getSpanCount()
                , (int)getResources().getDimension(R.dimen.profile_item_dimen), false));
        // The adapter already exists because onCreate ran first; only the click listener is wired
        // here.
        recyclerView.setAdapter(adapter);
        adapter.setContentClickListener(contentClickListener);

        // The network path leaves the spinner running until doYourUpdate's callbacks stop it;
        // without a connection it is stopped at once so it does not spin forever.
        swipeR.setOnRefreshListener(() -> {
            if (NetworkUtil.isInternetAvailable(getContext())) {
                doYourUpdate();
            }
            else {
                swipeR.setRefreshing(false);
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbHelper = ContentDbHelper.getInstance(getContext());
        contents = new ArrayList<>();

        // Only TYPE_VIDEO rows for this user are shown; later code edits this same list and then
        // notifies the adapter with matching positions.
        contents = dbHelper.readContentsByType(uid, ContentDbHelper.TYPE_VIDEO);

        adapter = new ContentAdapter(getContext(), contents);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs after onActivityResult in the activity lifecycle, so the grid's visibility reflects
        // items added or removed by returning activities.
        UIupdate();

    }

    /**
     * Hides the grid when there are no items; it must be called after every add or remove, because
     * nothing else toggles the visibility.
     */
    private void UIupdate(){
        if (adapter.getItemCount() == 0) {
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    ContentAdapter.ContentClickListener contentClickListener = new ContentAdapter.ContentClickListener() {
        @Override
        public void itemClicked(int position) {
            Intent intent = new Intent(getContext(), StoryPreviewActivity.class);
            intent.putExtra("position", position);
            intent.putExtra("type", ContentDbHelper.TYPE_VIDEO);
            // StoryPreviewActivity reports removals back through the "deleted" extra handled in
            // onActivityResult.
            startActivityForResult(intent, STORY_PREVIEW);
        }

        @Override
        public void menuClicked(int position) {
            final MenuDialog dialog = MenuDialog.newInstance(R.string.delete_video);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // 0 deletes the item and 1 opens it in the preview; any other value is ignored.
            dialog.setListener(which -> {
                if (which == 1) {
                    Intent intent = new Intent(getContext(), StoryPreviewActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("type", ContentDbHelper.TYPE_VIDEO);
                    startActivityForResult(intent, STORY_PREVIEW);
                }
                if (which == 0) {
                   delete(position);
                }
            });
            dialog.show(fragmentTransaction, "MenuDialog");
        }

        @Override
        public void retryClicked(int position) {
            // The isLoading flag stops a second concurrent upload of the same item; it is cleared
            // by every upload callback, which lets a later retry through.
            if (!contents.get(position).isLoading ) {
                contents.get(position).isLoading = true;
                uploadContent(contents.get(position));
            }
        }
    };

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == btnAddVideo.getId()) {
                Intent intent = new Intent(getContext(), VideoRecordActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing recorder instance instead of
                // stacking a new one; the result arrives under RECORD_VIDEO.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, RECORD_VIDEO);
            }
            else if (view.getId() == btnDelete.getId() || view.getId() == btnUnselect.getId() ) {
                btnAddVideo.setVisibility(View.VISIBLE);
                btnUnselect.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);
            }
        }
    };

    /**
     * An item with no dataId never received a server id, so it is removed locally and at once.
     * Otherwise the server is asked to delete it first, and the local row and list entry go only
     * after success or a known "no metadata" reply. On any other failure the item stays.
     */
    final void delete(int position) {

        if (contents.get(position).dataId == null) {
            dbHelper.deleteContent(contents.get(position).id);
            contents.remove(position);
            adapter.notifyItemRemoved(position);
            UIupdate();
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("fb_id", uid);
            params.put("cid", contents.get(position).dataId);
            // The callbacks find the item again by its local id, because items may be added,
            // removed or reloaded while the request is pending.
            final int id = contents.get(position).id;

            new VolleyRequest().postRequest(getContext(),
                    "story_del", params, new VolleyListener() {
                        @Override
                        public void onFetchStart() {
                        }

                        @Override
                        public void onFetchComplete(JSONObject response) {
                            btnDelete.setEnabled(true);
                            dbHelper.deleteContent(id);
                            ContentUtils.removeContent(contents, adapter, id);
                            UIupdate();
                        }

                        @Override
                        public void onFetchFailure(String msg) {
                            btnDelete.setEnabled(true);
                            // the server no longer knows the story, so drop it locally as well
                            if (msg.equals("Not have story metadata")) {
                                dbHelper.deleteContent(id);
                                ContentUtils.removeContent(contents, adapter, id);
                                UIupdate();
                            }
                        }

                    }, "https://videos-app.example/api/v1/story_read/index.php/");
        }
    }

    /**
     * Sends a "Refresh" request and merges each returned story into the database by its server id.
     * For example {"id":"a1","viewcount":"12","created":...} becomes insertOrUpdate(uid, "a1", 12,
     * TYPE_VIDEO, created). A non-numeric viewcount throws NumberFormatException and is caught,
     * but stories earlier in the loop are already written by then.
     */
    private void doYourUpdate() {
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", uid);
        params.put("refresh_type", "4");


        new VolleyRequest().postRequest(getContext(),
                "Refresh", params, new VolleyListener() {
                    @Override
                    public void onFetchStart() {
                    }

                    @Override
                    public void onFetchComplete(JSONObject response) {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray story = data.getJSONArray("storys");

                            for (int i=0; i<story.length(); i++) {
                                dbHelper.insertOrUpdate(uid,
                                        story.getJSONObject(i).getString("id"),
                                        Integer.parseInt(story.getJSONObject(i).getString("viewcount")),
                                        ContentDbHelper.TYPE_VIDEO,
                                        story.getJSONObject(i).getString("created")
                                );
                            }
                            // Refills the existing list in place, so the field keeps referring to
                            // the list this fragment handed to the adapter, and upload callbacks
                            // keep searching it.
                            contents.clear();
                            contents.addAll(dbHelper.readContentsByType(uid, ContentDbHelper.TYPE_VIDEO));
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

                }, "https://videos-app.example/api/v1/story_read/index.php/");

    }

    /**
     * The arguments bundle is empty; the fragment takes everything it needs from the signed-in
     * user and the database.
     */
    public static MyVideosFragment newInstance() {

        Bundle args = new Bundle();

        MyVideosFragment fragment = new MyVideosFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends the file at content.path as a multipart "uploaded_file" part (video/mp4) together with
     * the user id. A new Retrofit instance is built on each call. A reply carrying result.data
     * sets the item's server id; any other outcome only clears isLoading, which leaves dataId null
     * so the retry action stays usable.
     */
    final void uploadContent(ContentDbHelper.Content content) {

        RequestBody userId = RequestBody.create(MultipartBody.FORM, uid);

        File file = new File(content.path);
        RequestBody videoBody = RequestBody.create(MediaType.parse("video/mp4"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("uploaded_file", file.getName(), videoBody);

        // Retrofit requires the base URL to end in '/', which this one does.
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://videos-app.example/api/v1/story_write/index.php/").build();

        RetroUploader service = retrofit.create(RetroUploader.class);
        Call<ResponseBody> upload = service.uploadVideo(userId, body);

        upload.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response){

                try {
                    // Retrofit returns a null body for non-2xx responses, so the resulting
                    // exception lands in the catch below and is handled like a failed upload.
                    JSONObject jsonObjects = new JSONObject(response.body().string());
                    JSONObject result = jsonObjects.getJSONObject("result");
                    String dataId = result.getString("data");
                    // The database is updated first and by local id, so the server id is kept even
                    // if the item has left the visible list meanwhile.
                    dbHelper.updateDataId(content.id, dataId);
                    if (contents != null) {
                        // Searches by id because the position can change during the upload, for
                        // example when a newer recording is inserted at index 0.
                        for (int i = 0; i < contents.size(); i++) {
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
                    e.printStackTrace();
                    if (contents != null) {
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
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable e) {
                if (contents != null) {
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
        Log.d(TAG, "onActivityResult: " + requestCode);

        if (requestCode == STORY_PREVIEW && resultCode == Activity.RESULT_OK) {

            // Walks backward so that, for positions listed in ascending order such as [1, 3],
            // index 3 is removed before index 1; removing 1 first would shift the original item 4
            // into index 3.
            ArrayList<Integer> delArr = (ArrayList<Integer>) data.getSerializableExtra("deleted");

            for (int i = delArr.size() - 1; i >= 0; i--) {
                // The int cast selects List.remove(int index) rather than remove(Object), which
                // would look for an Integer element.
                contents.remove((int) delArr.get(i));
                adapter.notifyItemRemoved(delArr.get(i));
            }
        }

        if (requestCode == RECORD_VIDEO && resultCode == Activity.RESULT_OK) {
            // The recording flow has already written the new row, so the newest video row for this
            // user is the one to show and upload; it is marked loading before the upload starts so
            // a retry cannot duplicate it.
            ContentDbHelper.Content content = dbHelper.readLastContentByType(uid, ContentDbHelper.TYPE_VIDEO);
            if (contents != null && content != null) {
                content.isLoading = true;
                contents.add(0, content);
                adapter.notifyItemInserted(0);
                recyclerView.scrollToPosition(0);
                uploadContent(content);
            }
        }
    }
}
