/*
 * Lists the signed-in user's text stories from the local content database and keeps them in step
 * with a story server. onCreate reads the rows into the shared contents list and builds the
 * adapter on it, and onViewCreated wires the list, buttons and pull-to-refresh. After that, every
 * path changes contents in place and then notifies the adapter. A text added in AddTextActivity is
 * put at the top and uploaded, and the server id that comes back is stored as the row's dataId. At
 * delete time, a row with no dataId counts as local-only.
 */
package com.calririo.calririo.profile.texts;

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

public class MyTextsFragment extends Fragment {

    /**
     * Request codes that let onActivityResult tell which started activity has returned.
     */
    private static final int STORY_PREVIEW = 23;
    public static final int ADD_TEXT_ACTIVITY = 15;
    private static final String TAG = "MyTextsFragment";
    public Button btnAddText;
    private Button btnUnselect;
    private Button btnDelete;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeR;
    /**
     * Built in onCreate and handed to the adapter, then only changed in place (clear, addAll, add,
     * remove) and never reassigned.
     */
    ArrayList<ContentDbHelper.Content> contents;
    private ContentAdapter adapter;
    private ContentDbHelper dbHelper;
    private String uid;

    private boolean isSelecting = false;

    public MyTextsFragment() {
        // Required empty public constructor
    }

    /**
     * Row callbacks from the adapter; each gets the adapter position of the row at the moment it
     * was clicked.
     */
    ContentAdapter.ContentClickListener contentClickListener = new ContentAdapter.ContentClickListener() {
        @Override
        public void itemClicked(int position){
            Intent summary = new Intent(getContext(), StoryPreviewActivity.class);
            summary.putExtra("position", position);
            summary.putExtra("type", ContentDbHelper.TYPE_TEXT);
            // A plain tap sets CLEAR_TOP and SINGLE_TOP, while the menu's view action below starts
            // the same preview without these flags.
            summary.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(summary, STORY_PREVIEW);
        }

        @Override
        public void menuClicked(final int position) {
            final MenuDialog menuDialog = MenuDialog.newInstance(R.string.delete_text);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            // The listener keeps the position from the menu click, so a delete acts on whatever
            // row sits at that index when the dialog button is pressed.
            menuDialog.setListener(index -> {
                if(index == MenuDialog.BTN_VIEW){
                    Intent summary = new Intent(getContext(), StoryPreviewActivity.class);
                    summary.putExtra("position", position);
                    summary.putExtra("type", ContentDbHelper.TYPE_TEXT);
                    startActivityForResult(summary, STORY_PREVIEW);
                }
                if(index == MenuDialog.BTN_DELETE){
                    delete(position);
                }
            });
            menuDialog.show(fragmentTransaction, "MenuDialog");
        }

        @Override
        public void retryClicked(int position) {
            Log.d("MyTextsFragment", "retryClicked");
            // isLoading keeps a second upload from starting while one is pending; uploadContent's
            // error paths set it back to false.
            if(!contents.get(position).isLoading){
                Log.d("MyTextsFragment", "try upload");
                contents.get(position).isLoading = true;
                uploadContent(contents.get(position));
            }
        }
    };

    private void UIupdate(){
        // Hides the list whenever the adapter has no rows, for example after the last row is
        // deleted.
        recyclerView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }

