package example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/**
 * Puts a small model into the platform store, as a user's data would be there, and prints what the
 * model cache reads of it: the dataset's dimensions and their members.
 */
public class ModelExample {

    public static void main(String[] args) {
        long modelId = save("eb_model", "number", "DEMO", "name", "Demo model");
        long bizModelId = save("eb_businessmodel", "number", "BM", "name", "Budget", "model", modelId);
        long datasetId = save("eb_dataset", "number", "DS", "name", "Budget data", "model", modelId, "businessmodel", bizModelId);

        List<String> periods = new ArrayList<>(Arrays.asList("BudgetPeriod", "BP", "BudgetPeriod"));
        periods.add("FY2024<BudgetPeriod");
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
        for (int d = 0; d < dims.length; d++) {
            String dim = dims[d][0];
            long dimId = save("eb_dimension", "model", modelId, "number", dim, "name", dim, "shortnumber", dims[d][1], "dseq", d);
            save("eb_datasetdim", "dataset", datasetId, "dimension", dimId, "dseq", d);
            Map<String, Long> ids = new HashMap<>();
            for (int i = 2; i < dims[d].length; i++) {
                String[] member = dims[d][i].split("<");
                ids.put(member[0], save("eb_member", "model", modelId, "dimension", dimId, "number", member[0], "name", member[0],
                        "parent", member.length > 1 ? ids.get(member[1]) : 0L, "dseq", i,
                        "dataset", "Account".equals(dim) ? datasetId : 0L, "datatype", "Metric".equals(dim) ? "1" : null));
            }
        }

        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Dataset dataset = cache.getDataSet(datasetId);
        System.out.println("Model " + cache.getModelobj().getNumber() + ", dataset " + dataset.getNumber()
                + " (cube " + dataset.getCubeNumber() + "), business model " + cache.getBusModelByDataSet(datasetId));
        for (Dimension dimension : cache.getDimensionList(datasetId)) {
            System.out.println(dimension.getNumber() + " [" + dimension.getShortNumber() + "]");
            for (Member member : dimension.getAllMemberSort()) {
                System.out.printf("%" + (2 * member.getLevel()) + "s%s%s  (%s)%n", "", member.getNumber(),
                        member.isLeaf() ? "" : " +", member.getLongNumber());
            }
        }
    }

    private static long save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getLong("id");
    }
}
