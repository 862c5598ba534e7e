package au.com.pelnovex.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/*
 * Asks for the next page once the list is scrolled to within a few rows of its end. One call per
 * page: the next comes only after the list's data has changed, which a page that came back empty
 * also does. A drop in the item count (the list was refreshed) starts the paging over.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    // rows left below the last visible one when the next page is asked for
    private static final int VISIBLE_THRESHOLD = 3;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    // true while a page is pending, and before the first page has arrived
    private boolean loading = true;
    private static final int STARTING_PAGE_INDEX = 0;

    private final LinearLayoutManager mLayoutManager;
    private RecyclerView.Adapter<?> observedAdapter;

    // The pending page has arrived, grown or not, so a list reloaded to the same size pages on.
    private final RecyclerView.AdapterDataObserver pageArrived = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            int totalItemCount = mLayoutManager.getItemCount();
            if (totalItemCount < previousTotalItemCount) {
                currentPage = STARTING_PAGE_INDEX;
            }
            previousTotalItemCount = totalItemCount;
            loading = (totalItemCount == 0);
        }
    };

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        if (observedAdapter != view.getAdapter()) {
            observedAdapter = view.getAdapter();
            observedAdapter.registerAdapterDataObserver(pageArrived);
        }
        int totalItemCount = mLayoutManager.getItemCount();
        int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();

        // fewer items than before: the list was reset, and holds its first page unless empty
        if (totalItemCount < previousTotalItemCount) {
            currentPage = STARTING_PAGE_INDEX;
            previousTotalItemCount = totalItemCount;
            loading = (totalItemCount == 0);
        }

        // the pending page has arrived
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        if (!loading && lastVisibleItemPosition + VISIBLE_THRESHOLD >= totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount, view);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

}
