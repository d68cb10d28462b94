/*
 * Saves a batch of cells and reports which of them actually changed. First the optional
 * write-permission filter runs on the request. Then the stored values over the batch's scope are
 * read, without read-permission filtering, and the batch is saved. The old and new cells are then
 * compared per dataset dimension, with zero handling taken from the request options.
 */
package kd.epm.eb.olap.service.biztemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * Saves cube cells: drops the cells the current user may not write (unless the write option says not to
 * check), saves the rest and returns the cells whose value the save changed.
 */
public class SaveBizTemplate {

    /**
     * Used unless the caller replaces it; whether permissions are checked comes from this option.
     */
    private OlapWriteOption olapWriteOption = new OlapWriteOption();

    public static SaveBizTemplate newInstance() {
        return new SaveBizTemplate();
    }

    private SaveBizTemplate() {
    }

    public void setOlapWriteOption(OlapWriteOption olapWriteOption) {
        this.olapWriteOption = olapWriteOption;
    }

    public List<BGCell> doService(SaveRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        // The filter runs before the cells are taken from the request, so the cells left in the
        // request are the ones saved.
        if (olapWriteOption.isValidPerm()) {
            AlgoCalcUtils.filterPermWrite(request, modelCache);
        }
        List<BGCell> cells = request.getDatas();
        if (cells == null || cells.isEmpty()) {
            return new ArrayList<>(0);
        }
        // The scope is the per-dimension union of members, a cross product: cells (E1, A1) and
        // (E2, A2) read up to four stored cells.
        Map<String, Set<String>> scope = new HashMap<>();
        cells.forEach(cell -> cell.getMemberMap().forEach((dim, member) -> scope.computeIfAbsent(dim, d -> new HashSet<>()).add(member)));
        OlapReadOption readOption = new OlapReadOption();
        // Read permission is off, so old values the user cannot read still take part in the
        // comparison.
        readOption.setFilterPermRead(false);
        List<BGCell> oldCells = OlapManager.getInstance().queryList(
                new QueryRequest(request.getModelId(), request.getDatasetId(), request.getViewMap(), scope, null), readOption);
        OlapManager.getInstance().saveList(request, olapWriteOption);
        boolean saveZero = request.getOptions() != null && request.getOptions().isSaveZero();
        return AlgoCalcUtils.getOnlyNewChangeCell(oldCells, cells, modelCache.getDimensionList(request.getDatasetId()), saveZero);
    }
}
