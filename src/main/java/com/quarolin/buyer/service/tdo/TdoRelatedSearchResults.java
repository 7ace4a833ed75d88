/*
 * Holds two lists of strings, related and suggested, given at construction and exposed through
 * getters and checks for whether each list has any entries.
 */
package com.quarolin.buyer.service.tdo;

import java.util.List;

public class TdoRelatedSearchResults {
	
	private List<String> relatedList, suggestedList;
	
	public TdoRelatedSearchResults(List<String> relatedList, List<String> suggestedList) {
		this.relatedList = relatedList;
		this.suggestedList = suggestedList;
	}
	
	public List<String> getRelatedList() {
		return relatedList;
	}
	public List<String> getSuggestedList() {
		return suggestedList;
	}
	
	/**
	 * Throws NullPointerException if the list was passed in as null.
	 */
	public boolean hasSuggestions() {
		return !suggestedList.isEmpty();
	}
	public boolean hasRelated() {
		return !relatedList.isEmpty();
	}
	
}
