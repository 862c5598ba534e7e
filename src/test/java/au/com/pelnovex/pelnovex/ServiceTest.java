package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ServiceTest extends QueueTestBase {

    private static String total(ServiceActivity s, String name) {
        return ((TextView) row(s, name).findViewById(R.id.totalTxt)).getText().toString();
    }

    /** Sections open and close; a switch and a family quantity make the selection the queue screen prices. */
    @Test
    public void choosesServicesInCollapsibleSections() throws Exception {
        loginNewUser("svc@example.com");
        QueueActivity q = queue(1);
        q.findViewById(R.id.serviceTxt).performClick();
        ServiceActivity s = follow(ServiceActivity.class);
        assertEquals(3, list(s, R.id.service_list_view).getChildCount());
        row(s, "BEARD").performClick();
        tap(s, "Beard Trim");
        row(s, "KIDS").performClick();
        for (int i = 0; i < 3; i++) tap(s, "Kids Cut (under 12)");
        row(s, "Kids Cut (under 12)").findViewById(R.id.minusBtn).performClick();
        assertEquals("A$ 50.00", total(s, "Kids Cut (under 12)"));
        row(s, "BEARD").performClick();
        assertNull(row(s, "Beard Trim"));
        s.findViewById(R.id.doneBtn).performClick();
        back(q, s);
        assertEquals("Multiple", text(q, R.id.serviceTxt));
        assertEquals("A$ 70.00", text(q, R.id.subtotalTxt));
    }

    /** The services screen of shop 1 as the queue screen opens it with this promo code applied, all sections open. */
    private ServiceActivity withCoupon(String code) throws Exception {
        JSONObject c = call("POST", "/api/shops/1/verify_coupon", null, new JSONObject().put("code", code));
        ServiceActivity s = launch(ServiceActivity.class, new Intent(app, ServiceActivity.class).putExtra("shopId", 1)
                .putExtra("shopJson", shop(1).toString())
                .putExtra("maxServiceUsage", c.getJSONObject("discount").getInt("max_service_usage"))
                .putExtra("discountServices", c.getJSONObject("services").toString()));
        expandAll(s);
        return s;
    }

    /** While uses remain, a service of the coupon shows its discounted price under the struck one, and any other service its plain price. */
    @Test
    public void discountedPriceOnlyOnTheCouponsServices() throws Exception {
        ServiceActivity s = withCoupon("KIDS20");
        assertEquals("A$ 35.00", ((TextView) row(s, "Men's Haircut").findViewById(R.id.costTxt)).getText().toString());
        assertEquals("A$ 25.00\nA$ 20.00", ((TextView) row(s, "Kids Cut (under 12)").findViewById(R.id.costTxt)).getText().toString());
    }

    /** A coupon's max_service_usage is shared over quantities in list order, and moves when an earlier service is dropped. */
    @Test
    public void discountAllowanceSharedInListOrder() throws Exception {
        ServiceActivity s = withCoupon("FREEFEE");
        tap(s, "Men's Haircut");
        tap(s, "Kids Cut (under 12)");
        tap(s, "Kids Cut (under 12)");
        assertEquals("A$ 50.00", total(s, "Kids Cut (under 12)"));
        tap(s, "Men's Haircut");
        assertEquals("A$ 45.00", total(s, "Kids Cut (under 12)"));
        s.findViewById(R.id.doneBtn).performClick();
        String result = shadowOf(s).getResultIntent().getStringExtra("selectedServices");
        assertEquals(5.0, new JSONArray(result).getJSONObject(4).getDouble("totalDiscount"), 0);
    }
}
