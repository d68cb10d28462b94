package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Users' rights on dimension members, kept in the platform store (entity eb_dimmembperm): each row gives
 * a user, in one of his permission groups, the read or write right on one member of a dimension, for a
 * model (and one business model of it, or all). A dimension with any row is under permission control:
 * there a user reads and writes only the members his rows grant.
 */
public class DimMembPermHelper {

    public static final String ENTITY = "eb_dimmembperm";

    /** The permission groups (of any user) with rights on the dimensions of the dataset. */
    public static List<PermDimGroup> getPermDimGroupWithData(Long modelId, Long datasetId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<String> datasetDims = datasetDims(modelCache, datasetId);
        // Permission group to dimension numbers, with the groups in the order they are first seen.
        Map<String, Set<String>> groups = new LinkedHashMap<>();
        // Rows of every user count here, not only those of the current user.
        for (DynamicObject row : rows(modelId, modelCache.getBusModelByDataSet(datasetId))) {
            if (datasetDims.contains(row.getString("dimension"))) {
                groups.computeIfAbsent(group(row), g -> new HashSet<>()).add(row.getString("dimension"));
            }
        }
        // One PermDimGroup for each group that has a row on a dimension of the dataset.
        return groups.values().stream().map(PermDimGroup::new).collect(Collectors.toList());
    }

    public static DimMemberPermChecker getReadPermChecker(Long modelId, Long datasetId) {
        return getPermChecker(modelId, datasetId, DimMembPermType.READ);
    }

    public static DimMemberPermChecker getWritePermChecker(Long modelId, Long datasetId) {
        return getPermChecker(modelId, datasetId, DimMembPermType.WRITE);
    }

    /**
     * The numbers of the dimension's members the current user has the right on (with their ancestors in
     * the view when withParents); null when the dimension is not under permission control.
     */
    public static Set<String> getPermMembNumbers(String dimNumber, Long modelId, Long bizModelId, Long viewId,
                                                 DimMembPermType permType, boolean withParents) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Any row on the dimension, of any user, puts it under control. So a user with no row on
        // it gets an empty set, not null.
        boolean controlled = false;
        Set<String> numbers = new HashSet<>();
        for (DynamicObject row : rows(modelId, bizModelId)) {
            if (!dimNumber.equals(row.getString("dimension"))) {
                continue;
            }
            controlled = true;
            // Only the current user's rows whose permtype grants the asked type.
            if (row.getLong("user") == UserUtils.getUserId() && permType.grantedBy(row.getString("permtype"))) {
                String number = row.getString("member");
                numbers.add(number);
                // Without withParents, or for a member the view lacks, only the number itself is
                // added.
                Member member = withParents ? modelCache.getMember(dimNumber, viewId, number) : null;
                if (member != null) {
                    modelCache.getParents(viewId, member, false).forEach(parent -> numbers.add(parent.getNumber()));
                }
            }
        }
        // Null means no control on the dimension; an empty set means control with no right.
        return controlled ? numbers : null;
    }

    private static DimMemberPermChecker getPermChecker(Long modelId, Long datasetId, DimMembPermType permType) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<String> datasetDims = datasetDims(modelCache, datasetId);
        Set<String> controlledDims = new HashSet<>();
        // Group to dimension to members, each held both by number and, when found, by id.
        Map<String, Map<String, Set<Object>>> groups = new HashMap<>();
        for (DynamicObject row : rows(modelId, modelCache.getBusModelByDataSet(datasetId))) {
            String dim = row.getString("dimension");
            if (!datasetDims.contains(dim)) {
                continue;
            }
            // A row of any user puts the dimension under control.
            controlledDims.add(dim);
            if (row.getLong("user") == UserUtils.getUserId() && permType.grantedBy(row.getString("permtype"))) {
                Set<Object> members = groups.computeIfAbsent(group(row), g -> new HashMap<>()).computeIfAbsent(dim, d -> new HashSet<>());
                members.add(row.getString("member"));
                // A null view means the own tree; a member not found there keeps only its number.
                Member member = modelCache.getMember(dim, null, row.getString("member"));
                if (member != null) {
                    members.add(member.getId());
                }
            }
        }
        return new DimMemberPermChecker(controlledDims, groups.values());
    }

    /** The rows of the model that apply to the business model. */
    private static List<DynamicObject> rows(Long modelId, Long bizModelId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "user,permgroup,dimension,member,permtype,businessmodel",
                new QFilter("model", "=", modelId).toArray())) {
            long rowBizModel = row.getLong("businessmodel");
            // Business model 0 on a row applies to all business models, and a null bizModelId
            // takes every row. The null check comes first, so the == comparison never unboxes
            // null.
            if (rowBizModel == 0L || bizModelId == null || rowBizModel == bizModelId) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static String group(DynamicObject row) {
        String group = row.getString("permgroup");
        // Rows with no group share the group "".
        return group == null ? "" : group;
    }

    private static Set<String> datasetDims(IModelCacheHelper modelCache, Long datasetId) {
        return modelCache.getDimensionList(datasetId).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
    }
}
