/*
 * Drives GoogleIAPManager with its BillingClient swapped for a Mockito mock whose stubs call the
 * listeners at once. This runs the query, launch and consume steps synchronously within each test.
 * Results are read back through GameHost.unity as "Scene.method: message" lines.
 */
package com.belrevik.KingAndDungeons;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lorbebex.totem.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Play billing is not had here, so a mocked BillingClient answers in its place: the only way a
 * purchase succeeds.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleIAPManagerTest {

    /**
     * Purchase takes its token from the purchaseToken field of this JSON, so the consume must
     * carry token-1.
     */
    private static final String PURCHASE_JSON =
            "{\"orderId\":\"GPA.1\",\"productId\":\"gold_100\",\"purchaseToken\":\"token-1\",\"purchaseState\":1}";

    private MainActivity activity;
    private BillingClient client;
    private GoogleIAPManager manager;

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /**
     * Stubs consumeAsync to answer at once with the given result and the token from its params. It
     * has to be set before onPurchasesUpdated is called, because that call consumes straight away.
     */
    private void consumeAnswers(final BillingResult answer) {
        doAnswer(call -> {
            ConsumeParams params = call.getArgument(0);
            ((ConsumeResponseListener) call.getArgument(1)).onConsumeResponse(answer, params.getPurchaseToken());
            return null;
        }).when(client).consumeAsync(any(), any());
    }

    /**
     * Query answers always carry code 0, which is BillingResponseCode.OK. The list alone therefore
     * decides between launching the flow and ITEM_UNAVAILABLE.
     */
    private void detailsAnswer(final List<SkuDetails> details) {
        doAnswer(call -> {
            ((SkuDetailsResponseListener) call.getArgument(1)).onSkuDetailsResponse(result(0, ""), details);
            return null;
        }).when(client).querySkuDetailsAsync(any(), any());
    }

    @Before
    public void setUp() throws Exception {
        activity = GameHost.start().get();
        manager = new GoogleIAPManager();
        // init runs first against the real activity and builds a real client; the mock then
        // replaces that client. In the other order, init would overwrite the mock.
        manager.init(activity);
        client = mock(BillingClient.class);
        manager.billingClient = client;
    }

    @Test
    public void aBoughtItemIsConsumedThenReported() throws Exception {
        detailsAnswer(Arrays.asList(new SkuDetails("{\"productId\":\"gold_100\",\"type\":\"inapp\"}")));
        manager.pay(Collections.singletonMap("productId", "gold_100"));
        // The mock's launchBillingFlow does nothing, so the test plays the store's part below by
        // calling onPurchasesUpdated itself.
        verify(client).launchBillingFlow(eq(activity), any());

        consumeAnswers(result(BillingClient.BillingResponseCode.OK, ""));
        manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK, ""),
                Collections.singletonList(new Purchase(PURCHASE_JSON, "signature")));
        verify(client).consumeAsync(argThat(params -> "token-1".equals(params.getPurchaseToken())), any());
        // Exactly one message is sent: the consume succeeded, so the success carries the purchase
        // JSON unchanged.
        assertEquals(Collections.singletonList("Scene.onPaySuccessed: " + PURCHASE_JSON), GameHost.unity());
    }

    @Test
    public void everyOtherOutcomeIsPayFailed() throws Exception {
        detailsAnswer(Collections.<SkuDetails>emptyList());
        manager.pay(Collections.singletonMap("productId", "gold_100"));
        // A cancel arrives with a null list, which takes the early failure branch without any
        // consume.
        manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED, "cancelled"), null);
        consumeAnswers(result(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "not owned"));
        manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK, ""),
                Collections.singletonList(new Purchase(PURCHASE_JSON, "signature")));

        // The codes are the library's constants: ITEM_UNAVAILABLE is 4, USER_CANCELED is 1 and
        // ITEM_NOT_OWNED is 8. Each code is followed by its debug message.
        assertEquals(Arrays.asList(
                "Scene.onPayFailed: 4 No details for gold_100",
                "Scene.onPayFailed: 1 cancelled",
                "Scene.onPayFailed: 8 not owned"), GameHost.unity());
    }
}
