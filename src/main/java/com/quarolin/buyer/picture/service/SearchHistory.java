/*
 * Stores recent search terms in Preferences as a JSON array, as a process-wide singleton. Every
 * read parses the stored string again and sorts it newest-first by timestamp. add replaces any
 * entry with the same term, trims the list to the newest 100, saves it, then notifies registered
 * callbacks. clear stores null and notifies callbacks too.
 */
package com.quarolin.buyer.picture.service;

import com.quarolin.buyer.App;
import com.quarolin.buyer.picture.HistoryItem;
import com.quarolin.buyer.preferences.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchHistory {

    public interface OnHistoryUpdated{
        void onAdd(HistoryItem item, SearchHistory history);
        void onClear(SearchHistory history);
    }

    private List<OnHistoryUpdated> callbacks = new ArrayList<>();
    /**
     * Read from the App instance once, when the singleton is first created.
     */
    private Preferences preferences = App.getInstance().getPreferences();
    private static SearchHistory instance;
    /**
     * Maximum number of entries kept when saving.
     */
    private static final int LIMIT = 100;

    private SearchHistory(){}

    public static SearchHistory getInstance(){
        if(instance == null){
            instance = new SearchHistory();
        }

        return instance;
    }

    public List<HistoryItem> getLatestSearches(int nr){
        List<HistoryItem> history = fetchAll();

        // Caps the count at the stored size. For example, nr 10 with 4 entries returns all 4
        // newest-first. A negative nr makes subList throw.
        int maxSearches = (nr > history.size()) ? history.size() : nr;

        ArrayList<HistoryItem> suggestions = new ArrayList<>(history.subList(0, maxSearches));
        Collections.sort(suggestions, new HistoryComparator());
        return suggestions;
    }

    public void add(HistoryItem item){
        ArrayList<HistoryItem> searches = fetchAll();
        // -1 means no entry with the same term was found.
        int alreadyExistsAtPosition = -1;
        for(int i = 0; i < searches.size(); i++){
            // Matching is on exact, case-sensitive term equality, and only the first match is
            // removed.
            if( searches.get(i).term.equals(item.term)){
                alreadyExistsAtPosition = i;
                break;
            }
        }
        if(alreadyExistsAtPosition >= 0){
            searches.remove(alreadyExistsAtPosition);
        }
        // Appended at the end; serialize sorts by timestamp before saving, so the position here
        // does not matter.
        searches.add(item);

        preferences.setSearchHistory(serialize(searches).toString());
        // Callbacks run only after the new list is saved, so calling fetchAll inside them already
        // sees the item.
        for(OnHistoryUpdated cb :  callbacks){
            cb.onAdd(item, SearchHistory.this);
        }
    }

    public ArrayList<HistoryItem> fetchAll(){
        String history = preferences.getSearchHistory();
        ArrayList<HistoryItem> searches = new ArrayList<>();
        // No stored history, including after clear, yields an empty list.
        if(history != null) {
            try {
                JSONArray jArray = new JSONArray(history);
                for(int i = 0; i < jArray.length(); i++){
                    searches.add(new HistoryItem(jArray.getJSONObject(i)));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        Collections.sort(searches, new HistoryComparator());
        return searches;
    }

    public void clear(){
        // Storing null makes the next fetchAll return an empty list.
        preferences.setSearchHistory(null);
        for(OnHistoryUpdated cb :  callbacks){
            cb.onClear(SearchHistory.this);
        }
    }

    /**
     * Keeps only the newest LIMIT entries.
     */
    private JSONArray serialize(ArrayList<HistoryItem> searches){
        // Sorts the caller's list in place, newest first, so trimming keeps the newest entries.
        Collections.sort(searches, new HistoryComparator());
        // With 101 entries, the one with the oldest timestamp is dropped. An added item older than
        // 100 existing ones is therefore never saved, though callbacks still receive it.
        if(searches.size() > LIMIT){
            searches = new ArrayList<>(searches.subList(0, LIMIT));
        }
        JSONArray jSearch = new JSONArray();
        for(HistoryItem item : searches){
            jSearch.put(item.toJSON());
        }
        return jSearch;
    }

    public void addOnHistoryUpdatedCallback(OnHistoryUpdated cb){
        this.callbacks.add(cb);
    }

    public boolean hasItems(){
       // Parses the whole stored history just to check that it is non-empty.
       return fetchAll().size() > 0;
    }

    private class HistoryComparator implements Comparator<HistoryItem> {

        @Override
        public int compare(HistoryItem lhs, HistoryItem rhs) {
            // Larger timestamps sort first. Ties return 0, and Collections.sort is stable, so tied
            // items keep their relative order.
            if(lhs.timestamp == rhs.timestamp)return 0;
            return (lhs.timestamp > rhs.timestamp) ? -1:1;
        }
    }
}
