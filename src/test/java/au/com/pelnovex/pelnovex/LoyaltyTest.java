package au.com.pelnovex.pelnovex;

import static au.com.pelnovex.pelnovex.ShopsListTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

public class LoyaltyTest extends AppTestBase {

    /** Job 30: after two finished visits the club reward is ready, the other program in progress; the claim opens the queue. */
    @Test
    public void readyRewardIsListedAndItsClaimOpensTheQueue() throws Exception {
        HistoryTest.morning(backend);
        String token = loginNewUser("loyal@example.com");
        HistoryTest.book(this, token);
        HistoryTest.book(this, token);
        backend.advanceClock(60);
        MainActivity activity = launch(MainActivity.class);
        LoyaltyFragment loyalty = new LoyaltyFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, loyalty).commitNow();
        RecyclerView list = loyalty.getView().findViewById(R.id.loyalty_list_view);
        waitFor("two programs", () -> list.getChildCount() == 2);
        settle();
        View regulars = list.getChildAt(0);
        View club = list.getChildAt(1);
        assertEquals("Harbour Cuts Regulars", text(regulars, R.id.programNameTxt));
        assertEquals("In progress", text(regulars, R.id.statusTxt));
        assertEquals(View.GONE, regulars.findViewById(R.id.claimBtn).getVisibility());
        assertEquals("Pelnovex Club", text(club, R.id.programNameTxt));
        assertEquals("Reward ready", text(club, R.id.statusTxt));
        club.findViewById(R.id.claimBtn).performClick();
        Intent queue = shadowOf(app).getNextStartedActivity();
        assertEquals(QueueActivity.class.getName(), queue.getComponent().getClassName());
        JSONObject award = new JSONObject(queue.getStringExtra("awardEntity"));
        assertEquals(1, award.getInt("is_award_eligible"));
        assertEquals("Code: " + award.getString("discount_code"), text(club, R.id.discountCodeTxt));
    }
}
