/*
 * Shows the signed-in user's audio items from a local database in a swipe-to-refresh list and
 * keeps them in step with a remote service. onCreate loads the rows and builds the adapter before
 * any view exists, and onViewCreated then wires the buttons, the list and the refresh gesture to
 * them. A finished recording is read back as the newest audio row, put at the top of the list and
 * uploaded, and the server id that comes back is stored on that row. Deleting drops rows without a
 * server id at once and asks the server first for the others, while a refresh writes server items
 * into the database and reloads the list. The shared list `contents` backs the adapter, and the
 * async callbacks find rows in it again by local id.
 */
package com.calririo.calririo.profile.audios;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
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

/**
 * A simple {@link Fragment} subclass.
 */
public class MyAudiosFragment extends Fragment {

    private FirebaseAuth mAuth;
    public static final String TAG = "MyAudiosFragment";

    /**
     * Firebase user id, read in onCreate from the current user, so the fragment expects someone to
     * be signed in; it keys every database read and is sent as the user field in requests.
     */
    private String uid;
    private ContentDbHelper dbHelper;
    private RecyclerView recyclerView;
    private ContentAdapter adapter;
    public Button btnAddAudio;
    private SwipeRefreshLayout swipeR;

    private Button btnDelete;
    private Button btnUnselect;

    /**
     * Request codes that let onActivityResult tell a preview result from a recording result.
     */
    private static final int STORY_PREVIEW  = 25;
    public static final int RECORD_AUDIO = 310;

