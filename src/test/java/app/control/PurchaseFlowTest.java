package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.fsecure.billing.v3.IabException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalServer server = new LocalServer(0);
    private final BillingServiceStandIn billing = new BillingServiceStandIn();
    /**
     * The flow's callback adds its result here. A null result is added too, as a null entry.
     */
    private final List<String> tokens = new ArrayList<>();

    /**
     * Every test reads the same product file unless it replaces it before running the flow.
     */
    public PurchaseFlowTest() throws Exception {
        server.productFile = Paths.get("src/test/resources/standin/products.json");
        // The host's part: the billing service answers the bind intent.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), billing);
    }

    /**
     * Stops the local server after each test.
     */
    @After
    public void stop() {
        server.stop();
    }

    /**
     * The flow starts when it is built. The main looper is run every 25 ms, for at most 400 rounds
     * (about 10 seconds), until the callback has run, and it must run exactly once.
     */
    private String check() throws Exception {
        new PurchaseFlow(app, server.url("/billing"), "auth-1", tokens::add, "uuid-1");
        for (int i = 0; i < 400 && tokens.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(1, tokens.size());
        return tokens.get(0);
    }

    private void buy() {
        // One owned subscription with its JSON data and signature.
        billing.addPurchase("subs", "{\"productId\": \"premium_month\", \"purchaseToken\": \"token-42\"}", "signed");
    }

    @Test
    public void unpaidGivesNoToken() throws Exception {
        assertNull(check());
        // Without a purchase, nothing is sent to the server.
        assertEquals(0, server.purchases.size());
    }

    @Test
    public void acceptedSubscriptionGivesItsToken() throws Exception {
        buy();
        server.acceptPurchases = true;
        assertEquals("token-42", check());
        // server.purchases holds the request bodies the flow sent, in JSON.
        JSONObject sent = new JSONObject(server.purchases.get(0));
        assertEquals("premium_month", sent.getString("product_id"));
        assertEquals("signed", sent.getJSONObject("purchase_data").getString("signature"));
        assertEquals("auth-1", sent.getJSONObject("identification").getString("authentication_token"));
    }

    @Test
    public void refusedSubscriptionGivesNoToken() throws Exception {
        buy();
        assertNull(check());
        // A refused purchase is still sent once. Only the token is withheld.
        assertEquals(1, server.purchases.size());
    }

    @Test
    public void productListThatIsNotJsonGivesNoToken() throws Exception {
        Path file = Files.createTempFile("products", ".json");
        // product_list is a string here, not a list of products, so the list cannot be parsed.
        Files.writeString(file, "{\"product_list\": \"none\"}");
        server.productFile = file;
        buy();
        server.acceptPurchases = true;
        assertNull(check());
        try {
            // Parsing the same list directly must throw IabException with code -2002.
            BillingRequest.create(server.url("/billing"), 2, null, null, null).parseProductList();
            throw new AssertionError("parsed");
        } catch (IabException e) {
            assertEquals(-2002, e.code);
        }
        // The purchase is never sent when the product list fails.
        assertEquals(0, server.purchases.size());
    }
}
