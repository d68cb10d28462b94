/*
 * Builds a demo model row by row through save, which stores alternating field names and values and
 * returns the new row's id. Those ids link each later row to earlier ones. All rows are stored
 * before the model cache is first fetched. The rule and its template binding are stored before the
 * cells are saved and the report is queried.
 */
package example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * Puts a small model into the platform store, as a user's data would be there, and prints what the
 * model cache reads of it. Then stores a rule "Cost = Revenue * 0.6" and a report template that binds it,
 * saves Revenue cells and prints what the report query of the template gives: the saved cells and the
 * rule's Cost.
 */
public class ModelExample {

    /**
     * The same template id binds the rule in eb_leafbizruletemplatedis and is passed to the report
     * query.
     */
    private static final long TEMPLATE_ID = 1001L;

    public static void main(String[] args) {
        long modelId = save("eb_model", "number", "DEMO", "name", "Demo model");
        long bizModelId = save("eb_businessmodel", "number", "BM", "name", "Budget", "model", modelId);
        long datasetId = save("eb_dataset", "number", "DS", "name", "Budget data", "model", modelId, "businessmodel", bizModelId);

        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, so the adds
        // below would throw UnsupportedOperationException; the first three entries follow the
        // number, short number, root layout of the other dimensions.
        List<String> periods = new ArrayList<>(Arrays.asList("BudgetPeriod", "BP", "BudgetPeriod"));
        periods.add("FY2024<BudgetPeriod");
        // Each quarter q gets months q*3-2 to q*3, so q = 2 gives FY2024.M04 to FY2024.M06, with
        // two-digit months; with FY2025 the period dimension has 19 members.
        for (int q = 1; q <= 4; q++) {
            periods.add("FY2024.Q" + q + "<FY2024");
            for (int m = q * 3 - 2; m <= q * 3; m++) {
                periods.add(String.format("FY2024.M%02d<FY2024.Q%d", m, q));
            }
        }
        periods.add("FY2025<BudgetPeriod");
        // a dimension: number, short number, then its members as "number<parent", the root first
        String[][] dims = {
                {"Entity", "E", "Entity", "HQ<Entity", "Sales<HQ", "Plant<HQ"},
                {"Account", "A", "Account", "Profit<Account", "Revenue<Profit", "Cost<Profit"},
                periods.toArray(new String[0]),
                {"Version", "V", "Version", "Budget<Version"},
                {"DataType", "D", "DataType", "Plan<DataType"},
                {"AuditTrail", "T", "AuditTrail", "Input<AuditTrail"},
                {"ChangeType", "C", "ChangeType", "Current<ChangeType"},
                {"Currency", "U", "Currency", "CNY<Currency"},
                {"Metric", "M", "Metric", "Amount<Metric"}};
        Map<String, Long> dimIds = new HashMap<>();
        for (int d = 0; d < dims.length; d++) {
            String dim = dims[d][0];
            // dseq is the dimension's index in dims, Entity 0 to Metric 8, and the same index
            // orders it in the dataset on the next line.
            long dimId = save("eb_dimension", "model", modelId, "number", dim, "name", dim, "shortnumber", dims[d][1], "dseq", d);
            dimIds.put(dim, dimId);
            save("eb_datasetdim", "dataset", datasetId, "dimension", dimId, "dseq", d);
            // Member number to stored id for this dimension only; a parent must come before its
            // children in the row, since its id is looked up here when a child is saved.
            Map<String, Long> ids = new HashMap<>();
            for (int i = 2; i < dims[d].length; i++) {
                String[] member = dims[d][i].split("<");
                // A root entry has no "<" part and gets parent 0; dseq is the entry's index (the
                // root is 2) and orders siblings in the cache tree; only Account members carry the
                // dataset and only Metric members a datatype.
                ids.put(member[0], save("eb_member", "model", modelId, "dimension", dimId, "number", member[0], "name", member[0],
                        "parent", member.length > 1 ? ids.get(member[1]) : 0L, "dseq", i,
                        "dataset", "Account".equals(dim) ? datasetId : 0L, "datatype", "Metric".equals(dim) ? "1" : null));
            }
        }

        // With no cache yet for this model, getOrCreate loads it from the store here, after every
        // row is saved.
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Dataset dataset = cache.getDataSet(datasetId);
        System.out.println("Model " + cache.getModelobj().getNumber() + ", dataset " + dataset.getNumber()
                + " (cube " + dataset.getCubeNumber() + "), business model " + cache.getBusModelByDataSet(datasetId));
        for (Dimension dimension : cache.getDimensionList(datasetId)) {
            // Prints each own tree, for example Entity(HQ(Sales Plant)), siblings in dseq order.
            System.out.println("  " + dimension.getNumber() + " [" + dimension.getShortNumber() + "]: " + tree(dimension.getRoot(null)));
        }

        // a rule on Account (its main dimension) over HQ's entities in FY2024: member items keyed L and R
        long ruleId = save("eb_bizruleset", "model", modelId, "number", "COST", "name", "Cost from revenue", "bizctrlrange", bizModelId,
                "maindimension", dimIds.get("Account"), "status", true, "ifhasnotparam", false, "formulastring", "MBR:[L] = MBR:[R] * 0.6",
                "usescope", "[{\"dimensionNumber\":\"Entity\",\"memberList\":[{\"number\":\"HQ\",\"range\":\"3\"}]},"
                        + "{\"dimensionNumber\":\"BudgetPeriod\",\"memberList\":[{\"number\":\"FY2024\",\"range\":\"3\"}]}]");
        // The left item L fixes Account to Cost, the member the formula assigns.
        save("eb_bizrulesetacc", "ruleid", ruleId, "isleft", true, "memberkey", "L",
                "dimenstionjsonfix", "[{\"dimNumber\":\"Account\",\"number\":\"Cost\"}]");
        // The right item R fixes Account to Revenue, the member the formula reads.
        save("eb_bizrulesetacc", "ruleid", ruleId, "isleft", false, "memberkey", "R", "aggtype", 0, "periodshift", false,
                "dimenstionjsonfix", "[{\"dimNumber\":\"Account\",\"number\":\"Revenue\"}]");
        save("eb_leafbizruletemplatedis", "template", TEMPLATE_ID, "bizrule", ruleId);
        save("eb_updaterecord", "number", "oldrule_" + modelId); // a new model: no rules of the old kind to upgrade

        List<BGCell> cells = new ArrayList<>();
        // Two Revenue cells in FY2024.M01; by the formula, Cost is 1000 * 0.6 = 600 for Sales and
        // 250 * 0.6 = 150 for Plant.
        cells.add(new BGCell(members("Sales", "Revenue", "FY2024.M01"), 1000));
        cells.add(new BGCell(members("Plant", "Revenue", "FY2024.M01"), 250));
        OlapCommService.getInstance().save(new SaveRequest(modelId, datasetId, cells));

        Map<String, Set<String>> scope = new LinkedHashMap<>();
        // Splits each comma list into an ordered set, so the scope is Sales and Plant by Revenue
        // and Cost in FY2024.M01, with one member of each other dimension.
        members("Sales,Plant", "Revenue,Cost", "FY2024.M01").forEach((dim, m) -> scope.put(dim, new LinkedHashSet<>(Arrays.asList(m.split(",")))));
        List<BGCell> result = OlapReportService.getInstance().reportQuery(TEMPLATE_ID,
                new ArrayList<>(Collections.singletonList(new QueryRequest(modelId, datasetId, scope))), true);
        System.out.println("Report " + TEMPLATE_ID + " with rule COST \"Cost = Revenue * 0.6\":");
        for (BGCell cell : result) {
            // The member map is keyed by dimension number.
            Map<String, String> m = cell.getMemberMap();
            System.out.printf("  %-6s %-8s %s = %s%n", m.get("Entity"), m.get("Account"), m.get("BudgetPeriod"), cell.getValue());
        }
    }

