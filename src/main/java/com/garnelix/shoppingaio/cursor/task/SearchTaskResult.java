/*
 * Holds what one search task produced: the filter used, the parsed pages keyed by page type, and a
 * total count that stays -1 unless the current page was fetched.
 */
package com.garnelix.shoppingaio.cursor.task;

import com.garnelix.shoppingaio.cursor.SearchCache.PAGE;
import com.garnelix.shoppingaio.cursor.SearchResult;
import com.garnelix.shoppingaio.provider.Filter;

import java.util.HashMap;
import java.util.Map;

class SearchTaskResult {

  private Filter filter;
  private Map<PAGE, SearchResult> items = new HashMap<PAGE, SearchResult>();
  private int count = -1;

  public Filter getFilter() {
    return filter;
  }

  public void setFilter(Filter filter) {
    this.filter = filter;
  }

  public Map<PAGE, SearchResult> getItems() {
    return items;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }
}
