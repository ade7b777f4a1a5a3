/*
 * Lists the user's cards in a RecyclerView fed by the card manager, with pull-to-refresh, an empty
 * state, and row actions for opening, freezing and cancelling a card. loadCards refills the shared
 * cards list that the adapter was built over, then notifies the adapter. It runs when the view is
 * created, on each resume, on refresh, and on every change to the activity's back stack. In
 * simulator mode with no cards it creates one demo card, once, remembered in shared preferences.
 * Navigation is handed to the activity through CardsFragmentHost, and the manager calls here run
 * on the main thread.
 */
package com.velnevan.app.ui.cards;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnevan.app.R;
import com.velnevan.app.adapter.CardAdapter;
import com.velnevan.app.sudo.SudoCard;
import com.velnevan.app.sudo.SudoCardManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing user's cards.
 */
public class CardsFragment extends Fragment implements CardAdapter.OnCardActionListener {
    private static final String TAG = "CardsFragment";
    
    private RecyclerView cardList;
    private View emptyState;
    private ProgressBar loading;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Passed to the adapter at creation and only cleared and refilled in place here, never
     * reassigned.
     */
    private List<SudoCard> cards = new ArrayList<>();
    private CardAdapter adapter;
    private SudoCardManager cardManager;
    /**
     * The card detail is an overlay above the pager, so this page is not resumed when it closes;
     * every change of the activity's back stack reloads the list instead.
     */
    private final FragmentManager.OnBackStackChangedListener overlayListener = this::loadCards;
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cards, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        cardManager = SudoCardManager.getInstance(requireContext());
        
        cardList = view.findViewById(R.id.card_list);
        emptyState = view.findViewById(R.id.empty_state);
        loading = view.findViewById(R.id.loading);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        
        // The adapter must exist before loadCards runs, because loadCards notifies it.
        adapter = new CardAdapter(cards, this);
        
        cardList.setLayoutManager(new LinearLayoutManager(getContext()));
        cardList.setAdapter(adapter);
        
        // Setup swipe to refresh
        swipeRefresh.setOnRefreshListener(this::loadCards);
        
        // Add button click handlers
        View addFirstCard = view.findViewById(R.id.btn_add_first_card);
        addFirstCard.setOnClickListener(v -> navigateToAddCard());
        
