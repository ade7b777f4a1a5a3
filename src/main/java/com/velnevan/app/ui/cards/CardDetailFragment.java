/*
 * Shows one card, looked up by the id passed through newInstance, and lets the user freeze or
 * unfreeze it, cancel it, reveal its full number and CVV, or go back. onCreate reads the id from
 * the arguments, and onViewCreated fills the text views from the card manager and wires the
 * buttons. Freeze, cancel and fetch requests run on the single worker thread, then post their
 * result to the main thread. Each posted result is dropped unless the fragment is still attached,
 * and a successful freeze or cancel pops the back stack to close the screen. The worker is shut
 * down in onDestroy.
 */
package com.velnevan.app.ui.cards;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velnevan.app.R;
import com.velnevan.app.sudo.SudoCard;
import com.velnevan.app.sudo.SudoCardManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Fragment for displaying card details.
 */
public class CardDetailFragment extends Fragment {
    
    /**
     * Key under which newInstance stores the card id and onCreate reads it back, so both sides
     * must use this constant.
     */
    private static final String ARG_CARD_ID = "card_id";
    /**
     * Stays null if the fragment was created without arguments, and getCard then receives null.
     */
    private String cardId;
    /**
     * Set in onViewCreated, so the click handlers and worker tasks that use it only run after the
     * view exists.
     */
    private SudoCardManager cardManager;
    /**
     * One worker thread runs freeze, cancel and card-detail requests one at a time, in the order
     * the buttons were tapped.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    
    /**
     * The id travels in the argument bundle rather than a field, so the framework restores it when
     * it recreates the fragment.
     */
    public static CardDetailFragment newInstance(String cardId) {
        CardDetailFragment fragment = new CardDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CARD_ID, cardId);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cardId = getArguments().getString(ARG_CARD_ID);
        }
    }
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_card_detail, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        cardManager = SudoCardManager.getInstance(requireContext());
        
        TextView tvCardNumber = view.findViewById(R.id.detail_card_number);
        TextView tvCardholder = view.findViewById(R.id.detail_cardholder);
        TextView tvExpiry = view.findViewById(R.id.detail_expiry);
        TextView tvCvv = view.findViewById(R.id.detail_cvv);
        TextView tvStatus = view.findViewById(R.id.detail_status);
        TextView tvNetwork = view.findViewById(R.id.detail_network);
        TextView tvType = view.findViewById(R.id.detail_type);
        Button btnFreeze = view.findViewById(R.id.btn_freeze_detail);
        Button btnCancel = view.findViewById(R.id.btn_cancel_detail);
        Button btnBack = view.findViewById(R.id.btn_back);
        Button btnShowCard = view.findViewById(R.id.btn_show_card_details);
        
        // Load card from manager
        SudoCard card = cardManager.getCard(cardId);
        // When the lookup finds nothing, the freeze, cancel and show buttons get no listeners and
        // taps on them do nothing; only Back still works.
        if (card != null) {
            tvCardNumber.setText(card.getMaskedNumber());
            tvCvv.setText("***");  // CVV is hidden by default
            tvCardholder.setText(card.getCardholderName());
            tvExpiry.setText(card.getExpiryDisplay());
            // A frozen card shows FROZEN whatever its status holds; otherwise the status is
            // upper-cased, e.g. active becomes ACTIVE.
            tvStatus.setText(card.isFrozen() ? "FROZEN" : card.getStatus().toUpperCase());
            // A missing network or type falls back to VISA or VIRTUAL for display only; the card
            // object is not changed.
            tvNetwork.setText(card.getNetwork() != null ? card.getNetwork().toUpperCase() : "VISA");
            tvType.setText(card.getType() != null ? card.getType().toUpperCase() : "VIRTUAL");
            
            btnFreeze.setText(card.isFrozen() ? "Unfreeze Card" : "Freeze Card");
            // Both handlers capture the card as loaded here, so the freeze toggle is decided from
            // the frozen flag this object holds.
            btnFreeze.setOnClickListener(v -> freezeCard(card));
            btnCancel.setOnClickListener(v -> cancelCard(card));
            
            // Show Card Details button - reveal full card number and CVV
            final boolean[] isRevealed = {false};
            // isRevealed is a one-element array so the lambda can flip it, and it is created per
            // view, so a recreated view starts hidden. Three cases: hidden with no stored number
            // fetches from the manager, hidden with a stored number shows it locally, and revealed
            // hides again.
            btnShowCard.setOnClickListener(v -> {
                if (!isRevealed[0] && card.getCardNumber() == null) {
                    // Stored without its number (not a simulator card): the number and CVV come
                    // from the card-issuing API and are only shown, never saved.
                    fetchFullDetails(card, full -> {
                        // Runs on the main thread via fetchFullDetails, and only while the
                        // fragment is added; if the fetch fails the flag stays false, so the next
                        // tap tries the fetch again.
                        tvCardNumber.setText(full.getCardNumber());
                        tvCvv.setText(full.getCvv());
                        btnShowCard.setText("Hide Card Details");
                        isRevealed[0] = true;
                    });
                } else if (!isRevealed[0]) {
                    // Show full card details
                    if (card.getCardNumber() != null) {
                        // Null fields are left as they were, so a card with a number but no CVV
                        // keeps showing *** while the button reads Hide.
                        tvCardNumber.setText(card.getCardNumber());
                    }
                    if (card.getCvv() != null) {
                        tvCvv.setText(card.getCvv());
                    }
                    btnShowCard.setText("Hide Card Details");
                    isRevealed[0] = true;
                } else {
                    // Hide card details
                    tvCardNumber.setText(card.getMaskedNumber());
                    // Hiding restores the masked number and *** from the stored card, not from any
                    // fetched copy.
                    tvCvv.setText("***");
                    btnShowCard.setText("Show Card Details");
                    isRevealed[0] = false;
                }
            });
        } else {
            Toast.makeText(getContext(), "Card not found", Toast.LENGTH_SHORT).show();
        }
        
        btnBack.setOnClickListener(v -> {
            // Closing the screen is a pop of the back stack, the same step the freeze and cancel
            // success paths take.
            if (getParentFragmentManager() != null) {
                getParentFragmentManager().popBackStack();
            }
        });
    }
    
    private void freezeCard(@NonNull SudoCard card) {
        executor.execute(() -> {
            try {
                // Computed on the worker from the card passed in, e.g. a card that is not frozen
                // is sent true and the toast reads Card frozen.
                boolean newFreezeState = !card.isFrozen();
                cardManager.freezeCard(card.getId(), newFreezeState);
                
                // Toasts and navigation must run on the main thread, so results are posted through
                // a Handler on the main looper.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> {
                    // The request may finish after the user has left; these checks skip the UI
                    // work once the fragment is detached, though the manager call has already
                    // happened.
                    if (getActivity() != null && getContext() != null && isAdded()) {
                        String action = newFreezeState ? "frozen" : "unfrozen";
                        Toast.makeText(getContext(), "Card " + action, Toast.LENGTH_SHORT).show();
                        if (getParentFragmentManager() != null) {
                            getParentFragmentManager().popBackStack();
                        }
                    }
                });
            } catch (Exception e) {
                // Any exception from the manager ends here; the screen stays open and shows the
                // message.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> {
                    if (getActivity() != null && getContext() != null && isAdded()) {
                        Toast.makeText(getContext(), "Failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
    
    /**
     * Follows the same worker-then-main-thread pattern as freezeCard, but hands the result to the
     * caller's callback instead of closing the screen.
     */
    private void fetchFullDetails(@NonNull SudoCard card, Consumer<SudoCard> show) {
        executor.execute(() -> {
            try {
                // Only the returned copy is shown; nothing here writes it back to the card or the
                // manager.
                SudoCard full = cardManager.getFullCardDetails(card.getId());
                
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> {
                    if (getActivity() != null && getContext() != null && isAdded()) {
                        show.accept(full);
                    }
                });
            } catch (Exception e) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> {
                    if (getActivity() != null && getContext() != null && isAdded()) {
                        Toast.makeText(getContext(), "Failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
    
    /**
     * Cancelling queues behind any pending freeze or fetch on the same worker, so it does not run
     * alongside them.
     */
    private void cancelCard(@NonNull SudoCard card) {
        executor.execute(() -> {
            try {
                cardManager.cancelCard(card.getId());
                
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> {
                    if (getActivity() != null && getContext() != null && isAdded()) {
                        Toast.makeText(getContext(), "Card cancelled", Toast.LENGTH_SHORT).show();
                        if (getParentFragmentManager() != null) {
                            getParentFragmentManager().popBackStack();
                        }
                    }
                });
            } catch (Exception e) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> {
                    if (getActivity() != null && getContext() != null && isAdded()) {
                        Toast.makeText(getContext(), "Failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets tasks already queued finish but accepts no new ones, and their UI posts
        // are then skipped by the isAdded checks.
        executor.shutdown();
    }
}
