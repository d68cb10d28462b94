package kd.epm.eb.olap.analysiscanvas.model;

/**
 * A dataset placed in a box of an analysis canvas: the analysis cube it is analysed in, its place (seq)
 * on the canvas, and the sandbox cube that stands for the dataset's cube in the analysis.
 */
public class AnalysisCanvasDataset {

    private final Long analysisCubeId;
    private final int seq;
    private final String sandboxCube;

    /**
     * Values are kept as given and nulls are not rejected, so callers check for a blank sandbox
     * cube (AnalysisCubeService does).
     */
    public AnalysisCanvasDataset(Long analysisCubeId, int seq, String sandboxCube) {
        this.analysisCubeId = analysisCubeId;
        this.seq = seq;
        this.sandboxCube = sandboxCube;
    }

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public int getSeq() {
        return seq;
    }

    public String getSandboxCube() {
        return sandboxCube;
    }
}
