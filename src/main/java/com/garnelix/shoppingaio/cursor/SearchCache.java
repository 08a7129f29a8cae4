package com.garnelix.shoppingaio.cursor;

import com.garnelix.shoppingaio.cursor.task.SearchTask;
import com.garnelix.shoppingaio.provider.Filter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps up to three adjacent result pages (previous, current, next) and at most one running fetch
 * task.
 */
public class SearchCache {

    public static enum PAGE {
        PREV, CURRENT, NEXT
    }

    private Map<PAGE, SearchResult> pages = Collections.synchronizedMap( new HashMap<SearchCache.PAGE, SearchResult>() );

    private SearchTask task = null;

    public SearchCache( FilterCursor cursor ) {
    }

    public Map<PAGE, SearchResult> getPages() {
        return pages;
    }

    public void putItem( PAGE page, SearchResult item ) {
        pages.put( page, item );
    }

    public SearchResult getCurrent() {
        return pages.get( PAGE.CURRENT );
    }

    public SearchResult getPrev() {
        return pages.get( PAGE.PREV );
    }

    public SearchResult getNext() {
        return pages.get( PAGE.NEXT );
    }

    public synchronized SearchResult move( int newPosition, FilterCursor cursor ) {
        Filter filter = cursor.getFilter();

        // Position relative to the page start before it is updated below; it drives the prefetch
        // decision.
        int relativePosition = newPosition - filter.getStartPosition();

        // if new position >= start position and < lastPosition (before requery) - current page
        // if new position < start and >= start - (count of items in one page) - previous page
        // if new position >= lastPosition (before requery) and < lastPosition + (count of items in one page) - next page

        boolean prevPage = newPosition < filter.getStartPosition()
            && newPosition >= ( filter.getStartPosition() - filter.getItemCount() );
        boolean nextPage = newPosition >= filter.getLastPosition()
            && newPosition < ( filter.getLastPosition() + filter.getItemCount() );

        // The current page covers start inclusive to last position exclusive, e.g. start 20 and
        // last 40 cover positions 20 to 39.
        boolean currentPage = newPosition < filter.getLastPosition() && newPosition >= filter.getStartPosition();

        SearchResult result = null;

        if ( currentPage ) {
            result = getCurrent();
        }
        else if ( prevPage ) {
            result = back();
        }
        else if ( nextPage ) {
            result = move();
        }

        // The start is moved to the start of the page that holds the requested position, even
        // when no cached page matched, so the new fetch gets that page.
        filter.setStartPosition( newPosition );

        SearchTask newTask = null;

        // No cached page covers the position, so the whole current page is fetched.
        if ( result == null ) {
            newTask = new SearchTask( this, null, cursor );
        }
        else if ( currentPage ) {
            // prefetch the neighbouring page when the position nears either edge of the current one
            int prefetchMargin = 10;
            // Within 10 rows of the page start, the previous page is prefetched when one exists
            // and is not cached.
            if ( relativePosition < prefetchMargin && filter.getPage() > 0 && getPrev() == null ) {
                newTask = new SearchTask( this, PAGE.PREV, cursor );
            }
            else if ( prefetchMargin * 2 < relativePosition && getNext() == null ) {
                newTask = new SearchTask( this, PAGE.NEXT, cursor );
            }
        }

        if ( newTask != null ) {
            // A different running task is cancelled so only one fetch is in flight; an equal task
            // is left to finish.
            if ( task != null && !task.equals( newTask ) ) {
                task.cancel( true );
                task = null;
            }

            if ( task == null || ( !task.equals( newTask ) ) ) {
                task = newTask;
                newTask.execute( filter );
            }
        }

        return result;
    }

    /**
     * Shifting forward drops the old previous page, and the new next slot is empty until it is
     * prefetched.
     */
    private SearchResult move() {
        putItem( PAGE.PREV, getCurrent() );
        SearchResult next = getNext();
        putItem( PAGE.CURRENT, next );
        putItem( PAGE.NEXT, null );
        return next;
    }

    /**
     * Shifting back drops the old next page, and the new previous slot is empty.
     */
    private SearchResult back() {
        SearchResult prev = getPrev();
        putItem( PAGE.PREV, null );
        putItem( PAGE.NEXT, getCurrent() );
        putItem( PAGE.CURRENT, prev );
        return prev;
    }

    public void reset() {
        if ( this.task != null ) {
            this.task.cancel( true );
            this.task = null;
        }

        if ( pages != null ) {
            pages.clear();
            // After reset, pages is null, so further page access on this cache fails.
            pages = null;
        }
    }

    public void taskFinished( SearchTask task ) {
        // Only the task currently owned clears the slot; a cancelled older task finishing late
        // does not.
        if ( this.task == task ) {
            this.task = null;
        }
    }
}
