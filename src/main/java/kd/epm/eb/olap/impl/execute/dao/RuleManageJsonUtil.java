package kd.epm.eb.olap.impl.execute.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.lang3.StringUtils;

/** Reads the JSON a rule keeps of its settings. */
public class RuleManageJsonUtil {

    private RuleManageJsonUtil() {
    }

    /** The use scope's conditions (a JSON list of FormulaCondition); none for a blank scope. */
    public static List<FormulaCondition> getConditions2(String useScope) {
        // Null, empty or all-space input gives a new empty list instead of null.
        if (StringUtils.isBlank(useScope)) {
            return new ArrayList<>(0);
        }
        return JSON.parseArray(useScope, FormulaCondition.class);
    }

    /**
     * The dimensions of the dataset, other than the main one, whose non-leaf members hold data for the rule (its
     * "notleafstoredim": a JSON list or a comma list of numbers); none for a rule run on leaves only.
     */
    public static Set<String> getNotLeafStoreDimSet(IModelCacheHelper modelCache, RuleDto ruleDto, LeafFeature leafFeature,
                                                    String mainDimensionNumber, Long datasetId) {
        String dims = ruleDto.getNotLeafStoreDim();
        Set<String> result = new LinkedHashSet<>();
        // A LEAF run keeps data on leaves only, so nothing is returned even when the rule names
        // dimensions.
        if (StringUtils.isBlank(dims) || leafFeature == LeafFeature.LEAF) {
            return result;
        }
        // After trimming, a leading [ means a JSON array; anything else is split on commas. For
        // example, ["A","B"] and "A, B" both give A and B once each part is trimmed below.
        List<String> numbers = dims.trim().startsWith("[") ? JSON.parseArray(dims, String.class) : Arrays.asList(dims.split(","));
        Set<String> datasetDims = modelCache.getDimensionList(datasetId).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        for (String number : numbers) {
            String dimNumber = number.trim();
            // Drops names that are not in this dataset, as well as the main dimension. The
            // setting's order is kept and repeats collapse.
            if (datasetDims.contains(dimNumber) && !dimNumber.equals(mainDimensionNumber)) {
                result.add(dimNumber);
            }
        }
        return result;
    }
}
