/*
 * Declares the app's HTTP calls to its backend as a Retrofit interface, grouped by feature area.
 * Each method returns a Retrofit Call. A Call does nothing until it is executed or enqueued, and
 * it can run only once, so a retry needs a clone. Every path begins with a slash, so Retrofit
 * resolves it against the host of the base URL and drops any path segment the base URL carries.
 * Some responses map to model classes, while many are Call<Object>, leaving the caller to read
 * fields from an untyped value.
 */
package com.velnevan.app.api;

import com.velnevan.app.api.models.Card;
import com.velnevan.app.api.models.CryptoBalance;
import com.velnevan.app.api.models.CryptoWallet;
import com.velnevan.app.api.models.Deal;
import com.velnevan.app.api.models.Notification;
import com.velnevan.app.api.models.PriceAlert;
import com.velnevan.app.api.models.Product;
import com.velnevan.app.api.models.RoundUpConfig;
import com.velnevan.app.api.models.RoundUpTransaction;
import com.velnevan.app.api.models.Shop;
import com.velnevan.app.api.models.SpendingInsight;
import com.velnevan.app.api.models.Transaction;
import com.velnevan.app.api.models.WeeklyReport;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit API Service interface for VelneVan
 */
public interface ApiService {

    // ==================== Authentication ====================
    @POST("/api/v1/auth/login")
    Call<Object> login(@Body Map<String, String> credentials);

    /**
     * Like login, the body is a map of strings only, so any non-string value must be turned into a
     * string before the call.
     */
    @POST("/api/v1/auth/register")
    Call<Object> register(@Body Map<String, String> userData);

    @POST("/api/v1/auth/forgot-password")
    Call<Object> forgotPassword(@Body Map<String, String> email);

    @POST("/api/v1/auth/reset-password")
    Call<Object> resetPassword(@Body Map<String, String> data);

    @POST("/api/v1/auth/verify")
    Call<Object> verifyOtp(@Body Map<String, String> data);

    @POST("/api/v1/auth/resend-otp")
    Call<Object> resendOtp(@Body Map<String, String> email);

    /**
     * The token goes in the JSON body as a string map, not in a header or query.
     */
    @POST("/api/v1/auth/refresh")
    Call<Object> refreshToken(@Body Map<String, String> token);

    /**
     * Takes no body or parameters, so nothing identifying the session is passed through this
     * method.
     */
    @POST("/api/v1/auth/logout")
    Call<Object> logout();

    @POST("/api/v1/auth/social/google")
    Call<Object> googleAuth(@Body Map<String, String> data);

    @POST("/api/v1/auth/social/apple")
    Call<Object> appleAuth(@Body Map<String, String> data);

    // ==================== Profile & Settings ====================
    @GET("/api/v1/users/profile")
    Call<Object> getProfile();

    /**
     * Unlike the auth calls, the body map allows Object values, so numbers, booleans and nested
     * maps can be sent as they are.
     */
    @PUT("/api/v1/users/profile")
    Call<Object> updateProfile(@Body Map<String, Object> data);

    @GET("/api/v1/users/statistics")
    Call<Object> getUserStatistics();

    @POST("/api/v1/users/kyc")
    Call<Object> submitKYC(@Body Map<String, Object> data);

    @GET("/api/v1/users/kyc/status")
    Call<Object> getKYCStatus();

    @POST("/api/v1/users/biometric")
    Call<Object> registerBiometric(@Body Map<String, Object> data);

    @POST("/api/v1/users/biometric/verify")
    Call<Object> verifyBiometric(@Body Map<String, Object> data);

    @GET("/api/v1/users/biometric/status")
    Call<Object> getBiometricStatus();

    @GET("/api/v1/users/settings")
    Call<Object> getSettings();

    @PUT("/api/v1/users/settings")
    Call<Object> updateSettings(@Body Map<String, Object> data);

    @GET("/api/v1/users/notifications")
    Call<Object> getNotificationPreferences();

    @PUT("/api/v1/users/notifications")
    Call<Object> updateNotificationPreferences(@Body Map<String, Object> data);

    /**
     * Typed as the same Transaction model that TransactionAdapter displays, so the result can go
     * straight to setTransactions.
     */
    @GET("/api/v1/users/history")
    Call<List<Transaction>> getUserHistory();

    @PUT("/api/v1/users/preferences")
    Call<Object> updatePreferences(@Body Map<String, Object> data);

    // ==================== Payments ====================
    @POST("/api/v1/payments/process")
    Call<Object> processPayment(@Body Map<String, Object> data);

