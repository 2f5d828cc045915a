package dev.normenex.core.model;

import java.util.Locale;

/** One logged action in the audit history. */
public final class AuditEntry {

    /**
     * Actor name for entries made by the system rather than a player.
     */
    public static final String SYSTEM = "NormeNex";

    public long time;
    public String actor;
    public String action;
    public String target;
    public String detail;

    public AuditEntry() {
    }

    public AuditEntry(long time, String actor, String action, String target, String detail) {
        this.time = time;
        this.actor = actor;
        this.action = action;
        this.target = target;
        this.detail = detail;
    }

    /**
     * Case-insensitive match against actor, action, target and detail. The filter
     * must already be lowercase.
     */
    public boolean matches(String lowerFilter) {
        return contains(actor, lowerFilter) || contains(action, lowerFilter)
                || contains(target, lowerFilter) || contains(detail, lowerFilter);
    }

    private static boolean contains(String value, String lowerFilter) {
        // Only the field is lowercased, so an uppercase filter never matches.
        return value != null && value.toLowerCase(Locale.ROOT).contains(lowerFilter);
    }
}