    /** A cell's members: the entity, account and period given, the only member of every other dimension. */
    private static Map<String, String> members(String entity, String account, String period) {
        // Insertion order keeps Entity, Account and BudgetPeriod first, then the others in the
        // order of dims.
        Map<String, String> members = new LinkedHashMap<>();
        members.put("Entity", entity);
        members.put("Account", account);
        members.put("BudgetPeriod", period);
        // Each pair is a dimension and the only non-root member main stores for it.
        String[][] others = {{"Version", "Budget"}, {"DataType", "Plan"}, {"AuditTrail", "Input"}, {"ChangeType", "Current"},
                {"Currency", "CNY"}, {"Metric", "Amount"}};
        for (String[] other : others) {
            members.put(other[0], other[1]);
        }
        return members;
    }

    /** A member and its descendants as "number(child child(...))". */
    private static String tree(Member member) {
        List<String> children = new ArrayList<>();
        for (Member child : member.getChildren()) {
            children.add(tree(child));
        }
        // A leaf gives its bare number; an inner member wraps its children's strings, for example
        // Profit(Revenue Cost).
        return children.isEmpty() ? member.getNumber() : member.getNumber() + "(" + String.join(" ", children) + ")";
    }

    /**
     * Names and values alternate, so an odd count throws at fieldsAndValues[i + 1] and a
     * non-String name fails the cast.
     */
    private static long save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getLong("id");
    }
}
