package au.com.pelnovex.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/*
 * Asks for the next page once the list is scrolled to within a few rows of its end. One call per
 * page: a data change while that page is pending is its answer, and an answer without new rows
 * ends the paging. A data change while no page is pending, or one that leaves fewer rows than when
 * the page was asked for (a failed page, then a pull), is a reload: the paging starts over and the
 * end of the list is checked once the new rows are laid out, as after a scroll.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    // rows left below the last visible one when the next page is asked for
    private static final int VISIBLE_THRESHOLD = 3;
    private int currentPage = 0;
    // the item count when the pending page was asked for
    private int previousTotalItemCount = 0;
    // true while a page is pending
    private boolean loading = false;
    // true once a page came back without new rows, until the list is reloaded
    private boolean lastPageReached = false;
    private static final int STARTING_PAGE_INDEX = 0;

    private final LinearLayoutManager mLayoutManager;
    private RecyclerView observedView;
    private RecyclerView.Adapter<?> observedAdapter;

    private final Runnable checkEnd = new Runnable() {
        @Override
        public void run() {
            onScrolled(observedView, 0, 0);
        }
    };

    private final RecyclerView.AdapterDataObserver pageArrived = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            int totalItemCount = mLayoutManager.getItemCount();
            if (loading && totalItemCount >= previousTotalItemCount) {
                loading = false;
                lastPageReached = totalItemCount == previousTotalItemCount;
            } else {
                loading = false;
                currentPage = STARTING_PAGE_INDEX;
                lastPageReached = false;
                observedView.post(checkEnd);
            }
        }
    };

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        if (observedAdapter != view.getAdapter()) {
            observedView = view;
            observedAdapter = view.getAdapter();
            observedAdapter.registerAdapterDataObserver(pageArrived);
        }
        int totalItemCount = mLayoutManager.getItemCount();
        int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();

        if (!loading && !lastPageReached && totalItemCount > 0
                && lastVisibleItemPosition + VISIBLE_THRESHOLD >= totalItemCount) {
            currentPage++;
            loading = true;
            previousTotalItemCount = totalItemCount;
            onLoadMore(currentPage, totalItemCount, view);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

}
