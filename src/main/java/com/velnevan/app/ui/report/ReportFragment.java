/*
 * Shows the latest weekly savings report: once its view exists it binds the labels and the
 * analysis list, then requests the most recent weekly report through the shared API service. A
 * successful reply fills the week range, the spent, savings and adjusted amounts, the three
 * projections and the analysis rows. A failed call shows a toast, and an error status or empty
 * body changes nothing. The adapter is created before the request, since displayReport notifies
 * it.
 */
package com.velnevan.app.ui.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnevan.app.R;
import com.velnevan.app.adapter.SavingsAnalysisAdapter;
import com.velnevan.app.api.ApiClient;
import com.velnevan.app.api.ApiService;
import com.velnevan.app.api.models.WeeklyReport;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportFragment extends Fragment {

    private TextView tvWeekRange;
    private TextView tvTotalSpent;
    private TextView tvPotentialSavings;
    private TextView tvAdjustedCost;
    private TextView tvWeeklyProjection;
    private TextView tvMonthlyProjection;
    private TextView tvYearlyProjection;
    private RecyclerView rvSavingsAnalysis;

    private SavingsAnalysisAdapter adapter;
    /**
     * Given to the adapter once in setupRecyclerView and then only cleared and refilled, so the
     * adapter and this field name the same list.
     */
    private List<WeeklyReport.SavingsAnalysis> analysisList = new ArrayList<>();
    private ApiService apiService;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvWeekRange = view.findViewById(R.id.tv_week_range);
        tvTotalSpent = view.findViewById(R.id.tv_total_spent);
        tvPotentialSavings = view.findViewById(R.id.tv_potential_savings);
        tvAdjustedCost = view.findViewById(R.id.tv_adjusted_cost);
        tvWeeklyProjection = view.findViewById(R.id.tv_weekly_projection);
        tvMonthlyProjection = view.findViewById(R.id.tv_monthly_projection);
        tvYearlyProjection = view.findViewById(R.id.tv_yearly_projection);
        rvSavingsAnalysis = view.findViewById(R.id.rv_savings_analysis);

        apiService = ApiClient.get();

        setupRecyclerView();
        loadReport();
    }

    private void setupRecyclerView() {
        adapter = new SavingsAnalysisAdapter(analysisList);
        rvSavingsAnalysis.setLayoutManager(new LinearLayoutManager(getContext()));
        rvSavingsAnalysis.setAdapter(adapter);
    }

    private void loadReport() {
        // The fragment sends no week or period here; the call itself decides which report it
        // returns.
        apiService.getLatestWeeklyReport().enqueue(new Callback<WeeklyReport>() {
            @Override
            public void onResponse(@NonNull Call<WeeklyReport> call, @NonNull Response<WeeklyReport> response) {
                if (response.isSuccessful() && response.body() != null) {
                    WeeklyReport report = response.body();
                    displayReport(report);
                }
            }

            @Override
            public void onFailure(@NonNull Call<WeeklyReport> call, @NonNull Throwable t) {
                // A screen closed meanwhile has no context for the toast.
                if (!isAdded()) return;
                Toast.makeText(getContext(), "Failed to load report", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void displayReport(WeeklyReport report) {
        // Start and end are inserted as the getters return them, joined by " to "; no date parsing
        // or reformatting happens here.
        tvWeekRange.setText(String.format("%s to %s", report.getWeekStart(), report.getWeekEnd()));
        // Each amount gets two decimals and a dollar sign in the default locale, so 45.678 shows
        // as "$45.68" and 0 as "$0.00".
        tvTotalSpent.setText(String.format("$%.2f", report.getTotalSpent()));
        tvPotentialSavings.setText(String.format("$%.2f", report.getTotalPotentialSavings()));
        tvAdjustedCost.setText(String.format("$%.2f", report.getAdjustedSpent()));

        // With no projections object the three projection labels keep their layout text, while the
        // four amounts above are still set.
        if (report.getProjections() != null) {
            tvWeeklyProjection.setText(String.format("$%.2f", report.getProjections().getWeekly()));
            tvMonthlyProjection.setText(String.format("$%.2f", report.getProjections().getMonthly()));
            tvYearlyProjection.setText(String.format("$%.2f", report.getProjections().getYearly()));
        }

        // Display savings analysis
        if (report.getSavingsAnalysis() != null) {
            // A null analysis list keeps the rows from any earlier load; otherwise the list is
            // refilled in place and all rows are rebound.
            analysisList.clear();
            analysisList.addAll(report.getSavingsAnalysis());
            adapter.notifyDataSetChanged();
        }
    }
}
