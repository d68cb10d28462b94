package kd.epm.eb.common.var;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Values of report variables. A variable stands for members of a dimension; its value is set per
 * kind of process (ProcessTypeEnum index) and kept in the store, one row per member: entity
 * eb_reportvarvalue with fields model, processtype, number (the variable), dimension, member.
 */
public class ReportVarUtil {

    /** Dimension number to variable number to the members that the variable stands for. */
    public static Map<String, Map<String, Set<String>>> getVarValuesByRule(String processType, Long modelId) {
        // An empty map, never null, when the model has no values for the process type.
        Map<String, Map<String, Set<String>>> values = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("eb_reportvarvalue", "number,dimension.number as dimnumber,member",
                new QFilter("model", "=", modelId).and("processtype", "=", processType).toArray())) {
            // Keyed by dimension first, then by variable. The LinkedHashSet keeps members in row
            // order and drops a member that appears twice.
            values.computeIfAbsent(row.getString("dimnumber"), k -> new HashMap<>(8))
                    .computeIfAbsent(row.getString("number"), k -> new LinkedHashSet<>())
                    .add(row.getString("member"));
        }
        return values;
    }
}