    @POST("/api/v1/payments/authorize")
    Call<Object> authorizePayment(@Body Map<String, Object> data);

    /**
     * Retrofit URL-encodes path values by default, so an id containing a slash is sent as one
     * encoded segment rather than as extra path parts.
     */
    @POST("/api/v1/payments/capture/{payment_id}")
    Call<Object> capturePayment(@Path("payment_id") String paymentId);

    @POST("/api/v1/payments/refund/{payment_id}")
    Call<Object> refundPayment(@Path("payment_id") String paymentId);

    @GET("/api/v1/payments/{payment_id}")
    Call<Object> getPayment(@Path("payment_id") String paymentId);

    // ==================== Wallet ====================
    @GET("/api/v1/wallet/balance")
    Call<Object> getWalletBalance();

    @GET("/api/v1/wallet/details")
    Call<Object> getWalletDetails();

    /**
     * Round-up savings: every debit rounded up to the next whole unit and set aside.
     */
    @GET("/api/v1/wallet/roundup/config")
    Call<RoundUpConfig> getRoundUpConfig();

    /**
     * page and limit are primitive ints, so both are always sent. For example, page 2 with limit
     * 20 appends page=2&limit=20 to the path.
     */
    @GET("/api/v1/wallet/roundup/transactions")
    Call<List<RoundUpTransaction>> getRoundUpTransactions(@Query("page") int page, @Query("limit") int limit);

    // ==================== Transactions ====================
    @POST("/api/v1/transactions")
    Call<Transaction> createTransaction(@Body Map<String, Object> data);

    /**
     * Unlike createTransaction and getTransaction, which return Transaction, the paged list comes
     * back untyped and must be unpacked by the caller.
     */
    @GET("/api/v1/transactions")
    Call<Object> getTransactions(@Query("page") int page, @Query("limit") int limit);

    @GET("/api/v1/transactions/{id}")
    Call<Transaction> getTransaction(@Path("id") String id);

    @POST("/api/v1/transactions/{id}/cancel")
    Call<Object> cancelTransaction(@Path("id") String id);

    /**
     * Takes the user id in the path, while getWalletBalance takes no id at all.
     */
    @GET("/api/v1/transactions/balance/{user_id}")
    Call<Object> getUserBalance(@Path("user_id") String userId);

    // ==================== Cards ====================
    @GET("/api/v1/cards")
    Call<List<Card>> getCards();

    @POST("/api/v1/cards")
    Call<Card> addCard(@Body Map<String, Object> data);

    @GET("/api/v1/cards/{id}")
    Call<Card> getCard(@Path("id") String id);

    @PUT("/api/v1/cards/{id}")
    Call<Card> updateCard(@Path("id") String id, @Body Map<String, Object> data);

    /**
     * Void means any response body is discarded, so success is judged only by the response code.
     */
    @DELETE("/api/v1/cards/{id}")
    Call<Void> deleteCard(@Path("id") String id);

    @POST("/api/v1/cards/{id}/default")
    Call<Object> setDefaultCard(@Path("id") String id);

    @POST("/api/v1/cards/{id}/verify")
    Call<Object> verifyCard(@Path("id") String id);

    /**
     * Returns a map of string keys to untyped values rather than a model class.
     */
    @POST("/api/v1/cards/tokenize")
    Call<Map<String, Object>> tokenizeCard(@Body Map<String, Object> cardData);

    // ==================== Crypto ====================
    @GET("/api/v1/crypto/assets")
    Call<Object> getSupportedAssets();

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null currency sends no base
     * parameter.
     */
    @GET("/api/v1/crypto/rates")
    Call<Object> getExchangeRates(@Query("base") String currency);

    @POST("/api/v1/crypto/addresses")
    Call<Object> createCryptoAddress(@Body Map<String, Object> data);

    @GET("/api/v1/crypto/balances")
    Call<List<CryptoBalance>> getCryptoBalances();

    @GET("/api/v1/crypto/wallet")
    Call<CryptoWallet> getCryptoWallet();

    @GET("/api/v1/crypto/deposit-address")
    Call<Object> getDepositAddress(@Query("asset") String asset);

    /**
     * Only a limit is sent, with no page, so this cannot page past the first batch.
     */
    @GET("/api/v1/crypto/transactions")
    Call<Object> getCryptoTransactions(@Query("limit") int limit);

    @POST("/api/v1/crypto/send")
    Call<Object> sendCrypto(@Body Map<String, Object> data);