    final void delete(int position){
        // A row with no dataId was never stored on the server, so it is dropped from the database
        // and the list at once, with no request.
        if(contents.get(position).dataId == null){
            dbHelper.deleteContent(contents.get(position).id);
            contents.remove(position);
            adapter.notifyItemRemoved(position);
            UIupdate();
            return;
        }
        // The callbacks find the row again by its local id, because rows may be added, removed or
        // reloaded while the request is pending.
        final int id = contents.get(position).id;
        // The server delete is keyed by the user's uid and the row's server dataId.
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", uid);
        params.put("cid", contents.get(position).dataId);
        new VolleyRequest().postRequest(getContext(), "story_del", params, new VolleyListener() {
            @Override
            public void onFetchStart() {

            }

            @Override
            public void onFetchComplete(JSONObject data) {
                btnDelete.setEnabled(true);
                // On success the database row and the list entry are both removed by local id.
                dbHelper.deleteContent(id);
                ContentUtils.removeContent(contents, adapter, id);
                UIupdate();
            }

            @Override
            public void onFetchFailure(String msg) {
                btnDelete.setEnabled(true);
                try {
                    // Only this exact failure text also removes the row locally; any other message
                    // leaves it. A null msg throws here and is caught below.
                    if(msg.equals("Not have story metadata")){
                        dbHelper.deleteContent(id);
                        ContentUtils.removeContent(contents, adapter, id);
                        UIupdate();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, "https://stories.example/api/v1/story_read/index.php/");

    }

    /**
     * Pull-to-refresh handler. It upserts every story the server returns, then reloads the list
     * from the database so that local-only rows stay. The spinner is stopped when the request
     * succeeds or fails, but not when the answer cannot be read.
     */
    private void doYourUpdate() {
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", uid);
        params.put("refresh_type", "1");
        new VolleyRequest().postRequest(getContext(), "Refresh", params, new VolleyListener() {
            @Override
            public void onFetchStart() {
            }
            @Override public void onFetchComplete(JSONObject data) {
                try {
                    // Expects data.storys to be an array of objects with id, viewcount and
                    // created.
                    JSONArray results = data.getJSONObject("data").getJSONArray("storys");
                    for (int i = 0; i < results.length(); i++) {
                        // viewcount arrives as a string and is parsed. A non-numeric value throws,
                        // ends the loop and skips the reload, but rows already upserted stay in
                        // the database.
                        dbHelper.insertOrUpdate(uid, results.getJSONObject(i).getString("id"), Integer.parseInt(results.getJSONObject(i).getString("viewcount")), ContentDbHelper.TYPE_TEXT, results.getJSONObject(i).getString("created"));
                    }
                    // clear plus addAll keeps the same list object the adapter was built with,
                    // instead of swapping in a new one.
                    contents.clear();
                    contents.addAll(dbHelper.readContentsByType(uid, ContentDbHelper.TYPE_TEXT));
                    adapter.notifyDataSetChanged();
                    UIupdate();
                    swipeR.setRefreshing(false);
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            @Override public void onFetchFailure(String msg) {
                swipeR.setRefreshing(false);
            }
        }, "https://stories.example/api/v1/story_read/index.php/");
    }

    /**
     * Factory that attaches an empty arguments bundle.
     */
    public static MyTextsFragment newInstance() {
        Bundle args = new Bundle();
        MyTextsFragment fragment = new MyTextsFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onResume(){
        super.onResume();
        // Rechecks list visibility each time the fragment comes back to the foreground.
        UIupdate();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnAddText = (Button) view.findViewById(R.id.btn_add_text);
        btnAddText.setOnClickListener(buttonClickListener);
        btnDelete = (Button) view.findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(buttonClickListener);
        btnUnselect = (Button) view.findViewById(R.id.btn_unselect);
        btnUnselect.setOnClickListener(buttonClickListener);
        swipeR = (SwipeRefreshLayout) view.findViewById(R.id.refreshtexts);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_my_text);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter was built in onCreate, which runs before onViewCreated, so it is set by this
        // point.
        recyclerView.setAdapter(adapter);
        adapter.setContentClickListener(contentClickListener);
        swipeR.setOnRefreshListener(() -> {
            // With no network the spinner stops straight away and no request is sent.
            if(NetworkUtil.isInternetAvailable(getContext())){
                doYourUpdate();
            } else {
                swipeR.setRefreshing(false);
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = getView();
        // Uses the fragment's current view if getView() returns one; otherwise inflates the
        // layout.
        if(view == null){
            view = inflater.inflate(R.layout.fragment_my_texts, container, false);
        }
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = ContentDbHelper.getInstance(getContext());
        // Needs a signed-in user: if getCurrentUser() returns null, this line throws.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // List and adapter are made here, before any view exists; onViewCreated and every callback
        // rely on both.
        contents = dbHelper.readContentsByType(uid, ContentDbHelper.TYPE_TEXT);
        adapter = new ContentAdapter(getContext(), contents);
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Buttons are matched by view id; delete and unselect both just leave selection mode.
            if (v.getId() == btnAddText.getId()) {
                Intent summary = new Intent(getContext(), AddTextActivity.class);
                summary.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(summary, ADD_TEXT_ACTIVITY);
            } else if(v.getId() == btnDelete.getId() || v.getId() == btnUnselect.getId()) {
                exitSelectionMode();
            }
        }
    };

    /**
     * Shows the add button again and hides the two selection buttons.
     */
    void exitSelectionMode() {
        isSelecting = false;
        btnAddText.setVisibility(View.VISIBLE);
        btnUnselect.setVisibility(View.GONE);
        btnDelete.setVisibility(View.GONE);
    }

    /**
     * Uploads the text file at content.path as a multipart form together with uid and background
     * id, building a new Retrofit client on each call.
     */
    final void uploadContent(final ContentDbHelper.Content content) {
        // prepare call in Retrofit 2.0
        RequestBody fb_id = RequestBody.create(MultipartBody.FORM, uid);
        RequestBody bg_id = RequestBody.create(MultipartBody.FORM, String.valueOf(content.background));
        final File fileDir = new File(content.path);
        // The file goes in form field "uploaded_file", typed application/json and named after the
        // file.
        RequestBody outputFile = RequestBody.create(MediaType.parse("application/json"), fileDir);
        MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("uploaded_file", fileDir.getName(), outputFile);
        RetroUploader uploadApis = new Retrofit.Builder().baseUrl("https://stories.example/api/v1/story_write/index.php/").build().create(RetroUploader.class);
        Call<ResponseBody> call = uploadApis.uploadText(fb_id, bg_id, fileToUpload);
        //finally performing the call
        call.enqueue(new Callback<ResponseBody>() {
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // If the body is null, or the JSON has no result.data, an exception is thrown
                    // and handled by the catch below.
                    String result = response.body().string();
                    String cid = (new JSONObject(result)).getJSONObject("result").getString("data");
                    // if failure here, dont show success logo
                    dbHelper.updateDataId(content.id, cid);
                    if(contents != null){
                        for(int i = 0; i < contents.size(); i++){
                            if(contents.get(i).id == content.id){
                                contents.get(i).dataId = cid;
                                Log.d(TAG, "did i come here");
                                adapter.notifyItemChanged(i);
                                recyclerView.scrollToPosition(0);
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    // On any error the row's isLoading goes back to false, so retryClicked can
                    // start another upload.
                    if(contents != null){
                        for(int i = 0; i < contents.size(); i++){
                            if(contents.get(i).id == content.id){
                                contents.get(i).isLoading = false;
                                adapter.notifyItemChanged(i);
                                recyclerView.scrollToPosition(0);
                                break;
                            }
                        }
                    }
                    ex.printStackTrace();
                }
            }
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, t.getLocalizedMessage());
                // A transport failure resets the row the same way as an unreadable answer.
                if(contents != null){
                    for(int i = 0; i < contents.size(); i++){
                        if(contents.get(i).id == content.id){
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
        if(requestCode == STORY_PREVIEW && resultCode == Activity.RESULT_OK){
            // The preview returns the removed positions under "deleted". Going from last to first
            // keeps earlier indices valid when they are ascending: for [1, 3], index 3 goes first,
            // whereas removing 1 first would shift the old index 3 to 2.
            ArrayList<Integer> deletePositions = (ArrayList<Integer>) data.getSerializableExtra("deleted");
            for(int i = deletePositions.size() - 1; i >= 0; i--){
                // The cast picks remove(int index) rather than remove(Object), which would look
                // for an Integer element.
                contents.remove((int) deletePositions.get(i));
                adapter.notifyItemRemoved(deletePositions.get(i));
            }
        }
        if(requestCode == ADD_TEXT_ACTIVITY && resultCode == Activity.RESULT_OK){
            // The new text is taken to be the last stored text row for this user. It is inserted
            // at the top, marked loading and uploaded at once.
            ContentDbHelper.Content content = dbHelper.readLastContentByType(uid, ContentDbHelper.TYPE_TEXT);
            if(contents != null) {
                if(content != null){
                    content.isLoading = true;
                    contents.add(0, content);
                    adapter.notifyItemInserted(0);
                    recyclerView.scrollToPosition(0);
                    uploadContent(content);
                }
            }
        }
    }
}
