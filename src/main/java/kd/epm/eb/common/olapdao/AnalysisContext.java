package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An analysis on a canvas: the analysis cube, the canvas and box, the dataset's place on the canvas,
 * and the sandbox cube that stands for each dataset in the analysis (dataset id -> sandbox cube name).
 */
public class AnalysisContext implements Serializable {

    private static final long serialVersionUID = -3391828307542880713L;

    private final Long analysisCubeId;
    private final Long analysisCanvasId;
    private final Long analysisBoxId;
    private final int seq;
    /**
     * Filled after construction, so an empty map means no dataset has a sandbox cube yet.
     */
    private final Map<Long, String> analysisCubeMap = new HashMap<>(4);

    public AnalysisContext(Long analysisCubeId, Long analysisCanvasId, Long analysisBoxId, int seq) {
        this.analysisCubeId = analysisCubeId;
        this.analysisCanvasId = analysisCanvasId;
        this.analysisBoxId = analysisBoxId;
        this.seq = seq;
    }

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public Long getAnalysisCanvasId() {
        return analysisCanvasId;
    }

    public Long getAnalysisBoxId() {
        return analysisBoxId;
    }

    public int getSeq() {
        return seq;
    }

    /** Dataset id -> name of the sandbox cube that stands for it in this analysis (filled by the canvas service). */
    public Map<Long, String> getAnalysisCubeMap() {
        // Returns the live map, not a copy. Writes through it change this context.
        return analysisCubeMap;
    }
}
