package app.control;

import android.content.Context;

import java.util.regex.Pattern;

/**
 * One name pattern of a RuleSet. A name matches when the whole of it fits the pattern.
 */
public final class Rule {
    private final Pattern pattern;

    public Rule(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    public boolean matches(Context context, String name) {
        return pattern.matcher(name).matches();
    }

    // Two rules with the same pattern are one rule, so RuleSet refuses the second.
    @Override
    public boolean equals(Object other) {
        return other instanceof Rule && ((Rule) other).pattern.pattern().equals(pattern.pattern());
    }

    @Override
    public int hashCode() {
        return pattern.pattern().hashCode();
    }
}