    /**
     * A POST with no body; all four values go in the query string, and any that are null are left
     * out of the request.
     */
    @POST("/api/v1/crypto/deposit")
    Call<Void> recordCryptoDeposit(
            @Query("amount") String amount,
            @Query("currency") String currency,
            @Query("tx_hash") String txHash,
            @Query("source") String source);

    // ==================== Products ====================
    @GET("/api/v1/products/search")
    Call<List<Product>> searchProducts(@Query("q") String query);

    @GET("/api/v1/products/{id}")
    Call<Product> getProduct(@Path("id") String id);

    /**
     * Posts the scan data as a map and returns a typed Product, unlike getProductHistory and
     * getProductTrends, which return untyped bodies.
     */
    @POST("/api/v1/products/scan")
    Call<Product> scanProduct(@Body Map<String, Object> data);

    @GET("/api/v1/products/{id}/history")
    Call<Object> getProductHistory(@Path("id") String id);

    @GET("/api/v1/products/{id}/predict")
    Call<Object> predictProductPrice(@Path("id") String id);

    @GET("/api/v1/products/{id}/competitors")
    Call<List<Product>> getProductCompetitors(@Path("id") String id);

    @GET("/api/v1/products/{id}/best-time")
    Call<Object> getBestTimeToBuy(@Path("id") String id);

    /**
     * Sends its selection as a body map and gets back a typed list, which may be empty.
     */
    @POST("/api/v1/products/compare")
    Call<List<Product>> compareProducts(@Body Map<String, Object> data);

    @GET("/api/v1/products/trending")
    Call<List<Product>> getTrendingProducts();

    @GET("/api/v1/products/categories")
    Call<List<String>> getProductCategories();

    @GET("/api/v1/products/{id}/trends")
    Call<Object> getProductTrends(@Path("id") String id);

    // ==================== Recommendations ====================
    @GET("/api/v1/recommendations/personalized")
    Call<Object> getPersonalizedRecommendations();

    @GET("/api/v1/recommendations/products")
    Call<Object> getRecommendedProducts();

    @GET("/api/v1/recommendations/deals")
    Call<Object> getRecommendedDeals();

    @GET("/api/v1/recommendations/stores")
    Call<Object> getRecommendedStores();

    @GET("/api/v1/recommendations/savings")
    Call<Object> getSavings();

    @POST("/api/v1/recommendations/feedback")
    Call<Object> submitRecommendationFeedback(@Body Map<String, Object> feedback);

    // ==================== Price Alerts ====================
    @GET("/api/v1/price-alerts")
    Call<List<PriceAlert>> getPriceAlerts();

    /**
     * Hits the same GET as getPriceAlerts but returns the body untyped, for callers that need it
     * as received rather than as List<PriceAlert>.
     */
    @GET("/api/v1/price-alerts")
    Call<Object> getPriceAlertsRaw();

    @POST("/api/v1/price-alerts")
    Call<PriceAlert> createPriceAlert(@Body Map<String, Object> data);

    @PUT("/api/v1/price-alerts/{id}")
    Call<PriceAlert> updatePriceAlert(@Path("id") String id, @Body Map<String, Object> data);

    @DELETE("/api/v1/price-alerts/{id}")
    Call<Void> deletePriceAlert(@Path("id") String id);

    // ==================== Notifications ====================
    @GET("/api/v1/notifications")
    Call<List<Notification>> getNotifications();

    /**
     * Same path as getNotifications, but the body comes back untyped instead of as a
     * List<Notification>.
     */
    @GET("/api/v1/notifications")
    Call<Object> getNotificationsRaw();

    @POST("/api/v1/notifications/send")
    Call<Notification> sendNotification(@Body Map<String, Object> data);

    @GET("/api/v1/notifications/{id}")
    Call<Notification> getNotification(@Path("id") String id);

    /**
     * A PUT with no body; the notification id in the path is all the request carries.
     */
    @PUT("/api/v1/notifications/{id}/read")
    Call<Object> markNotificationRead(@Path("id") String id);

    @DELETE("/api/v1/notifications/{id}")
    Call<Void> deleteNotification(@Path("id") String id);

    /**
     * Distinct from getNotificationPreferences under /users/notifications; the two map to
     * different server routes.
     */
    @GET("/api/v1/notifications/preferences")
    Call<Object> getNotificationPrefs();

    @PUT("/api/v1/notifications/preferences")
    Call<Object> updateNotificationPrefs(@Body Map<String, Object> prefs);