    public MyAudiosFragment() {
        // Required empty public constructor
    }
    private boolean isSelecting = false;
    /**
     * Hides the list when the adapter is empty. It needs recyclerView, so it only works after
     * onViewCreated, and it is called after each change to the item count and on resume.
     */
    private void UIupdate(){
        recyclerView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The same list instance is handed to the adapter in onCreate, so every change to it must be
     * followed by an adapter notify call; doYourUpdate clears and refills it rather than replacing
     * it to keep that shared reference.
     */
    ArrayList<ContentDbHelper.Content> contents;
    ContentAdapter.ContentClickListener  contentClickListener = new ContentAdapter.ContentClickListener() {
        @Override
        public void itemClicked(int position) {
            // Passes the adapter position; the preview activity reports deleted positions back
            // through onActivityResult.
            Intent in = new Intent(getContext(), StoryPreviewActivity.class);
            in.putExtra("position", position);
            in.putExtra("type", ContentDbHelper.TYPE_AUDIO);
            startActivityForResult(in, STORY_PREVIEW);
        }
        @Override
        public void menuClicked(final int position) {
            MenuDialog dialog = MenuDialog.newInstance(R.string.delete_audio);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            dialog.setListener(which ->
            {
                // 1 = preview, 0 = delete
                if(which == MenuDialog.BTN_VIEW)
                {
                    Intent in = new Intent(getContext(), StoryPreviewActivity.class);
                    in.putExtra("position", position);
                    in.putExtra("type", ContentDbHelper.TYPE_AUDIO);
                    startActivityForResult(in, STORY_PREVIEW);
                }
                if(which == MenuDialog.BTN_DELETE)
                    delete(position);
            });
            dialog.show(ft, "MenuDialog");
        }

        @Override
        public void retryClicked(int position) {
            // The isLoading flag stops a second upload of the same item while one is in flight;
            // uploadContent's callbacks clear it on success, on parse error and on network
            // failure.
            if(!contents.get(position).isLoading)
            {
                contents.get(position).isLoading = true;
                uploadContent(contents.get(position));
            }
        }
    };
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves three buttons, so the clicked view is told apart by id.
            if(v.getId() == btnAddAudio.getId())
            {
                Intent intent = new Intent(getContext(), AudioRecordActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, RECORD_AUDIO);
            }
            else if(v.getId() == btnDelete.getId()  || v.getId() == btnUnselect.getId() ){
                // Delete and unselect both just leave selection mode, showing the add button again
                // and hiding the other two.
                isSelecting = false;
                btnAddAudio.setVisibility(View.VISIBLE);
                btnUnselect.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);
            }
        }
    };

    final void  delete(final int position){
        // A null dataId means the row never got a server id, because its upload is unfinished or
        // failed, so there is nothing to delete remotely and the row is removed locally at its
        // current position.
        if(contents.get(position).dataId == null ) {
            dbHelper.deleteContent(contents.get(position).id);
            contents.remove(position);
            adapter.notifyItemRemoved(position);
            UIupdate();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", uid);
        params.put("cid", contents.get(position).dataId);
        // The callbacks find the entry again by its local id, because entries may be added, removed
        // or reloaded while the request is pending.
        final int id = contents.get(position).id;
        VolleyRequest volleyRequest = new VolleyRequest();
        volleyRequest.postRequest(getContext(), "story_del", params, new VolleyListener() {
            @Override
            public void onFetchStart() {
            }
            @Override
            public void onFetchComplete(JSONObject json) {
                btnDelete.setEnabled(true);
                // The row is removed from the database and then from the list by local id, not by
                // the original position.
                dbHelper.deleteContent(id);
                ContentUtils.removeContent(contents, adapter, id);
                UIupdate();
            }
            @Override
            public void onFetchFailure(String msg) {
                btnDelete.setEnabled(true);
                try {

                    // This server message means it holds no record of the item, so the local copy
                    // is dropped as if deleted; any other failure keeps the item in place.
                    if (msg.equals("Not have story metadata")) {
                        dbHelper.deleteContent(id);
                        ContentUtils.removeContent(contents, adapter, id);
                        UIupdate();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        },"https://app.example/api/v1/story_read/index.php/");
    }


    private void doYourUpdate() {
        Map<String, String> params1 = new HashMap<>();
        params1.put("fb_id", uid);
        // Asks the service for the user's stories; the response is expected to hold data.storys,
        // each with id, viewcount and created.
        params1.put("refresh_type", "3");
        VolleyRequest volleyRequest1 = new VolleyRequest();
        volleyRequest1.postRequest(getContext(), "Refresh", params1, new VolleyListener() {
            @Override
            public void onFetchStart() {

            }
            @Override
            public void onFetchComplete(JSONObject json) {
                try {
                    JSONObject strlist= json.getJSONObject("data");
                    JSONArray storys = strlist.getJSONArray("storys");
                    for(int i=0; i < storys.length(); i++)
                    {
                        // viewcount arrives as a string and is parsed to an int; each story is
                        // inserted or updated as an audio row owned by uid.
                        dbHelper.insertOrUpdate(uid, storys.getJSONObject(i).getString("id"), Integer.parseInt(storys.getJSONObject(i).getString("viewcount")), ContentDbHelper.TYPE_AUDIO, storys.getJSONObject(i).getString("created"));

                    }
                    // The list is rebuilt from the database rather than from the response, so it
                    // shows the stored rows for this user and type, including ones that were only
                    // ever saved locally.
                    contents.clear();
                    contents.addAll(dbHelper.readContentsByType(uid, ContentDbHelper.TYPE_AUDIO));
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
        },"https://app.example/api/v1/story_read/index.php/");
    }

    /**
     * The arguments bundle is empty; the fragment takes all its state from the signed-in user and
     * the database.
     */
    public static MyAudiosFragment newInstance() {
        Bundle args = new Bundle();
        MyAudiosFragment fragment = new MyAudiosFragment();
        fragment.setArguments(args);
        return fragment;
    }

    final void uploadContent(final ContentDbHelper.Content content) {
        // Builds a multipart form with the user id and background value as text fields and the
        // recorded file as a part named uploaded_file with type audio/3gpp.
        RequestBody userid =
                RequestBody.create(MultipartBody.FORM, uid);
        RequestBody background =
                RequestBody.create(MultipartBody.FORM, String.valueOf(content.background));
        File audioFile = new File(content.path);
        RequestBody materialfile = RequestBody.create(MediaType.parse("audio/3gpp"), audioFile);
        MultipartBody.Part uploadPart = MultipartBody.Part.createFormData("uploaded_file", audioFile.getName(), materialfile);
        // A Retrofit instance is built for each upload; the endpoint path and the form field names
        // come from RetroUploader.uploadAudio.
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://app.example/api/v1/story_write/index.php/").build();
        RetroUploader rUploader = retrofit.create(RetroUploader.class);
        Call<ResponseBody> uploadCall = rUploader.uploadAudio(userid, background, uploadPart);
        // Runs asynchronously; on Android, Retrofit delivers these callbacks on the main thread,
        // so they may touch the adapter directly.
        uploadCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String atmp=response.body().string();
                    Log.d(TAG,"Right after upload "+"\n"+atmp);
                    JSONObject json = new JSONObject(atmp);
                    // The server id is read from result.data. It is saved to the database by local
                    // id, and the in-memory row is searched by id because its position may have
                    // shifted while the upload ran.
                    String result = json.getJSONObject("result").getString("data");
                    dbHelper.updateDataId(content.id, result);
                    if(contents != null) {
                        for (int i = 0; i < contents.size(); i++
                        ) {
                            if (contents.get(i).id == content.id) {

                                Log.d(TAG,"Am i here");
                                contents.get(i).dataId = result;
                                contents.get(i).isLoading = false;
                                adapter.notifyItemChanged(i);
                                recyclerView.scrollToPosition(0);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, such as a null body or malformed JSON, lands here. The row
                    // stays without a dataId but stops loading, so the retry action can start the
                    // upload again.
                    if (contents != null) {
                        for (int i = 0; i < contents.size(); i++
                        ) {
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
                Log.d(TAG, t.getLocalizedMessage());
                // A network failure clears the loading state in the same way, leaving the item
                // ready for a retry.
                if(contents != null) {
                    for (int i = 0; i < contents.size(); i++
                            ) {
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
            // The loop walks the deleted positions from last to first. With [1, 3], index 3 is
            // removed before 1, so the earlier index still points at the intended item; this
            // relies on the list being in ascending order.
            ArrayList deleted = (ArrayList) data.getSerializableExtra("deleted");
            for(int i = deleted.size() - 1; i >= 0; i--) {
                contents.remove((int) deleted.get(i));
                adapter.notifyItemRemoved((int) deleted.get(i));
            }
        }
        if (requestCode == RECORD_AUDIO && resultCode == Activity.RESULT_OK) {
            // The recording activity is expected to have saved the new row already, so the newest
            // audio row for this user is taken as that recording.
            ContentDbHelper.Content content = dbHelper.readLastContentByType(uid, ContentDbHelper.TYPE_AUDIO);
            if(contents == null || content == null)
                return;
            // The row is marked loading before it is shown, so the adapter shows progress and a
            // retry tap is ignored until the upload ends.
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
        mAuth = FirebaseAuth.getInstance();
        // The adapter is built here around the loaded list, before any view exists, so
        // onViewCreated only has to attach it.
        dbHelper = ContentDbHelper.getInstance(getContext());
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        contents = dbHelper.readContentsByType(uid, ContentDbHelper.TYPE_AUDIO);
        adapter = new ContentAdapter(getContext(), contents);
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns the fragment's existing view if it already has one, and otherwise inflates a new
        // layout.
        View view = getView();
        if (view == null) {
            return inflater.inflate(R.layout.fragment_my_audios, container, false);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Visibility is checked again on resume, because list changes made from activity results
        // arrive before this point.
        UIupdate();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnAddAudio = view.findViewById(R.id.btn_add_audio);
        btnAddAudio.setOnClickListener(buttonClickListener);

        btnDelete = view.findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(buttonClickListener);

        btnUnselect = view.findViewById(R.id.btn_unselect);
        btnUnselect.setOnClickListener(buttonClickListener);

        swipeR = view.findViewById(R.id.refreshaudios);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView = view.findViewById(R.id.recycler_my_audio);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Clicks on items, their menus and their retry buttons are routed to contentClickListener.
        adapter.setContentClickListener(contentClickListener);
        swipeR.setOnRefreshListener(() ->
        {
            // A refresh starts only when a network is available; otherwise the spinner stops at
            // once, and in the network case doYourUpdate's callbacks stop it.
            if (NetworkUtil.isInternetAvailable(getContext()))
                this.doYourUpdate();
            else
                swipeR.setRefreshing(false);
        });


    }
}
