/*
 * Tests the main screen's shop list page against the local backend. It covers listing nearby shops
 * at a granted location, search on the keyboard's Done action, empty and error texts, and pull to
 * refresh. It also covers favourites that need a login, and how the page size and page numbers
 * grow or start over. Page requests are tracked by watching each queued Volley request for a page
 * parameter. Extra shops are written straight into the backend's JSON under its lock, as copies of
 * the first shop placed at one Sydney point.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.pelnovex.utils.PrefStore;
import au.com.pelnovex.utils.VolleySingleton;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class ShopsListTest extends AppTestBase {

    /**
     * Returns the view of the first fragment of the given type held by the activity's fragment
     * manager, and fails the test if there is none.
     */
    static View page(MainActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type + " not shown");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Pull to refresh, as the user's swipe ends. */
    static void pull(View root) throws Exception {
        // Reads SwipeRefreshLayout's private listener by reflection and calls onRefresh on it, the
        // callback a completed swipe fires, with no gesture needed.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(root.findViewById(R.id.swipeView))).onRefresh();
    }

    private void addShops(int count, String name) throws Exception {
        synchronized (backend.db) {
            JSONArray shops = backend.db.getJSONArray("shops");
            for (int i = 0; i < count; i++) {
                // Each copy is a JSON round trip of shop 0, so the original stays untouched. Ids
                // start at 6 and names end in the index; for example, count 2 with "S" gives ids 6
                // and 7, named S0 and S1.
                shops.put(new JSONObject(shops.getJSONObject(0).toString()).put("id", 6 + i).put("name", name + i)
                        .put("lat", -33.8688).put("lng", 151.2093));
            }
        }
    }

    private static int rows(View list) {
        // Counts adapter items, including rows that are not laid out.
        return ((RecyclerView) list.findViewById(R.id.shop_list_view)).getAdapter().getItemCount();
    }

    private static View row(View list, int position) {
        // Takes a laid-out child, whose index matches the adapter position only while the list
        // sits at its top.
        return ((RecyclerView) list.findViewById(R.id.shop_list_view)).getChildAt(position);
    }

    /** Nearby shops by location, text search on Done, empty and error texts, pull to refresh, tap opens the shop. */
    @Test
    public void listsSearchesRefreshesAndOpensAShop() throws Exception {
        grantLocationAt(-33.8688, 151.2093);
        View list = page(launch(MainActivity.class), ShopsListFragment.class);
        // The first page of nearby shops holds 5 rows, with shop 1 first.
        waitFor("nearby shops", () -> rows(list) == 5 && text(row(list, 0), R.id.shopName).equals("Harbour Cuts"));
        assertEquals("$$$", text(row(list, 0), R.id.price));
        EditText search = list.findViewById(R.id.searchEditTxt);
        search.setText("bondi");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("search result", () -> rows(list) == 1 && text(row(list, 0), R.id.shopName).equals("Bondi Fade Studio"));
        search.setText("nowhere");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("empty text", () -> text(list, R.id.no_record_msg).equals("No near by shops found"));
        search.setText("");
        addShops(1, "Corner Cuts ");
        pull(list);
        // The copy sits at the granted location itself, so after the pull it comes first.
        waitFor("refreshed list", () -> text(row(list, 0), R.id.shopName).equals("Corner Cuts 0"));
        row(list, 0).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // 6 is the id addShops gave the first added shop.
        assertEquals(6, detail.getIntExtra("shopId", 0));
        // With the backend stopped, the next pull's request fails and must show the network text.
        backend.stop();
        pull(list);
        waitFor("error text", () -> list.findViewById(R.id.no_record_view).getVisibility() == View.VISIBLE
                && text(list, R.id.no_record_msg).equals("Network is not available. Please check your internet connection."));
    }

    /** The list's heart asks for login first, then favourites and unfavourites the shop on the backend. */
    @Test
    public void favouriteFromTheListNeedsLogin() throws Exception {
        grantLocationAt(-33.8688, 151.2093);
        View list = page(launch(MainActivity.class), ShopsListFragment.class);
        waitFor("nearby shops", () -> rows(list) == 5 && row(list, 0) != null);
        row(list, 0).findViewById(R.id.favButton).performClick();
        assertEquals("Login required", lastToast());
        assertEquals(AuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        loginNewUser("fav@example.com");
        row(list, 0).findViewById(R.id.favButton).performClick();
        // Also waits until no dialog is showing before the next tap.
        waitFor("favourite stored and shown", () -> favs().equals("[1]") && shownDialog() == null);
        row(list, 0).findViewById(R.id.favButton).performClick();
        waitFor("favourite removed", () -> favs().equals("[]"));
    }

    /** A shop listed without its is_fav flag: shown as no favourite, a tap makes it one. */
    @Test
    public void shopWithoutFavFlagIsFavourited() throws Exception {
        grantLocationAt(-33.8688, 151.2093);
        PrefStore.setAuthToken(app, "token-1");
        // Every request gets this one-shop list, whose shop has no is_fav key.
        answerEverything("{\"shops\":{\"total\":1,\"data\":[{\"id\":7,\"name\":\"Flagless Cuts\",\"suburb\":\"Sydney\",\"state\":\"NSW\"}]}}");
        View list = page(launch(MainActivity.class), ShopsListFragment.class);
        waitFor("the shop", () -> rows(list) >= 1 && row(list, 0) != null);
        row(list, 0).findViewById(R.id.favButton).performClick();
        waitFor("a favourite", () -> shownDialog() == null && shadowOf(((ImageView) row(list, 0).findViewById(R.id.favButton))
                .getDrawable()).getCreatedFromResId() == R.drawable.favourite);
    }

    private String favs() {
        synchronized (backend.db) {
            // The favourites stored for the backend's first user.
            return backend.db.optJSONArray("users").optJSONObject(0).optJSONArray("favs").toString();
        }
    }

    /** per_page 5; a resume asks pageCount*currentPage while total is larger, 5 again above 30; a pull starts at 5. */
    @Test
    public void pageSizeGrowsOnResumeAndStartsOverOnPull() throws Exception {
        addShops(56, "S");
        grantLocationAt(-33.8688, 151.2093);
        List<String> pages = pagesAsked();
        // Built through a controller, kept so that the screen can be paused and resumed below.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        View list = page(screen.get(), ShopsListFragment.class);
        waitFor("two pages of 5", () -> rows(list) == 10);
        // A positive step resumes the screen and waits for that many rows; a negative one pulls
        // and waits for its absolute value. The row counts 15, 30 and 60 match the first-page
        // sizes the resumes ask for, and a final resume with 60 rows shown lands on 10 rows again.
        for (int step : new int[] {15, -10, 15, 30, 60, 10}) {
            if (step < 0) {
                pull(list);
            } else {
                screen.pause().resume();
            }
            waitFor(step + " rows", () -> rows(list) == Math.abs(step));
        }
        settle();
        // Drops requests for later pages, leaving only the page size each reload asked for on page
        // 1.
        pages.removeIf(asked -> !asked.startsWith("1/"));
        assertEquals("[1/5, 1/15, 1/5, 1/15, 1/30, 1/60, 1/5]", pages.toString());
    }

    /** The user's swipes down the list and back up. */
    private static void swipe(View list) {
        RecyclerView rows = list.findViewById(R.id.shop_list_view);
        // A scroll far larger than the list reaches its end, and the scroll back returns row 0 to
        // the top for the child-index lookups.
        rows.scrollBy(0, 10_000);
        rows.scrollBy(0, -10_000);
    }

    /** The shop list's pages asked for from now on, as page/per_page. */
    private List<String> pagesAsked() {
        // Synchronized because the listener adds entries while the test reads and trims the list.
        List<String> pages = Collections.synchronizedList(new ArrayList<>());
        VolleySingleton.getInstance(app).getRequestQueue().addRequestEventListener((request, event) -> {
            Uri url = Uri.parse(request.getUrl());
            // Only REQUEST_QUEUED is counted, so each request is recorded once rather than once
            // per later event.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && url.getQueryParameter("page") != null) {
                pages.add(url.getQueryParameter("page") + "/" + url.getQueryParameter("per_page"));
            }
        });
        return pages;
    }

    /**
     * Where five rows fit the screen: a search with one page of hits gets an empty second page, and
     * the cleared search still pages on without a scroll; past an empty page no page is asked for
     * until a pull loads the list anew.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    public void clearedSearchPagesOnAfterAnEmptyPage() throws Exception {
        addShops(5, "Corner Cuts ");
        // At this point Bondi Fade Studio is the first shop, as the wait below expects.
        grantLocationAt(-33.8907, 151.2767);
        List<String> pages = pagesAsked();
        View list = page(launch(MainActivity.class), ShopsListFragment.class);
        waitFor("both pages", () -> rows(list) == 10);
        EditText search = list.findViewById(R.id.searchEditTxt);
        search.setText("corner");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("one page of hits", () -> rows(list) == 5);
        settle();
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the first page again", () -> text(row(list, 0), R.id.shopName).equals("Bondi Fade Studio"));
        waitFor("the cleared search, paged on", () -> rows(list) == 10);
        settle();
        // Marks how many requests came before the swipes, so only those the swipes cause are
        // compared.
        int asked = pages.size();
        for (int i = 0; i < 4; i++) {
            swipe(list);
            settle();
        }
        // Four rounds of swiping cause one request, page 3 of size 5, which comes back empty;
        // after it no further page is asked for.
        assertEquals("the one empty page", "[3/5]", pages.subList(asked, pages.size()).toString());
        pull(list);
        // The pull asks from page 1 again, and at least two new requests bring back the ten rows.
        waitFor("all shops again", () -> pages.size() >= asked + 2 && rows(list) == 10);
    }

    /** A page that fails shows the error text; after a pull the list pages on to all shops. */
    @Test
    public void pullAfterAFailedPagePagesOn() throws Exception {
        addShops(10, "Corner Cuts ");
        grantLocationAt(-33.8688, 151.2093);
        View list = page(launch(MainActivity.class), ShopsListFragment.class);
        waitFor("two pages", () -> rows(list) == 10);
        backend.stop();
        // With the backend down, the swipe's page request fails and shows the error view.
        swipe(list);
        waitFor("error text", () -> list.findViewById(R.id.no_record_view).getVisibility() == View.VISIBLE);
        // Restarts on the port in baseUrl, so the app's configured address answers again.
        backend.start(Uri.parse(baseUrl).getPort());
        pull(list);
        settle();
        swipe(list);
        // 15 rows are the five nearby shops plus the ten added, reached only after the pull and a
        // further swipe.
        waitFor("all shops", () -> rows(list) == 15);
    }
}
