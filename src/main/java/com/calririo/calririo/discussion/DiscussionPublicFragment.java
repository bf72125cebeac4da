/*
 * Shows the public topic list in pages, ordered by one of three sort modes chosen in a spinner.
 * Each fetch posts the user id, currentPage and the sort key SORT_TYPES[currentSort], appends the
 * returned topics to the list the adapter shares, and advances the page. Changing the sort or
 * pulling to refresh clears the list and starts again at page 0. The scroll listener loads the
 * next page while isLoading and isLastPage are both false. Tapping a row opens that topic's detail
 * screen, and topics created elsewhere arrive through onActivityResult and go to the top.
 */
package com.calririo.calririo.discussion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.calririo.calririo.R;
import com.calririo.calririo.discussion.comment.SingleDiscussionActivity;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscussionPublicFragment extends Fragment
    implements SwipeRefreshLayout.OnRefreshListener,
    DiscussionAdapter.DiscussionListener
{
    public static final String TAG = "DiscussionPublic";

    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout emptyContainer;
    private RecyclerView recyclerDiscussion;
    private AppCompatSpinner sortSpinner;
    private DiscussionAdapter adapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * The adapter holds this same list object, so it is only changed in place and each change is
     * followed by a notify call.
     */
    private ArrayList<Discussion> discussions;

    private FirebaseUser mUser;
    // Pagination related
    private int currentSort = 0; // 0: latest, 1: most viewed, 2: most discussed
    /**
     * Indexed by currentSort, which is the spinner position, so the order must match the sortTypes
     * labels in onViewCreated.
     */
    private static final String SORT_TYPES[] = {"new", "mostview", "mostcomment"};
    private int currentPage = 0;
    /**
     * Set only by a failed request, and cleared by a refresh or a sort change.
     */
    private boolean isLastPage = false;
    private boolean isLoading = false;

    public static DiscussionPublicFragment newInstance()
    {
        Bundle bundle = new Bundle();
        DiscussionPublicFragment fragment = new DiscussionPublicFragment();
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
        params.put("page_num", currentPage + "");
        // The server receives the key, not the index; index 2 sends "mostcomment".
        params.put("sort_type", SORT_TYPES[currentSort]);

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
                    for(int i = 0; i < array.length(); i++)
                    {
                        // New rows are appended after those already loaded, so pages stack in
                        // server order.
                        discussions.add(new Discussion(array.getJSONObject(i)));
                    }


                    adapter.notifyDataSetChanged();

                }
                catch (Exception e)
                {
                    // A parse error is only logged, and the state below is still reset so the
                    // spinner stops and paging can continue.
                    e.printStackTrace();
                }

                isLoading = false;
                swipeRefresh.setRefreshing(false);
                // The counter advances even after a parse error, so the next load asks for the
                // following page.
                currentPage ++;

                emptyContainer.setVisibility(discussions.size() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFetchFailure(String msgError)
            {
                isLoading = false;
                // A failure stops further scroll loads until a refresh or a new sort choice resets
                // the flag.
                isLastPage = true;
                swipeRefresh.setRefreshing(false);

                emptyContainer.setVisibility(discussions.size() == 0 ? View.VISIBLE : View.GONE);
            }
        };


        new VolleyRequest().postRequest(getContext(), "readtopic", params, listener, "https://forum.example/api/v1/topic/index.php/");
    }


    public void addNewDiscussion(Discussion discussion)
    {
        // Prepended so the newly created topic shows first whatever sort is selected.
        discussions.add(0, discussion);
        adapter.notifyItemInserted(0);

        emptyContainer.setVisibility(discussions.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        // No fetch happens here. The spinner's first selection in onViewCreated makes the first
        // load.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // DiscussionContainerFragment.DISCUSSION is the request code for a newly created topic; a
        // missing intent or extra is caught below.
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
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mUser = FirebaseAuth.getInstance().getCurrentUser();
        discussions = new ArrayList<>();
        // Built before the views exist so onViewCreated can attach it.
        adapter = new DiscussionAdapter(discussions, getContext(), this, true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = getView();
        // Reuses an existing view. Otherwise the layout is inflated unattached, and the fragment
        // manager adds it to the container.
        if(view == null)
            view = inflater.inflate(R.layout.fragment_discussion_public, container, false);

        return view;
    }

    @Override
    public void onDiscussionClicked(int position)
    {
        try
        {
            Intent intent = new Intent(getContext(), SingleDiscussionActivity.class);
            intent.putExtra("topicid", discussions.get(position).topicId);

            // Started without a request code, so nothing comes back from the detail screen to this
            // list.
            startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The row menu does nothing in this list.
     */
    @Override
    public void onDiscussionMenuClicked(int position)
    {
    }

    @Override
    public void onRefresh()
    {
        // Keeps the current sort and restarts from page 0 with an empty list.
        currentPage = 0;
        isLastPage = false;

        discussions.clear();
        adapter.notifyDataSetChanged();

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

        sortSpinner = view.findViewById(R.id.sort_spinner);

        // The label order must match SORT_TYPES, because the selected position is used directly as
        // its index.
        String sortTypes[] = {"Recent posts", "Most viewed", "Most commented"};

        ArrayAdapter arrayAdapter = new ArrayAdapter(getContext(), R.layout.item_discussion_sort, sortTypes);
        sortSpinner.setAdapter(arrayAdapter);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            // A selection also fires when the spinner is first set up, which makes the first load.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // For example, choosing "Most viewed" gives position 1, so the next request sends
                // "mostview". The list is cleared so rows from the old order are not mixed with
                // the new one.
                currentSort = position;
                currentPage = 0;
                isLastPage = false;
                discussions.clear();
                adapter.notifyDataSetChanged();

                swipeRefresh.setRefreshing(true);
                readTopic();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerDiscussion = view.findViewById(R.id.recycler_public_discussion);
        recyclerDiscussion.setAdapter(adapter);
        recyclerDiscussion.setLayoutManager(mLayoutManager);
        // loadMoreItems sets isLoading before the fetch so further scroll events cannot request
        // the same page again.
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
