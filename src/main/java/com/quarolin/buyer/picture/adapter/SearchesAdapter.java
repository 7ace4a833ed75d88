/*
 * Builds the autocomplete dropdown as one flat list of separator and item entries. It shows
 * suggestions and related searches when present, otherwise popular searches, with each group under
 * a separator label. Setting either source rebuilds the entries. getView inflates a separate
 * layout for each entry kind and bolds every literal occurrence of the text in searchInput within
 * an item label. Separators are disabled so only items can be chosen, and getItem returns the
 * label.
 */
package com.quarolin.buyer.picture.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quarolin.buyer.R;
import com.quarolin.buyer.service.tdo.TdoRelatedSearchResults;
import com.quarolin.buyer.utils.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter for displaying autocomplete search items
 */
public class SearchesAdapter extends ArrayAdapter<String> {
    /**
     * Used to inflate cells and to load the separator strings.
     */
    private Context context;
    private EditText searchInput;
    /**
     * entries is built only by updateEntriesList, so one of the two setters must run before the
     * list reads its count or items.
     */
    private ArrayList<ListEntry> entries;
    private List<String> popularSearches;
    private TdoRelatedSearchResults tdoRelatedSearchResults;

    private static class ListEntry {
        String label;
        /**
         * True for a group separator row, false for a selectable search item.
         */
        boolean isSeparator;

        public ListEntry(String item, boolean isSeparator) {
            label = item;
            this.isSeparator = isSeparator;
        }
    }

    private static class ViewHolder {
        TextView textView;
        /**
         * Records which layout this cell was inflated with, so it is reused only for the same kind
         * of entry.
         */
        boolean isSeparator;
    }

    public SearchesAdapter(Context context, EditText searchInput) {
        super(context, R.layout.cell_related_searches);
        this.context = context;
        this.searchInput = searchInput;
    }

    public void setPopularSearches(List<String> list) {
        this.popularSearches = list;
        this.tdoRelatedSearchResults = null; // hide suggestions/related when updating popular searches
        updateEntriesList();
    }

    public void setRelatedSearches(TdoRelatedSearchResults tdoRelatedSearchResults) {
        this.tdoRelatedSearchResults = tdoRelatedSearchResults;
        updateEntriesList();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListEntry entry = entries.get(position);

        // A recycled cell is reused only if it was inflated for the same kind of entry; otherwise
        // a new one is inflated.
        if (convertView == null || isViewHolderEntryTypeMismatch((ViewHolder) convertView.getTag(), entry)) {
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder viewHolder = new ViewHolder();
            if ( !entry.isSeparator) {
                convertView = inflater.inflate(R.layout.cell_related_searches,
                        parent, false);
                viewHolder.textView = convertView.findViewById(R.id.related_searches_tv);
            }
            else {
                convertView = inflater.inflate(R.layout.cell_related_searches_separator,
                        parent, false);
                viewHolder.textView = convertView.findViewById(R.id.related_searches_separator);
            }
            viewHolder.isSeparator =  entry.isSeparator;
            convertView.setTag(viewHolder);

        }

        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        if ( !entry.isSeparator) {

            try {
                SpannableStringBuilder sb = new SpannableStringBuilder(entry.label); // actual text

                String input = searchInput.getText().toString();

                // highlight all matches of the search text
                Pattern pattern = Pattern.compile(input, Pattern.LITERAL);
                // The typed text is matched literally, spaces and symbols included.
                Matcher matcher = pattern.matcher(entry.label);

                // Take the label "red car red" and the input "red". The first match bolds 0 to 3
                // and sets normal style from 3 to the end and from 0 to 0. The second match bolds
                // 8 to 11 and sets normal style from 11 to 11 and from 3 to 8.
                int previousEnd = 0;
                while (matcher.find()) {

                    // spannable text.
                    sb.setSpan(new TextAppearanceSpan(getContext(), R.style.textBoldStyle), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Each match also styles the text after it, and the text back to the previous
                    // match, as normal.
                    sb.setSpan(new TextAppearanceSpan(getContext(), R.style.textNormalStyle), matcher.end(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    sb.setSpan(new TextAppearanceSpan(getContext(), R.style.textNormalStyle), previousEnd, matcher.start(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    previousEnd = matcher.end();


                }

                viewHolder.textView.setText(sb); // set span text


            } catch (Exception e) {
                // Any failure while building the spans falls back to the plain label.
                viewHolder.textView.setText(entry.label);

            }
        }
        else {
            viewHolder.textView.setText(entry.label);
        }
        return convertView;
    }

    private boolean isViewHolderEntryTypeMismatch(ViewHolder viewHolder, ListEntry entry) {
        return viewHolder.isSeparator != entry.isSeparator;
    }

    @Override
    public int getViewTypeCount() {
        // Two view kinds, search items and separators.
        return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Tells the list that some rows, the separators, cannot be selected.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        ListEntry entry = entries.get(position);
        return !entry.isSeparator;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public String getItem(int position) {
        ListEntry entry = entries.get(position);
        return entry.label;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the id 0.
        return 0;
    }

    private void updateEntriesList() {
        entries = new ArrayList<>();
        // Cleared when suggestions or related searches are added, so popular searches appear only
        // when neither is present.
        boolean hasPopularSearches = true;

        // add suggestions
        if (tdoRelatedSearchResults != null && tdoRelatedSearchResults.hasSuggestions()) {
            // Each group is added only when its source reports content, with its separator label
            // before its items.
            entries.add(new ListEntry(context.getString(R.string.search_suggestions), true));

            for (String item : tdoRelatedSearchResults.getSuggestedList()) {
                entries.add(new ListEntry(item, false));
            }
            hasPopularSearches = false;
        }

        // add related searches
        if (tdoRelatedSearchResults != null && tdoRelatedSearchResults.hasRelated()) {
            entries.add(new ListEntry(context.getString(R.string.search_related_searches), true));

            for (String item : tdoRelatedSearchResults.getRelatedList()) {
                entries.add(new ListEntry(item, false));
            }
            hasPopularSearches = false;
        }

        // add popular searches
        if (hasPopularSearches && popularSearches != null && !popularSearches.isEmpty()) {
            entries.add(new ListEntry(context.getString(R.string.search_popular_searches), true));
            for (String item : popularSearches) {
                entries.add(new ListEntry(item, false));
            }
        }

    }
}
