package kd.epm.eb.common.olapdao;

/**
 * What the OLAP work of the current thread runs within: the save context (the audit event of saves)
 * and the analysis context (the sandbox cubes of an analysis canvas).
 */
public final class OlapContext {

    /**
     * Per thread, so work handed to another thread sees no context unless it is set there too.
     */
    private static final ThreadLocal<SaveDataContext> SAVE_DATA_CONTEXT = new ThreadLocal<>();
    private static final ThreadLocal<AnalysisContext> ANALYSIS_CONTEXT = new ThreadLocal<>();

    private OlapContext() {
    }

    public static SaveDataContext getSaveDataContext() {
        return SAVE_DATA_CONTEXT.get();
    }

    public static void setSaveDataContext(SaveDataContext context) {
        SAVE_DATA_CONTEXT.set(context);
    }

    public static AnalysisContext getAnalysisContext() {
        return ANALYSIS_CONTEXT.get();
    }

    public static void setAnalysisContext(AnalysisContext context) {
        ANALYSIS_CONTEXT.set(context);
    }

    /**
     * Clear it in a finally block. A pooled thread would otherwise carry the analysis into later
     * work.
     */
    public static void clearAnalysisContext() {
        ANALYSIS_CONTEXT.remove();
    }
}
