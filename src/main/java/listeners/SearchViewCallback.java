package listeners;

/**
 * The screen that shows a full-text search result list.
 */
public interface SearchViewCallback {
    /** View.VISIBLE while a search runs, View.INVISIBLE when it ends. */
    void setProgressVisibility(int visibility);

    void onResultsUpdated();
}
