/*
 * Checks the premium screen reached from the launcher's menu: the plan list, a purchase that
 * billing refuses, and promo codes. Codes of two characters are refused on the device with no
 * request sent, and longer ones are refused by the portal.
 */
package com.dorsaria.cinematix.view.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsaria.cinematix.Portal;
import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.main.CinematixApplication;
import com.dorsaria.cinematix.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    /**
     * The portal answers both the plan list and the promo code check.
     */
    @BeforeClass
    public static void portal() {
        Portal.start();
    }

    /**
     * Opens the screen through the launcher's premium menu item, then hands Portal.await the
     * condition that both plans are listed. The adapter may still be null right after setup.
     */
    private PremiumActivity open() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_premium);
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list_view);
        Portal.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return activity;
    }

    @Test
    public void listsThePlansAndATappedPlanIsRefusedByBillingAndTheScreenCloses() throws Exception {
        PremiumActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // Row 1 is the yearly plan.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Premium, one year", ((TextView) row.findViewById(R.id.desc_tv)).getText().toString());
        assertEquals("$39.99", ((TextView) row.findViewById(R.id.price_tv)).getText().toString());

        // The tap starts billing, which refuses. Idling the main looper runs the posted result, so
        // the toast and finish have happened before the asserts.
        list.performItemClick(row, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Purchase not completed", ShadowToast.getTextOfLatestToast());
        assertFalse(CinematixApplication.getInstance().getIabManager().isSubscribed());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void promoCodesOfTwoCharactersAreRefusedOnThePhoneLongerOnesByTheServer() throws Exception {
        PremiumActivity activity = open();
        final List<Object> requests = new ArrayList<>();
        // Records every request event on the shared queue, so any request sent for a promo code
        // shows up here.
        CinematixApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> requests.add(request));

        // "ab" is refused on the device: the toast shows and nothing is queued.
        enterPromoCode(activity, "ab");
        assertEquals("Invalid Promo code", ShadowToast.getTextOfLatestToast());
        assertTrue(requests.isEmpty());

        // "abc" goes to the server, and the refusal arrives as a toast. Unlike a refused purchase,
        // the screen stays open.
        enterPromoCode(activity, "abc");
        Portal.await(() -> "Promo code not recognised.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(CinematixApplication.getInstance().getIabManager().isSubscribed());
        assertFalse(activity.isFinishing());
    }

    /**
     * A long click on the logo opens the promo dialog. The code goes into the first child of its
     * custom view, then the positive button is clicked and the main looper is idled.
     */
    private void enterPromoCode(PremiumActivity activity, String code) {
        activity.findViewById(R.id.company_logo).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
