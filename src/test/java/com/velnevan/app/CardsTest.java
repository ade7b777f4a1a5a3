/*
 * Drives the Cards screens of MainActivity under Robolectric and checks what the list row, the
 * card detail overlay and the Add Card tab show, then what SudoCardManager holds afterwards. The
 * helpers find the Cards page by its pager tag, open the detail overlay by clicking the first row,
 * and fill the Add Card form with a chosen name and a fixed country and currency. The
 * simulator-mode tests begin from a signed-in launch that already lists one card. The production
 * test turns simulator mode off before a fresh launch and checks the card issuer stub, not local
 * storage, for the number, CVV, frozen flag and status. managerRules calls the manager directly
 * without any screen.
 */
package com.velnevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;


import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.velnevan.app.sudo.SudoApiException;
import com.velnevan.app.sudo.SudoCard;
import com.velnevan.app.sudo.SudoCardManager;
import com.velnevan.app.sudo.SudoCardRequest;
import com.velnevan.app.ui.cards.CardDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 7 to 9 and 24: the Cards tab, card detail, Add Card and the production card mode. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest extends AppTestSupport {

    /**
     * Every read of card state after a screen action goes through getInstance on the Robolectric
     * application, so list, detail and assertions are compared against what the manager reports.
     */
    private static SudoCardManager manager() {
        return SudoCardManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Always reads the card_list RecyclerView of the Cards page.
     */
    private static View row(View cardsTab, int position) {
        return row(cardsTab, R.id.card_list, position);
    }

    /**
     * ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, so "f0" is
     * page 0, the Cards tab (nav_cards sits at index 0 in MainScreenTest).
     */
    private static View cardsTab(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("f0").requireView();
    }

    /**
     * Idling the main looper lets the click's fragment transaction commit before
     * fragment_container is inspected; the instanceof check fails early if row 0 did not open
     * CardDetailFragment.
     */
    private static View openDetail(MainActivity main) {
        row(cardsTab(main), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CardDetailFragment);
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView();
    }

    /**
     * Only the name varies between calls; country AU and currency AUD stay fixed, so the
     * empty-name and second-card cases differ only by the name and by how many cards exist.
     */
    private static void submitCard(View addCard, String name) {
        ((EditText) addCard.findViewById(R.id.input_cardholder_name)).setText(name);
        ((EditText) addCard.findViewById(R.id.input_country)).setText("AU");
        ((EditText) addCard.findViewById(R.id.input_currency)).setText("AUD");
        addCard.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void welcomeCardFreezeUnfreezeCancelThenEmptyStateLeadsToAddCard() throws Exception {
        // The signed-in launch lists one card, expiring 12/28, whose masked number is three groups
        // of four asterisks followed by its last four digits.
        MainActivity main = launchSignedIn(EMAIL);
        View row = row(cardsTab(main), 0);
        assertEquals("VelneVan User", text(row, R.id.cardholder_name));
        assertTrue(text(row, R.id.card_number).matches("\\*{4} \\*{4} \\*{4} \\d{4}"));
        assertEquals("12/28", text(row, R.id.card_expiry));

        // The same btn_freeze toggles: the first click freezes, the next one unfreezes.
        row.findViewById(R.id.btn_freeze).performClick();
        assertEquals("Card frozen successfully", ShadowToast.getTextOfLatestToast());
        // The row is fetched again after each click so the assertion reads the row as it is bound
        // now, not the view captured before the list changed.
        assertEquals("FROZEN", text(row(cardsTab(main), 0), R.id.card_status));
        row(cardsTab(main), 0).findViewById(R.id.btn_freeze).performClick();
        assertEquals("Card unfrozen successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("ACTIVE", text(row(cardsTab(main), 0), R.id.card_status));

        // Cancelling the only card leaves the list empty, which shows empty_state and drops the
        // count to 0.
        row(cardsTab(main), 0).findViewById(R.id.btn_delete).performClick();
        assertEquals("Card cancelled successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(visible(cardsTab(main), R.id.empty_state));
        assertEquals(0, manager().getCardCount());

        // btn_add_first_card moves the pager to item 2, the Add Card page; the idle lets the page
        // change settle before the check.
        cardsTab(main).findViewById(R.id.btn_add_first_card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, main.getViewPager().getCurrentItem());
    }

    @Test
    public void cardDetailRevealsFreezesCancelsAndGoesBack() throws Exception {
        MainActivity main = launchSignedIn(EMAIL);
        SudoCard card = manager().getCards().get(0);
        View detail = openDetail(main);
        assertEquals(card.getMaskedNumber(), text(detail, R.id.detail_card_number));
        // The CVV is masked as "***" until btn_show_card_details is clicked; a second click hides
        // both number and CVV again.
        assertEquals("***", text(detail, R.id.detail_cvv));
        detail.findViewById(R.id.btn_show_card_details).performClick();
        assertEquals(card.getCardNumber(), text(detail, R.id.detail_card_number));
        assertEquals("123", text(detail, R.id.detail_cvv));
        detail.findViewById(R.id.btn_show_card_details).performClick();
        assertEquals("***", text(detail, R.id.detail_cvv));

        // Back pops the overlay and fragment_container goes GONE, which lets the later openDetail
        // calls start from the list.
        detail.findViewById(R.id.btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.fragment_container).getVisibility());

        // Freezing from the detail screen finishes asynchronously: the toast is awaited, then the
        // overlay closes itself (back stack 0) and the list row reads FROZEN.
        openDetail(main).findViewById(R.id.btn_freeze_detail).performClick();
        waitUntil("frozen", () -> "Card frozen".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(manager().getCard(card.getId()).isFrozen());
        waitUntil("overlay closed", () -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("FROZEN", text(row(cardsTab(main), 0), R.id.card_status));

        // A reopened detail reflects the frozen state, including the button label flipped to
        // "Unfreeze Card".
        View again = openDetail(main);
        assertEquals("FROZEN", text(again, R.id.detail_status));
        assertEquals("Unfreeze Card", text(again, R.id.btn_freeze_detail));
        // Cancelling from the detail removes the card from the manager, so getCard returns null
        // and the list shows no rows.
        again.findViewById(R.id.btn_cancel_detail).performClick();
        waitUntil("cancelled", () -> "Card cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(manager().getCard(card.getId()));
        waitUntil("overlay closed", () -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals(0, rows(cardsTab(main), R.id.card_list));
        assertTrue(visible(cardsTab(main), R.id.empty_state));
    }

    @Test
    public void addCardRefusesEmptyNameAndSecondCardThenCreatesOne() throws Exception {
        MainActivity main = launchSignedIn(EMAIL);
        // Item 2 of the pager is the Add Card page.
        View addCard = tab(main, R.id.nav_add_card, 2);
        // A whitespace-only name counts as empty: the error is set on the TextInputLayout and no
        // card is created, so the count stays at the one listed card.
        submitCard(addCard, "  ");
        assertEquals("Cardholder name is required",
                String.valueOf(((TextInputLayout) addCard.findViewById(R.id.input_cardholder_name_layout)).getError()));
        assertEquals(1, manager().getCardCount());

        // A valid name is still refused while one card exists; the toast carries the same "Only
        // one virtual card" text as the exception in managerRules.
        submitCard(addCard, "Ava Nguyen");
        waitUntil("refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Only one virtual card"));
        assertEquals(1, manager().getCardCount());

        // Cancelling through the manager frees the slot without touching the screen, so the next
        // submit creates a card, returns the pager to page 0 and toasts the masked number.
        manager().cancelCard(manager().getCards().get(0).getId());
        submitCard(addCard, "Ava Nguyen");
        waitUntil("Cards tab", () -> main.getViewPager().getCurrentItem() == 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Card created: **** **** **** "));
        waitUntil("new card listed", () -> text(row(cardsTab(main), 0), R.id.cardholder_name).equals("Ava Nguyen"));
        // A card created in the default mode is simulator-only.
        assertTrue(manager().getCards().get(0).isSimulatorOnly());
    }

    @Test
    public void productionModeGoesThroughTheCardIssuer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Simulator mode is switched off on the manager before newProcess and the launch, and that
        // launch shows the empty state with no listed card.
        SudoCardManager.getInstance(app).setSimulatorMode(false);
        newProcess();
        MainActivity main = launchSignedIn(EMAIL);
        assertTrue(visible(cardsTab(main), R.id.empty_state));

        submitCard(tab(main, R.id.nav_add_card, 2), "Ava Nguyen");
        waitUntil("Cards tab", () -> main.getViewPager().getCurrentItem() == 0);
        // The stored production card keeps neither number nor CVV; the issuer stub holds them
        // under the same id, with the cardholder name sent from the form.
        SudoCard stored = manager().getCards().get(0);
        assertFalse(stored.isSimulatorOnly());
        assertNull(stored.getCardNumber());
        assertNull(stored.getCvv());
        JsonObject issued = stubs.cardIssuer.card(stored.getId());
        assertEquals("Ava Nguyen", issued.get("cardholderName").getAsString());
        View detail = openDetail(main);
        // Showing details fetches number and CVV from the issuer, awaited because it is
        // asynchronous, and displays them without writing them back: the manager's copy still has
        // null for both.
        detail.findViewById(R.id.btn_show_card_details).performClick();
        waitUntil("full details", () -> text(detail, R.id.detail_card_number).equals(issued.get("cardNumber").getAsString()));
        assertEquals(issued.get("cvv").getAsString(), text(detail, R.id.detail_cvv));
        assertNull(manager().getCard(stored.getId()).getCardNumber());
        assertNull(manager().getCard(stored.getId()).getCvv());
        // Hiding again restores the masked number, and onBackPressed closes the overlay before the
        // list is used.
        detail.findViewById(R.id.btn_show_card_details).performClick();
        assertEquals(stored.getMaskedNumber(), text(detail, R.id.detail_card_number));
        main.onBackPressed();

        // A freeze from the list reaches the issuer, whose record reads frozen, while the local
        // card still holds no number.
        row(cardsTab(main), 0).findViewById(R.id.btn_freeze).performClick();
        assertTrue(stubs.cardIssuer.card(stored.getId()).get("frozen").getAsBoolean());
        assertNull(manager().getCard(stored.getId()).getCardNumber());

        // Cancelling from the detail empties the local list and marks the issuer's record
        // "canceled".
        openDetail(main).findViewById(R.id.btn_cancel_detail).performClick();
        waitUntil("cancelled", () -> manager().getCardCount() == 0);
        assertEquals("canceled", stubs.cardIssuer.card(stored.getId()).get("status").getAsString());
    }

    /** SudoCardManager's rules beside the screens' paths. */
    @Test
    public void managerRules() throws Exception {
        SudoCardManager manager = manager();
        // The demo card is the only card this test counts on: the assertions below expect a count
        // of one.
        SudoCard demo = manager.createDemoCard("Demo");
        // In simulator mode the client has no remote cards, so a flip that works was local.
        assertTrue(manager.freezeCard(demo.getId(), true).isFrozen());
        // An unknown id makes freezeCard throw SudoApiException with "Card not found: " followed
        // by the id.
        try {
            manager.freezeCard("missing", true);
            fail("freezing an unknown card");
        } catch (SudoApiException e) {
            assertEquals("Card not found: missing", e.getMessage());
        }
        // cancelCard on an unknown id throws nothing and removes nothing, so the count stays 1.
        manager.cancelCard("missing");
        assertEquals(1, manager.getCardCount());
        // With one card present createCard throws, with the same message the Add Card screen
        // shows.
        try {
            manager.createCard(new SudoCardRequest.Builder().cardholderName("Second").build());
            fail("a second card");
        } catch (SudoApiException e) {
            assertTrue(e.getMessage().startsWith("Only one virtual card is permitted per install."));
        }
        // The demo card comes back first in the list, and getFullCardDetails returns a number for
        // it.
        List<SudoCard> cards = manager.getCards();
        assertEquals(demo.getId(), cards.get(0).getId());
        assertNotNull(manager.getFullCardDetails(demo.getId()).getCardNumber());
    }
}
