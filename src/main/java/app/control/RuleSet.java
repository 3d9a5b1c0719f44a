/*
 * Keeps a list of distinct Rule objects and reports whether any of them accepts a policy name,
 * handing each rule the Context given at construction; every rule operation is synchronized on the
 * instance. The static applyLocale stands apart: on API 24 and above it writes the default Locale
 * into the context's resource configuration, and below that it does nothing.
 */
package app.control;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

// Holds a list of rules and checks a name against each of them in turn.
public final class RuleSet {

    private Context context = null;
    private LinkedList<Rule> rules = null;

    public static void applyLocale(final Context context) {
        // Update configuration locale on API 24 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale locale = Locale.getDefault();
            Configuration configuration = context.getResources().getConfiguration();
            configuration.setLocale(locale);
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        }
    }

    /**
     * Leaves rules null, so addRule and removeRule return false and matches always returns false.
     */
    public RuleSet() {
    }

    public RuleSet(Context context) {
        rules = new LinkedList<>();
        this.context = context;
    }

    /**
     * Checks rules in insertion order and stops at the first match; a null or empty name, or an
     * empty rule list, gives false.
     */
    public synchronized boolean matches(final String policyName) {
        if (policyName == null || policyName.length() == 0 || rules == null || rules.isEmpty()) {
            return false;
        }

        Iterator<Rule> iterator = rules.iterator();
        while (iterator.hasNext()) {
            Rule rule = iterator.next();
            if (rule != null && rule.matches(context, policyName)) {
                return true;
            }
        }

        return false;
    }

    public synchronized boolean addRule(Rule newRule) {
        if (newRule == null || rules == null || rules.contains(newRule)) {
            return false;
        }
        return rules.add(newRule);
    }

    public synchronized boolean removeRule(Rule existingRule) {
        if (existingRule == null || rules == null) {
            return false;
        }

        return rules.remove(existingRule);
    }
}
