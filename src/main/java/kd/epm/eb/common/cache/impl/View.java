package kd.epm.eb.common.cache.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * A view of a dimension: another hierarchy over the dimension's members, which may also hold members
 * of its own. Its tree is kept by the dimension.
 */
public class View extends BaseCache {

    /** The dimensions that are never seen through a view. */
    public static final Set<String> NoViewDimNums = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.Metric.getNumber())));

    /**
     * Views whose dimension is not loaded into the model cache are skipped when the cache is read.
     */
    private final Long dimensionId;

    public View(Long id, String number, String name, Long dimensionId) {
        super(id, number, name);
        this.dimensionId = dimensionId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }
}
