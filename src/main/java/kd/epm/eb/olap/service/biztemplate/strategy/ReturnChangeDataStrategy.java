package kd.epm.eb.olap.service.biztemplate.strategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * What a calculation gives back: with returnChangeData, the cells of the range read before the
 * calculation are compared with those read after it and only the changed ones are returned (a cell
 * cleared by the calculation comes back with a null value and its old value); otherwise all the
 * cells of the range after the calculation.
 */
public class ReturnChangeDataStrategy {

    private final boolean returnChangeData;
    private QueryRequest request;
    /**
     * Empty until queryBefore reads the range, and stays empty when all cells are returned.
     */
    private List<BGCell> before = new ArrayList<>(0);

    public ReturnChangeDataStrategy(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }

    /** Keeps the range to read again after the calculation and, when only changes are returned, reads its cells now. */
    public void queryBefore(QueryRequest request) {
        // Each member set is copied, so changes the caller makes to its request later do not move
        // the range read after the calculation.
        Map<String, Set<String>> memberInfo = new HashMap<>(request.getMemberInfo().size());
        request.getMemberInfo().forEach((dim, members) -> memberInfo.put(dim, new HashSet<>(members)));
        this.request = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getViewMap(), memberInfo, null);
        if (returnChangeData) {
            before = OlapManager.getInstance().queryList(this.request);
        }
    }

    /** The cells of the range after the calculation: the changed ones only, or all of them. */
    public List<BGCell> getChangeData() {
        // Asked before queryBefore: no range is known, so nothing is returned.
        if (request == null) {
            return new ArrayList<>(0);
        }
        // The same kept request as the first read, so both reads cover one range.
        List<BGCell> after = OlapManager.getInstance().queryList(request);
        if (!returnChangeData) {
            return after;
        }
        return AlgoCalcUtils.getChangeCell(before, after,
                ModelCacheContext.getOrCreate(request.getModelId()).getDimensionList(request.getDatasetId()));
    }
}
