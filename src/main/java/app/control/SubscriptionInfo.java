/*
 * One shared instance serves every caller, but each getSubscription call builds a new
 * ProductSubscription; none is kept.
 */
package app.control;

/**
 * The app's subscription.
 */
public final class SubscriptionInfo {
    private static final SubscriptionInfo INSTANCE = new SubscriptionInfo();

    private SubscriptionInfo() {
    }

    public static SubscriptionInfo getInstance() {
        return INSTANCE;
    }

    public ProductSubscription getSubscription() {
        return new ProductSubscription();
    }
}
