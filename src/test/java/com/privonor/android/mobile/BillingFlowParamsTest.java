/*
 * Builds $1 store items through ProductDetails.fromFetchedVirtualItem, wraps each in
 * ProductDetailsParams, and checks the exact messages with which the flow builders refuse bad
 * input. The helpers chain together: product feeds paramsOf, listOf puts the results into a
 * BillingFlowParams builder, and refusal runs build and returns its error text. The last tests
 * check which set values makeCustomParameters passes on to the order, and how a payment token is
 * trimmed.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** What the flow parameters refuse when built, and what of them reaches the order. */
public class BillingFlowParamsTest {
    /** The details of a store item sold for $1. */
    static ProductDetails product(String sku, String type, String name) {
        // getRightOrThrow makes the test fail here if the item cannot be turned into
        // ProductDetails.
        return ProductDetails.fromFetchedVirtualItem(new FetchedVirtualItem(new VirtualItemsResponse.Item(
                sku, name, type, new VirtualItemsResponse.Price("1.00", "USD"), 1, List.of()), null)).getRightOrThrow();
    }

    /**
     * Only the product details are set, so the quantity stays at the builder's default.
     */
    private static BillingFlowParams.ProductDetailsParams paramsOf(ProductDetails product) {
        return BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build();
    }

    /**
     * Returns the message so each test can compare the full wording, not just the exception type.
     */
    private static String refusal(BillingFlowParams.Builder builder) {
        return assertThrows(IllegalArgumentException.class, builder::build).getMessage();
    }

    /**
     * Arrays.asList accepts null elements, which the null-element cases below need; List.of would
     * throw NullPointerException before the builder ran.
     */
    private static BillingFlowParams.Builder listOf(BillingFlowParams.ProductDetailsParams... params) {
        return BillingFlowParams.newBuilder().setProductDetailsParamsList(Arrays.asList(params));
    }

    @Test
    public void productsMustBeGivenAndAlike() {
        BillingFlowParams.ProductDetailsParams sword = paramsOf(product("sword", "virtual_good", "Sword"));
        // A builder whose list was never set gets the same refusal as an empty list.
        assertEquals("ProductDetailsParams list cannot be empty", refusal(BillingFlowParams.newBuilder()));
        // A null element is found whether it comes first or after a valid one.
        assertEquals("ProductDetailsParams cannot be null", refusal(listOf(null, sword)));
        assertEquals("ProductDetailsParams cannot be null", refusal(listOf(sword, null)));
        // Same name, different type: the type check reports the mismatch.
        assertEquals("All products must have same ProductType",
                refusal(listOf(sword, paramsOf(product("pack", "bundle", "Sword")))));
        // Both are virtual goods, so the type check passes, and the refusal for two different
        // items is about the package name.
        assertEquals("All products must have the same package name",
                refusal(listOf(sword, paramsOf(product("axe", "virtual_good", "Axe")))));

        // The builder keeps its own copy of the list.
        List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>(List.of(sword));
        // Clearing the caller's list afterwards must not empty what build sees.
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setProductDetailsParamsList(list);
        list.clear();
        assertEquals(1, builder.build().productDetailsParamsList.size());
    }

    @Test
    public void customParametersMayNotBeEmptyReservedOrNullEvenBeforeTheProductsAreChecked() {
        // None of these builders has products, yet the custom parameter refusal comes first, so
        // these checks run before the empty-list check.
        assertEquals("Rejected a custom parameter with an empty key",
                refusal(BillingFlowParams.newBuilder().addCustomParameter("", "1")));
        // The reserved key custom_payload is rejected, and the message names the setter that owns
        // it.
        assertEquals("Rejected a custom parameter whose key the SDK reserves, set the value with the setter instead "
                        + "(key=custom_payload setter=BillingFlowParams.Builder.setDeveloperPayload)",
                refusal(BillingFlowParams.newBuilder().addCustomParameter("custom_payload", "1")));
        // Collections.singletonMap accepts a null value, which Map.of would refuse.
        assertEquals("Rejected a custom parameter with a null value (key=level)",
                refusal(BillingFlowParams.newBuilder().setCustomParameters(Collections.singletonMap("level", null))));
    }

    @Test
    public void aQuantityBelowOneIsRefusedAtOnce() {
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();
        // The setter itself throws, so a bad quantity never reaches build; the builder stays
        // usable, and build then fails only because no product is set.
        assertEquals("Quantity must be at least 1 (quantity=0)",
                assertThrows(IllegalArgumentException.class, () -> builder.setQuantity(0)).getMessage());
        assertEquals("ProductDetails is required for constructing ProductDetailsParams",
                assertThrows(IllegalArgumentException.class, builder::build).getMessage());
    }

    @Test
    public void setValuesReachTheOrderAsCustomParametersAndEmptyOnesDoNot() {
        BillingFlowParams params = listOf(paramsOf(product("sword", "virtual_good", "Sword")))
                .setDeveloperPayload("").setObfuscatedAccountId("account-7").addCustomParameter("level", "3").build();
        assertEquals(Map.of("custom_oaid", "account-7", "level", "3"), BillingClientImplPrivonor.makeCustomParameters(
                ConfigWithoutIntegration.Payments.newBuilder().build(), params, null));
    }

    @Test
    public void aPaymentTokenIsTrimmedAndRequired() {
        // Leading spaces and the trailing newline are removed before the token is stored.
        assertEquals("pay-1",
                BillingFlowTokenParams.newBuilder().setPaymentToken(" pay-1\n").build().getPaymentToken());
        // null stands for never calling the setter; a blank token counts as missing once it is
        // trimmed.
        for (String token : new String[] {null, "", "  "}) {
            BillingFlowTokenParams.Builder builder = BillingFlowTokenParams.newBuilder();
            if (token != null) builder.setPaymentToken(token);
            assertEquals("Payment token is required",
                    assertThrows(IllegalArgumentException.class, builder::build).getMessage());
        }
    }
}
