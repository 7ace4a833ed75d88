/*
 * Lists up to LIMIT recent search terms from the SearchHistory singleton and runs one of them
 * again when it is tapped. onCreate builds the adapter and reads the free flag. onCreateView reads
 * optional arguments that show the title bar or hide the dividers, and wires the clear button.
 * onResume reloads the list from storage each time the fragment comes back, and refreshViewState
 * switches between the list container and the empty container depending on whether storage has
 * items. Tapping a row records the term again and opens SearchActivity with that term and the free
 * flag.
 */
package com.quarolin.buyer.picture.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.SearchActivity;
import com.quarolin.buyer.picture.HistoryItem;
import com.quarolin.buyer.picture.service.SearchHistory;

/**
 * Fragment that retrieves the stored search history keywords and displays them in a list.
 */

public class SearchHistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Argument keys read in onCreateView; the title bar stays hidden and the dividers stay shown
     * unless the arguments say otherwise.
     */
    public static final String KEY_SHOW_TITLEBAR = "show_titlebar";
    public static final String KEY_SHOW_DIVIDERS = "show_dividers";

    /**
     * Maximum number of terms loaded into the list on each resume.
     */
    public static final int LIMIT = 20;
    private SearchHistory searchHistory;
    /**
     * Declared with the raw ArrayAdapter type, so items are cast to HistoryItem when read back.
     */
    private ArrayAdapter adapter;

    private View ctHasItems;
    private View ctNoItems;

    private boolean isFree;
    private boolean showTitleBar;
    /**
     * Defaults to true so the list keeps its dividers when no arguments are given.
     */
    private boolean showDividers = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance and attached to each new view, so a recreated view
        // shows the same list object.
        adapter = new SearchHistoryAdapter(getActivity(), R.layout.search_history_row);
        // The free-image search dialog passes true; without arguments the flag is false.
        isFree = getArguments() != null ? getArguments().getBoolean("key_is_free", false) : false;
        searchHistory = SearchHistory.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_history, container, false);
        ListView listView = v.findViewById(R.id.search_history_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        if (getArguments() != null) {
            showDividers = getArguments().getBoolean(KEY_SHOW_DIVIDERS, true);
            showTitleBar = getArguments().getBoolean(KEY_SHOW_TITLEBAR, false);
        }

        if (!showDividers) {
            listView.setDivider(null);
        }


        View titleBar = v.findViewById(R.id.title_bar);
        // Consume clicks on the title bar
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        if (showTitleBar) {
            titleBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.GONE);
        }


        Button btnClear = v.findViewById(R.id.btn_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage and the adapter are both cleared, because onResume is the only other
                // place that refills the list.
                searchHistory.clear();
                adapter.clear();
                adapter.notifyDataSetChanged();
                // refreshViewState reads storage, which is now empty, so the empty container is
                // shown.
                refreshViewState();
            }
        });

        ctHasItems = v.findViewById(R.id.ct_has_items);
        ctNoItems = v.findViewById(R.id.ct_no_items);

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clearing first stops rows from piling up on each resume; the list is then rebuilt from
        // the latest LIMIT terms.
        adapter.clear();
        adapter.addAll(searchHistory.getLatestSearches(LIMIT));
        refreshViewState();
    }

    /**
     * Uses the containers found in onCreateView, so it must not run before the view exists.
     */
    private void refreshViewState() {
        // Asks storage rather than the adapter, so the result does not depend on LIMIT.
        if (searchHistory.hasItems()) {
            ctHasItems.setVisibility(View.VISIBLE);
            ctNoItems.setVisibility(View.GONE);
        } else {
            ctHasItems.setVisibility(View.GONE);
            ctNoItems.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HistoryItem historyItem = (HistoryItem) adapter.getItem(position);
        // Add the term to the search history again
        searchHistory.add(new HistoryItem(historyItem.term));

        Intent i = new Intent(getActivity(), SearchActivity.class);
        i.putExtra("key_is_free", isFree);
        // Only the keywords and the free flag are sent; category and CC0 options are not passed
        // on.
        i.putExtra("key_keywords", historyItem.term);

        startActivity(i);
    }

    /**
     * Cached in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView tvSearchTerm;
    }

    class SearchHistoryAdapter extends ArrayAdapter<HistoryItem> {

        public SearchHistoryAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is a recycled row or null; a new row is inflated and tagged only in the
            // null case.
            View row = convertView;
            ViewHolder viewHolder = null;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.search_history_row, parent, false);
                TextView textView = row.findViewById(R.id.search_term);
                viewHolder = new ViewHolder();
                viewHolder.tvSearchTerm = textView;
                row.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) row.getTag();
            }
            HistoryItem item = getItem(position);
            viewHolder.tvSearchTerm.setText(item.term);
            return row;
        }
    }
}
