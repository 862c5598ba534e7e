/*
 * Checks the loyalty list for a user set up by QueueTest.loyalUser, whose two rewards are both
 * ready. The fragment is added to MainActivity by hand. A claim must open QueueActivity with the
 * reward's code filled in and accepted.
 */
package au.com.pelnovex.pelnovex;

import static au.com.pelnovex.pelnovex.ShopsListTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class LoyaltyTest extends AppTestBase {

    /** Both rewards are ready; the org-wide one shows its code with no claim, the shop's claim opens its queue with the code applied. */
    @Test
    public void readyRewardsAreListedAndAShopsClaimOpensItsQueue() throws Exception {
        QueueTest.loyalUser(this);
        MainActivity activity = launch(MainActivity.class);
        LoyaltyFragment loyalty = new LoyaltyFragment();
        // commitNow attaches the fragment at once, so its view exists on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, loyalty).commitNow();
        RecyclerView list = loyalty.getView().findViewById(R.id.loyalty_list_view);
        waitFor("two programs", () -> list.getChildCount() == 2);
        // Lets remaining work run, so both rows are fully bound before they are read.
        settle();
        // The shop's program is listed first and the org-wide one second.
        View regulars = list.getChildAt(0);
        View club = list.getChildAt(1);
        assertEquals("Pelnovex Club", text(club, R.id.programNameTxt));
        assertEquals("Reward ready", text(club, R.id.statusTxt));
        assertEquals(View.VISIBLE, club.findViewById(R.id.discountCodeTxt).getVisibility());
        assertEquals(View.GONE, club.findViewById(R.id.claimBtn).getVisibility());
        assertEquals("Harbour Cuts Regulars", text(regulars, R.id.programNameTxt));
        assertEquals("Reward ready", text(regulars, R.id.statusTxt));
        regulars.findViewById(R.id.claimBtn).performClick();
        QueueActivity queue = follow(QueueActivity.class);
        // The code shown on the row, without its "Code: " label.
        String code = text(regulars, R.id.discountCodeTxt).replace("Code: ", "");
        // The toast shows that the code was sent and accepted, not just typed in.
        waitFor("the reward applied", () -> "Discount applied successfully".equals(lastToast()));
        assertEquals(code, QueueTestBase.text(queue, R.id.promoTxt));
    }
}