        // Load cards from Sudo SDK
        loadCards();
        // Registered after the first load and removed in onDestroyView, so this listener does not
        // call loadCards after the views are torn down.
        requireActivity().getSupportFragmentManager().addOnBackStackChangedListener(overlayListener);
    }
    
    @Override
    public void onDestroyView() {
        // Removed before super, with the same listener object that was added, so the registration
        // is dropped before the views are released.
        requireActivity().getSupportFragmentManager().removeOnBackStackChangedListener(overlayListener);
        super.onDestroyView();
    }
    
    @Override
    public void onResume() {
        // Together with the load in onViewCreated, the first resume means the list is loaded twice
        // when the page opens.
        super.onResume();
        // Refresh cards when this tab becomes the current page again
        loadCards();
    }
    
    private void loadCards() {
        showLoading(true);
        
        try {
            // Load cards from Sudo SDK
            cards.clear();
            // The list shown is exactly what the manager returns now; nothing from the previous
            // load is kept.
            cards.addAll(cardManager.getCards());
            
            // Auto-create a welcome demo card on first launch in simulator mode
            SharedPreferences prefs = requireContext().getSharedPreferences("velnevan_welcome", Context.MODE_PRIVATE);
            // The flag stays true once set, so deleting every card later does not bring the demo
            // card back.
            boolean welcomeCardCreated = prefs.getBoolean("welcome_card_created", false);
            
            // All three conditions are needed, e.g. an empty list outside simulator mode, or one
            // after the flag is set, just shows the empty state.
            if (cards.isEmpty() && cardManager.isSimulatorMode() && !welcomeCardCreated) {
                Log.i(TAG, "First launch in simulator mode - creating welcome demo card");
                
                SudoCard welcomeCard = cardManager.createDemoCard("VelneVan User");
                cards.add(welcomeCard);
                
                // Mark welcome card as created so it's not created again
                prefs.edit().putBoolean("welcome_card_created", true).apply();
            }
            
            // A full refresh is used because the list may have changed at any position.
            adapter.notifyDataSetChanged();
            updateEmptyState();
            
            Log.i(TAG, "Loaded " + cards.size() + " cards from Sudo SDK");
        } catch (Exception e) {
            // Errors are logged and shown as a toast, and the finally block still hides the
            // spinner and the refresh indicator.
            Log.e(TAG, "Error loading cards", e);
            Toast.makeText(getContext(), "Failed to load cards: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            showLoading(false);
            // Clears the swipe indicator on every path, whether or not the load came from a swipe.
            swipeRefresh.setRefreshing(false);
        }
    }
    
    /**
     * Null checks let it run before the views are bound; hiding the loader makes the list visible
     * but leaves the empty state as updateEmptyState set it.
     */
    private void showLoading(boolean show) {
        if (loading != null) {
            loading.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (cardList != null) {
            cardList.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (show && emptyState != null) {
            emptyState.setVisibility(View.GONE);
        }
    }
    
    /**
     * Unlike showLoading it has no null checks, so it must only run after onViewCreated has bound
     * the views.
     */
    private void updateEmptyState() {
        if (cards.isEmpty()) {
            emptyState.setVisibility(View.VISIBLE);
            cardList.setVisibility(View.GONE);
        } else {
            emptyState.setVisibility(View.GONE);
            cardList.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Navigate to Add Card screen.
     * Called when user taps "Add Card" button.
     */
    private void navigateToAddCard() {
        // Without a host activity the tap only shows a toast.
        if (getActivity() instanceof CardsFragmentHost) {
            ((CardsFragmentHost) getActivity()).navigateToAddCard();
        } else {
            Toast.makeText(getContext(), "Navigate to Add Card screen", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Does nothing if the activity does not implement CardsFragmentHost.
     */
    @Override
    public void onCardClick(SudoCard card) {
        // Navigate to card detail
        if (getActivity() instanceof CardsFragmentHost) {
            ((CardsFragmentHost) getActivity()).navigateToCardDetail(card.getId());
        }
    }
    
    @Override
    public void onFreezeCard(SudoCard card) {
        try {
            boolean newFreezeState = !card.isFrozen();
            // Runs on the main thread and waits for the manager; a null result leaves the list
            // unchanged and shows no toast.
            SudoCard updatedCard = cardManager.freezeCard(card.getId(), newFreezeState);
            
            if (updatedCard != null) {
                // Update the card in our list
                for (int i = 0; i < cards.size(); i++) {
                    // Matches by id so the replacement works whatever instance the manager
                    // returns; only the first match is replaced and only its row redrawn.
                    if (cards.get(i).getId().equals(card.getId())) {
                        cards.set(i, updatedCard);
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
                
                String action = newFreezeState ? "frozen" : "unfrozen";
                Toast.makeText(getContext(), "Card " + action + " successfully", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error freezing card", e);
            Toast.makeText(getContext(), "Failed to freeze card: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void onDeleteCard(SudoCard card) {
        try {
            // The row is removed only after the manager call returns without throwing, so on
            // failure the list is unchanged.
            cardManager.cancelCard(card.getId());
            // removeIf drops every entry with that id, so duplicates go too.
            cards.removeIf(c -> c.getId().equals(card.getId()));
            // A full notify is used because the removed positions are not tracked.
            adapter.notifyDataSetChanged();
            updateEmptyState();
            Toast.makeText(getContext(), "Card cancelled successfully", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Error deleting card", e);
            Toast.makeText(getContext(), "Failed to delete card: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Implemented by the hosting activity to handle navigation.
     */
    public interface CardsFragmentHost {
        /**
         * Navigate to the detailed card view.
         * @param cardId The card ID to show details for
         */
        void navigateToCardDetail(String cardId);
        
        /**
         * Navigate to the Add Card screen.
         * Called when user explicitly taps "Add Card" button.
         */
        void navigateToAddCard();
    }
}
