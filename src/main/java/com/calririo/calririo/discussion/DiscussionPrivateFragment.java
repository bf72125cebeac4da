/*
 * Shows the signed-in user's own topics in a paged, pull-to-refresh list and lets the user open,
 * edit or delete them. readTopic posts the user id and currentPage to the server, appends each
 * returned topic to the discussions list the adapter shares, and advances the page.
 * onActivityCreated, pull-to-refresh and the scroll listener all reach the server through that
 * same call, and isLoading and isLastPage decide when the scroll listener may ask for more.
 * currentSelected remembers the row that was tapped or whose menu was opened. onActivityResult
 * uses it to apply what the detail screen (COMMENT_ACTIVITY) or the edit screen (EDIT_ACTIVITY)
 * sends back.
 */
package com.calririo.calririo.discussion;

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
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.calririo.calririo.R;
import com.calririo.calririo.dialogbox.UpdateDiscussionDialog;
import com.calririo.calririo.discussion.comment.SingleDiscussionActivity;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscussionPrivateFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener,
    DiscussionAdapter.DiscussionListener
{
    public static final String TAG = "DiscussionPrivate";

    /**
     * Request codes for startActivityForResult; onActivityResult tells the returning screen apart
     * by these, so each must stay distinct from the others and from
     * DiscussionContainerFragment.DISCUSSION.
     */
    private static final int COMMENT_ACTIVITY = 385;
    private static final int EDIT_ACTIVITY = 3851;

    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout emptyContainer;
    private RecyclerView recyclerDiscussion;

    private DiscussionAdapter adapter;
    private LinearLayoutManager mLayoutManager;

    /**
     * The same list object is handed to the adapter in onCreate, so it is changed in place and
     * never reassigned, and each change is followed by a notify call.
     */
    private ArrayList<Discussion> discussions;

    private FirebaseUser mUser;
    // pagination related
    private int currentPage = 0;
    /**
     * Set when a page comes back with fewer than 10 rows or a request fails; only onRefresh clears
     * it.
     */
    private boolean isLastPage = false;
    /**
     * Set to true by the scroll listener before readTopic and cleared in both of its callbacks, so
     * one page is never requested twice at once.
     */
    private boolean isLoading = false;

    /**
     * -1 means no row has been picked, and onActivityResult ignores comment and edit results while
     * it is negative. onDiscussionClicked and onDiscussionMenuClicked set it, and nothing resets
     * it.
     */
    private int currentSelected = -1;

    /**
     * The row is removed only after the server reply, looked up by its topic id then, since a
     * refresh, an edit or a new topic may have moved or replaced it meanwhile.
     */
    private void delete(final int position)
    {
        // The id is read before the request so the reply can find the row by id rather than by
        // position.
        final String topicId = discussions.get(position).topicId;
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", mUser.getUid());
        params.put("topic_id", topicId);

        new VolleyRequest().postRequest(getContext(), "deletetopic", params, new VolleyListener()
        {
            @Override
            public void onFetchStart()
            {

            }

            @Override
            public void onFetchComplete(JSONObject result)
            {
                // Linear search by id that stops at the first match; if the row is already gone,
                // for example after a refresh cleared the list, nothing is removed.
                for(int at = 0; at < discussions.size(); at++)
                {
                    if(topicId.equals(discussions.get(at).topicId))
                    {
                        discussions.remove(at);
                        // Only this row is removed and animated; the rest of the list is not
                        // rebound.
                        adapter.notifyItemRemoved(at);
                        break;
                    }
                }
            }

            // On failure the row stays in the list.
            @Override
            public void onFetchFailure(String msgError)
            {

            }
        },
        "https://forum.example/api/v1/topic/index.php/"
        );
    }

    private void editDiscussion(int pos)
    {
        Intent intent = new Intent(getContext(), NewDiscussionActivity.class);
        // NewDiscussionActivity sees this extra and switches to edit mode; its result comes back
        // under EDIT_ACTIVITY.
        intent.putExtra("discussion", discussions.get(pos));

        startActivityForResult(intent, EDIT_ACTIVITY);
    }

    public static DiscussionPrivateFragment newInstance()
    {
        Bundle bundle = new Bundle();

        DiscussionPrivateFragment fragment = new DiscussionPrivateFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * @brief Read topic data from the server and refresh the list to show new topics.
     */
    private void readTopic()
    {
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", mUser.getUid());
        // The page number is sent as a decimal string, so the first request after a reset sends
        // "0".
        params.put("page_num", currentPage + "");

        VolleyListener listener = new VolleyListener()
        {
            @Override
            public void onFetchStart()
            {

            }

            @Override
            public void onFetchComplete(JSONObject result)
            {
                try
                {
                    JSONArray array = result.getJSONArray("data");

                    Log.d(TAG, array.toString());
                    for(int i = 0; i < array.length(); i ++)
                    {
                        // New rows are appended after those already loaded, so page n follows page
                        // n-1 in server order.
                        discussions.add(new Discussion(array.getJSONObject(i)));
                    }

                    // A short page means there is nothing after it. For example, 7 rows on page 2
                    // sets isLastPage, and scrolling no longer loads more. The 10 is the same
                    // value as PaginationScrollListener.PAGE_SIZE.
                    if(array.length() < 10)
                        isLastPage = true;

                    adapter.notifyDataSetChanged();
                }
                catch (Exception e)
                {
                    // A missing "data" array or a bad row is only logged, and the state below is
                    // still reset so the spinner stops.
                    e.printStackTrace();
                }

                isLoading = false;
                swipeRefresh.setRefreshing(false);
                // The counter advances even when parsing failed, so the next request asks for the
                // following page.
                currentPage ++;

                emptyContainer.setVisibility(discussions.size() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFetchFailure(String msgError)
            {
                isLoading = false;
                // A failure ends paging until a pull-to-refresh resets the flags, so the scroll
                // listener does not retry on every scroll.
                isLastPage = true;
                swipeRefresh.setRefreshing(false);

                emptyContainer.setVisibility(discussions.size() == 0 ? View.VISIBLE : View.GONE);

            }
        };

        new VolleyRequest().postRequest(getContext(), "readmytopic", params, listener, "https://forum.example/api/v1/topic/index.php/");
    }


    public void addNewDiscussion(Discussion discussion)
    {
        // Inserted at index 0 so the newest topic sits at the top.
        discussions.add(0, discussion);
        adapter.notifyItemInserted(0);

        emptyContainer.setVisibility(discussions.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The first page is loaded here. By this point onViewCreated has already found
        // swipeRefresh and emptyContainer, which the callbacks use.
        readTopic();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // DiscussionContainerFragment.DISCUSSION is the request code for a newly created topic; the
        // try block covers a missing intent or extra.
        if(requestCode == DiscussionContainerFragment.DISCUSSION && resultCode == Activity.RESULT_OK)
        {
            try
            {
                Discussion discussion = (Discussion) data.getSerializableExtra("discussion");
                addNewDiscussion(discussion);

                recyclerDiscussion.smoothScrollToPosition(0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if(requestCode == COMMENT_ACTIVITY && resultCode == Activity.RESULT_OK)
        {
            if(currentSelected < 0)
                return;

            // A result without the "delete" extra is handled as a delete, because the default is
            // true. false sends the row to the editor instead.
            boolean bDeleted = data.getBooleanExtra("delete", true);

            if(bDeleted)
            {
                delete(currentSelected);
            }
            else
            {
                editDiscussion(currentSelected);
            }
        }
        else if(requestCode == EDIT_ACTIVITY && resultCode == Activity.RESULT_OK)
        {
            if(currentSelected < 0)
                return;

            Discussion discussion = (Discussion)data.getSerializableExtra("discussion");

            // The edited topic replaces the old one at the same index, and only that row is
            // redrawn.
            discussions.remove(currentSelected);
            discussions.add(currentSelected, discussion);
            adapter.notifyItemChanged(currentSelected);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Read once here, and every request takes the user id from it.
        mUser = FirebaseAuth.getInstance().getCurrentUser();
        discussions = new ArrayList<>();
        // Built before any view exists so that onViewCreated can attach it to the RecyclerView.
        adapter = new DiscussionAdapter(discussions, getContext(), this, false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // An existing view is reused if there is one. Otherwise the layout is inflated without
        // attaching it, because the fragment manager adds it to the container.
        View view = getView();
        if(view == null)
            view = inflater.inflate(R.layout.fragment_discussion_private, container, false);
        return view;
    }

    @Override
    public void onDiscussionClicked(int position)
    {
        try
        {
            // Stored before launching so onActivityResult knows which row the detail screen's
            // answer is about.
            currentSelected = position;

            Intent intent = new Intent(getContext(), SingleDiscussionActivity.class);
            intent.putExtra("topicid", discussions.get(position).topicId);

            startActivityForResult(intent, COMMENT_ACTIVITY);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDiscussionMenuClicked(final int position)
    {
        currentSelected = position;
        UpdateDiscussionDialog dialog = UpdateDiscussionDialog.newInstance(true);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        // The lambda captures position, so the chosen action applies to the row whose menu was
        // opened.
        dialog.setListener(which -> {
            switch (which)
            {
                case 0: // Delete the selected discussion
                    delete(position);
                    break;

                case 1: // Open the selected discussion in detail
                    onDiscussionClicked(position);
                    break;

                case 2: // Update the selected discussion
                    editDiscussion(position);
                    break;
            }
        });

        dialog.show(fragmentTransaction, "MenuDialog");
    }


    @Override
    public void onRefresh()
    {
        // Paging state is reset and the list emptied before page 0 is fetched; the notify keeps
        // the RecyclerView in step with the cleared list.
        currentPage = 0;
        isLastPage = false;

        discussions.clear();
        adapter.notifyDataSetChanged();

        // The spinner is shown here, and both readTopic callbacks hide it again.
        swipeRefresh.setRefreshing(true);
        readTopic();
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);

        emptyContainer = view.findViewById(R.id.empty_container);

        mLayoutManager  = new LinearLayoutManager(getContext());
        recyclerDiscussion = view.findViewById(R.id.recycler_private_discussion);
        recyclerDiscussion.setAdapter(adapter);
        recyclerDiscussion.setLayoutManager(mLayoutManager);
        // The listener reads the fragment's paging flags. loadMoreItems sets isLoading before
        // fetching so further scroll events in the meantime do not trigger another load.
        recyclerDiscussion.addOnScrollListener(new PaginationScrollListener(mLayoutManager)
        {
            @Override
            public boolean isLastPage()
            {
                return isLastPage;
            }

            @Override
            public boolean isLoading()
            {
                return isLoading;
            }

            @Override
            protected void loadMoreItems()
            {
                isLoading = true;
                readTopic();
            }
        });
    }
}