    // ==================== VelneVan V2 - Points ====================
    @GET("/api/v1/velnevan/points")
    Call<Object> getPoints();

    @GET("/api/v1/velnevan/points/transactions")
    Call<List<Object>> getPointsTransactions();

    /**
     * Award and redeem sit under the merchant routes, not under /velnevan/points.
     */
    @POST("/api/v1/velnevan/merchants/points/award")
    Call<Object> awardPoints(@Body Map<String, Object> data);

    @POST("/api/v1/velnevan/merchants/points/redeem")
    Call<Object> redeemPoints(@Body Map<String, Object> data);

    // ==================== VelneVan V2 - Deals ====================
    @GET("/api/v1/velnevan/deals")
    Call<List<Deal>> getDeals();

    /**
     * Latitude and longitude are primitive doubles, so both are always sent as lat and lng in the
     * query.
     */
    @GET("/api/v1/velnevan/deals/nearby")
    Call<List<Deal>> getNearbyDeals(@Query("lat") double latitude, @Query("lng") double longitude);

    @GET("/api/v1/velnevan/deals/featured")
    Call<List<Deal>> getFeaturedDeals();

    @GET("/api/v1/velnevan/deals/{id}")
    Call<Deal> getDeal(@Path("id") String id);

    /**
     * claimDeal and redeemDeal each send only the deal id in the path, with no body.
     */
    @POST("/api/v1/velnevan/deals/{id}/claim")
    Call<Object> claimDeal(@Path("id") String id);

    @POST("/api/v1/velnevan/deals/{id}/redeem")
    Call<Object> redeemDeal(@Path("id") String id);

    @GET("/api/v1/velnevan/deals/claimed")
    Call<Object> getClaimedDeals();

    // ==================== VelneVan V2 - Shops ====================
    @GET("/api/v1/velnevan/shops")
    Call<List<Shop>> getShops();

    @GET("/api/v1/velnevan/shops/nearby")
    Call<List<Shop>> getNearbyShops(@Query("lat") double latitude, @Query("lng") double longitude);

    @GET("/api/v1/velnevan/shops/{id}")
    Call<Shop> getShop(@Path("id") String id);

    @GET("/api/v1/velnevan/shops/search")
    Call<List<Shop>> searchShops(@Query("q") String query);

    // ==================== VelneVan V2 - Cards ====================
    @GET("/api/v1/velnevan/cards")
    Call<Object> getV2Cards();

    /**
     * The /velnevan/cards routes are separate from /cards above, and their bodies are untyped.
     */
    @POST("/api/v1/velnevan/cards")
    Call<Object> addV2Card(@Body Map<String, Object> data);

    @DELETE("/api/v1/velnevan/cards/{id}")
    Call<Void> deleteV2Card(@Path("id") String id);

    // ==================== VelneVan V2 - Reports ====================
    @GET("/api/v1/velnevan/reports/current")
    Call<Object> getCurrentReport();

    @GET("/api/v1/velnevan/reports/monthly")
    Call<Object> getMonthlyReport();

    @POST("/api/v1/velnevan/reports/generate")
    Call<Object> generateReport(@Body Map<String, Object> data);

    /**
     * period is a free string passed as sent; a null period is left out of the query.
     */
    @GET("/api/v1/velnevan/reports/insights")
    Call<SpendingInsight> getSpendingInsights(@Query("period") String period);

    @GET("/api/v1/velnevan/reports/weekly/latest")
    Call<WeeklyReport> getLatestWeeklyReport();

    // ==================== VelneVan V2 - Health & Location ====================
    @GET("/api/v1/velnevan/health")
    Call<Object> healthCheck();

    /**
     * The location map is sent as the JSON body; its keys are not checked here.
     */
    @POST("/api/v1/velnevan/location/track")
    Call<Object> trackLocation(@Body Map<String, Object> location);

    @GET("/api/v1/velnevan/location/history")
    Call<Object> getLocationHistory();

    @GET("/api/v1/velnevan/location/tips")
    Call<Object> getLocationTips();

    // ==================== VelneVan V2 - Barcode ====================
    @GET("/api/v1/velnevan/barcode")
    Call<Object> getBarcode();

    @POST("/api/v1/velnevan/barcode/generate")
    Call<Object> generateBarcode(@Body Map<String, Object> data);

    // ==================== VelneVan V2 - Search ====================
    @GET("/api/v1/velnevan/search/osm")
    Call<Object> searchOSM(@Query("q") String query);

