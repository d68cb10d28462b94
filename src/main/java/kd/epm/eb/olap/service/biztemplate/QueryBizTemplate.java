package kd.epm.eb.olap.service.biztemplate;

import java.util.List;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Reads the cells of a scope: with rules, the values the rules compute there (nothing is saved), else the
 * stored cells; the cells the current user may not read are left out unless told otherwise.
 */
public class QueryBizTemplate {

    /**
     * By default the cells the current user may not read are dropped.
     */
    private boolean filterPermRead = true;

    public static QueryBizTemplate newInstance() {
        return new QueryBizTemplate();
    }

    private QueryBizTemplate() {
    }

    public void setFilterPermRead(boolean filterPermRead) {
        this.filterPermRead = filterPermRead;
    }

    public List<BGCell> doService(AlgoCalcRequest request) {
        // With rules, the stored values are not read. The computed cells are permission-filtered
        // afterwards, since singleCalc does not filter them.
        if (CollectionUtils.isNotEmpty(request.getRules())) {
            List<BGCell> cells = OlapManager.getInstance().singleCalc(request);
            return filterPermRead ? AlgoCalcUtils.filterPermRead(cells, request.getDatasetId(), request.getViewMap(),
                    ModelCacheContext.getOrCreate(request.getModelId())) : cells;
        }
        QueryRequest query = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getViewMap(),
                request.getMemberInfo(), null);
        query.setOptions(request.getOptions());
        OlapReadOption readOption = new OlapReadOption();
        // Without rules, the filter applies inside the query, before the read limit.
        readOption.setFilterPermRead(filterPermRead);
        return OlapManager.getInstance().queryList(query, readOption);
    }
}
