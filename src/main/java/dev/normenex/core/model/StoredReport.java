/*
 * Holds one persisted player report: who sent it and when, the client brand, the full
 * ClientReport, the findings raised against it, the resulting outcome, and an optional diff
 * against that player's previous report.
 */
package dev.normenex.core.model;

import java.util.ArrayList;
import java.util.List;

/** One persisted player report. */
public final class StoredReport {

    public static final String OUTCOME_ALLOWED = "ALLOWED";
    public static final String OUTCOME_DENIED = "DENIED";
    public static final String OUTCOME_KICKED = "KICKED";
    public static final String OUTCOME_BYPASSED = "BYPASSED";

    public String uuid;
    public String outcome = OUTCOME_ALLOWED;
    public boolean atLogin;
    public String name;
    public long receivedAt;
    public String brand;
    public ClientReport report;
    public List<Finding> findings = new ArrayList<>();
    /** Diff against the same player's previous report, if any. */
    public ReportDiff changes;
}
