package dev.normenex.core.model;

/** One rule violation found in a report. */
public final class Finding {

    /**
     * BLACKLIST findings feed setup approval's blocked list.
     */
    public enum Rule { BLACKLIST, WHITELIST, CROSSCHECK }

    public static final String KIND_MOD = "mod";
    /**
     * File subjects are paths; those starting with mods/ name a jar in the mods folder.
     */
    public static final String KIND_FILE = "file";
    public static final String KIND_RESOURCE_PACK = "resourcepack";
    public static final String KIND_SHADER_PACK = "shaderpack";
    public static final String KIND_CONSISTENCY = "consistency";

    public Rule rule;
    public String kind;
    public String subject;
    public String reason;
    /** True when a staff denial caused this finding. */
    public boolean staff;
    /** The matched content hash, if any. */
    public String sha256;
    /**
     * Set when the matched name's content hash differs from the expected one.
     */
    public boolean hashMismatch;

    public Finding() {
    }

    public Finding(Rule rule, String kind, String subject, String reason) {
        this.rule = rule;
        this.kind = kind;
        this.subject = subject;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return rule + " " + kind + " '" + subject + "': " + reason;
    }
}
