package kd.epm.eb.olap.analysiscanvas.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;

import org.apache.commons.lang3.StringUtils;

/**
 * The datasets of analysis canvases and their sandbox cubes, kept in the platform store
 * (eb_analysiscanvasdataset: canvas, box, dataset, analysiscube, seq, sandboxcube).
 */
public class AnalysisCubeService {

    private static final String ENTITY = "eb_analysiscanvasdataset";
    private static final String FIELDS = "analysiscube,seq,sandboxcube";
    /**
     * One shared instance; the class holds no state of its own.
     */
    private static final AnalysisCubeService INSTANCE = new AnalysisCubeService();

    public static AnalysisCubeService getInstance() {
        return INSTANCE;
    }

    private AnalysisCubeService() {
    }

    /** The dataset as placed in the box of the canvas; null when the box does not hold it. */
    public AnalysisCanvasDataset getAnalysisDataset(Long canvasId, Long boxId, long datasetId) {
        // Matches on canvas, box and dataset together. When no row matches, toDataset gives null.
        QFilter filter = new QFilter("canvas", "=", canvasId).and("box", "=", boxId).and("dataset", "=", datasetId);
        return toDataset(QueryServiceHelper.queryOne(ENTITY, FIELDS, filter.toArray()));
    }

    /**
     * Within an analysis (the thread's analysis context), registers in the context the sandbox cube that
     * stands for the dataset's cube, so that the rule reads and writes it; an error when the analysis has
     * none for the dataset. Outside an analysis the dataset's own cube is used and nothing is checked.
     */
    public void checkCubeSandbox(Long datasetId) {
        AnalysisContext context = OlapContext.getAnalysisContext();
        // The store is skipped when the context already holds a sandbox cube for the dataset, so
        // each dataset is looked up once per analysis context.
        if (context == null || context.getAnalysisCubeMap().containsKey(datasetId)) {
            return;
        }
        // Looked up by the context's analysis cube, not by canvas or box.
        QFilter filter = new QFilter("analysiscube", "=", context.getAnalysisCubeId()).and("dataset", "=", datasetId);
        AnalysisCanvasDataset dataset = toDataset(QueryServiceHelper.queryOne(ENTITY, FIELDS, filter.toArray()));
        // A blank sandbox cube fails the same way as a missing row, so only non-blank names go
        // into the context map.
        if (dataset == null || StringUtils.isBlank(dataset.getSandboxCube())) {
            throw new KDBizException(ResManager.loadResFormat("分析模型“%1”中没有数据集“%2”的沙箱Cube。",
                    "AnalysisCubeService_0", "epm-eb-olap", context.getAnalysisCubeId(), datasetId));
        }
        // Later calls for the same dataset return at the check above.
        context.getAnalysisCubeMap().put(datasetId, dataset.getSandboxCube());
    }

    private static AnalysisCanvasDataset toDataset(DynamicObject row) {
        return row == null ? null : new AnalysisCanvasDataset(row.getLong("analysiscube"), row.getInt("seq"), row.getString("sandboxcube"));
    }
}