    // ==================== VelneVan V2 - Merchants ====================
    @POST("/api/v1/velnevan/merchants/login")
    Call<Object> merchantLogin(@Body Map<String, String> data);

    /**
     * Like merchantLogin, it takes a string-only map, unlike the merchant shop and deal calls,
     * which take Object maps.
     */
    @POST("/api/v1/velnevan/merchants/register")
    Call<Object> merchantRegister(@Body Map<String, String> data);

    @GET("/api/v1/velnevan/merchants/shops")
    Call<Object> getMerchantShops();

    @POST("/api/v1/velnevan/merchants/shops")
    Call<Object> createMerchantShop(@Body Map<String, Object> data);

    /**
     * Takes the shop id in the path and the changed fields in the body.
     */
    @PUT("/api/v1/velnevan/merchants/shops/{id}")
    Call<Object> updateMerchantShop(@Path("id") String id, @Body Map<String, Object> data);

    @DELETE("/api/v1/velnevan/merchants/shops/{id}")
    Call<Void> deleteMerchantShop(@Path("id") String id);

    @GET("/api/v1/velnevan/merchants/deals")
    Call<Object> getMerchantDeals();

    @POST("/api/v1/velnevan/merchants/deals")
    Call<Object> createMerchantDeal(@Body Map<String, Object> data);

    @PUT("/api/v1/velnevan/merchants/deals/{id}")
    Call<Object> updateMerchantDeal(@Path("id") String id, @Body Map<String, Object> data);

    @DELETE("/api/v1/velnevan/merchants/deals/{id}")
    Call<Void> deleteMerchantDeal(@Path("id") String id);

    @GET("/api/v1/velnevan/merchants/analytics")
    Call<Object> getMerchantAnalytics();

    @GET("/api/v1/velnevan/merchants/savings-report")
    Call<Object> getMerchantSavingsReport();

    @GET("/api/v1/velnevan/merchants/events")
    Call<Object> getMerchantEvents();

    @POST("/api/v1/velnevan/merchants/events")
    Call<Object> createMerchantEvent(@Body Map<String, Object> data);

    /**
     * Posts the scan data as a body map, and the response is untyped.
     */
    @POST("/api/v1/velnevan/merchants/scan")
    Call<Object> merchantScan(@Body Map<String, Object> data);

    // ==================== VelneVan V2 - Alerts ====================
    @GET("/api/v1/velnevan/alerts")
    Call<Object> getAlerts();

    @POST("/api/v1/velnevan/alerts")
    Call<Object> createAlert(@Body Map<String, Object> data);

    /**
     * These alert routes under /velnevan/alerts are separate from the /price-alerts routes, and
     * their bodies are untyped.
     */
    @PUT("/api/v1/velnevan/alerts/{id}")
    Call<Object> updateAlert(@Path("id") String id, @Body Map<String, Object> data);

    @DELETE("/api/v1/velnevan/alerts/{id}")
    Call<Void> deleteAlert(@Path("id") String id);

    // ==================== VelneVan V2 - Discovery ====================
    @GET("/api/v1/velnevan/discover")
    Call<Object> discover();

    @GET("/api/v1/velnevan/discover/heatmap")
    Call<Object> discoverHeatmap();

    // ==================== VelneVan V2 - Recommendations ====================
    @GET("/api/v1/velnevan/recommendations/personalized")
    Call<Object> getV2PersonalizedRecommendations();

    @GET("/api/v1/velnevan/recommendations/price-drops")
    Call<Object> getPriceDrops();

    // ==================== VelneVan V2 - Shopping Habits ====================
    @GET("/api/v1/velnevan/shopping/habits")
    Call<Object> getShoppingHabits();

    @POST("/api/v1/velnevan/shopping/events")
    Call<Object> trackShoppingEvent(@Body Map<String, Object> data);

    // ==================== Wallet Passes ====================
    @GET("/api/v1/wallet/passes")
    Call<List<Object>> getWalletPasses();

    /**
     * Google and Apple passes are created through separate POST routes, while listing and deleting
     * share /wallet/passes.
     */
    @POST("/api/v1/wallet/google/pass")
    Call<Object> createGooglePayPass(@Body Map<String, Object> data);

    @POST("/api/v1/wallet/apple/pass")
    Call<Object> createAppleWalletPass(@Body Map<String, Object> data);

    /**
     * Like the other deletes, it returns Void, so only the status code shows whether the pass was
     * removed.
     */
    @DELETE("/api/v1/wallet/passes/{id}")
    Call<Void> deleteWalletPass(@Path("id") String id);
}
