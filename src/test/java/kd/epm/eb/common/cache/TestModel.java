package kd.epm.eb.common.cache;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test fixture: stores a small model through the platform API, as a user's data would be there
 * (entities and fields: as ModelCacheHelper reads them). Each call makes a new model.
 * <pre>
 * Entity        Entity > E01 > E0101, E0102            view EV1: Entity > E01 > E0101; Entity > VGroup (view only) > E0102
 * Account       Account > Profit > Revenue, Cost(-)     all in the dataset
 * BudgetPeriod  BudgetPeriod > FY2024, FY2025 > FYyyyy.Q1..Q4 > FYyyyy.M01..M12 (three a quarter)
 * Metric        Metric > Amount (currency), Qty (number), Remark (text, x), DueDate (date, x)
 * Version > Budget, Actual; DataType > Plan; AuditTrail > EntityInput; ChangeType > CurrentPeriod;
 * Currency > CNY; InternalCompany > ICNone (its none member)
 * </pre>
 * The dataset DS1 (business model BM1) has all ten dimensions, Entity seen through EV1.
 */
public final class TestModel {

    public final long modelId;
    public final long businessModelId;
    public final long datasetId;
    public final long entityViewId;
    /** Dimension number to dimension id. */
    public final Map<String, Long> dimensionIds = new HashMap<>();
    /** "Dimension.number" to member id. */
    public final Map<String, Long> memberIds = new HashMap<>();

    private TestModel() {
        // The nanoTime suffix gives each created model its own number, so repeated creates do not
        // share one.
        modelId = save("eb_model", "number", "M" + System.nanoTime(), "name", "Test model", "modeltype", "BG", "dimversion", 0L);
        businessModelId = save("eb_businessmodel", "number", "BM1", "name", "Business model 1", "model", modelId);
        datasetId = save("eb_dataset", "number", "DS1", "name", "Dataset 1", "model", modelId, "businessmodel", businessModelId);

        // Only Entity and Account name their member entity. The others pass null and are stored in
        // eb_member, as memberModel gives.
        dimension("Entity", "E", "epm_entitymembertree", null);
        member("Entity", "Entity", null, 0);
        member("Entity", "E01", "Entity", 1);
        member("Entity", "E0101", "E01", 1);
        member("Entity", "E0102", "E01", 2);

        dimension("Account", "A", "epm_accountmembertree", null);
        member("Account", "Account", null, 0, "dataset", datasetId);
        member("Account", "Profit", "Account", 1, "dataset", datasetId);
        member("Account", "Revenue", "Profit", 1, "dataset", datasetId);
        member("Account", "Cost", "Profit", 2, "dataset", datasetId, "aggoprt", "-");

        dimension("BudgetPeriod", "BP", null, null);
        member("BudgetPeriod", "BudgetPeriod", null, 0);
        // Each year stores 1 + 4 + 12 = 17 members under the root.
        for (int year = 2024; year <= 2025; year++) {
            String fy = "FY" + year;
            member("BudgetPeriod", fy, "BudgetPeriod", year, "perioddate", date(year, 1));
            for (int q = 1; q <= 4; q++) {
                // Quarter q starts at month 3q - 2, e.g. Q2 starts in April (month 4).
                member("BudgetPeriod", fy + ".Q" + q, fy, q, "perioddate", date(year, q * 3 - 2));
                for (int m = q * 3 - 2; m <= q * 3; m++) {
                    // %02d pads the month, e.g. FY2024.M05. Q2 runs m = 4..6.
                    member("BudgetPeriod", String.format("%s.M%02d", fy, m), fy + ".Q" + q, m, "perioddate", date(year, m));
                }
            }
        }

        dimension("Metric", "M", null, null);
        member("Metric", "Metric", null, 0);
        member("Metric", "Amount", "Metric", 1, "datatype", "1", "decimalnum", 2);
        member("Metric", "Qty", "Metric", 2, "datatype", "2", "decimalnum", 0);
        member("Metric", "Remark", "Metric", 3, "datatype", "3", "aggoprt", "x");
        member("Metric", "DueDate", "Metric", 4, "datatype", "4", "aggoprt", "x");

        // Each row holds the dimension number, its short number, then member numbers from index 2.
        String[][] small = {{"Version", "V", "Budget", "Actual"}, {"DataType", "D", "Plan"}, {"AuditTrail", "T", "EntityInput"},
                {"ChangeType", "C", "CurrentPeriod"}, {"Currency", "U", "CNY"}, {"InternalCompany", "I", "ICNone"}};
        for (String[] d : small) {
            // Only InternalCompany names a none member.
            dimension(d[0], d[1], null, "InternalCompany".equals(d[0]) ? "ICNone" : null);
            member(d[0], d[0], null, 0);
            for (int i = 2; i < d.length; i++) {
                // The member's dseq is its array index, so the first member gets 2.
                member(d[0], d[i], d[0], i);
            }
        }

        long eDim = dimensionIds.get("Entity");
        entityViewId = save("eb_dimensionview", "number", "EV1", "name", "Entity view 1", "model", modelId, "dimension", eDim);
        // A view member's parent is the id of another view member, not of a dimension member.
        long vRoot = save("eb_viewmember", "view", entityViewId, "memberid", memberIds.get("Entity.Entity"), "dseq", 0);
        long vE01 = save("eb_viewmember", "view", entityViewId, "memberid", memberIds.get("Entity.E01"), "parent", vRoot, "dseq", 1);
        save("eb_viewmember", "view", entityViewId, "memberid", memberIds.get("Entity.E0101"), "parent", vE01, "dseq", 1);
        // VGroup has its own number and no memberid, so it exists only in the view.
        long vGroup = save("eb_viewmember", "view", entityViewId, "number", "VGroup", "name", "View group", "parent", vRoot, "dseq", 2);
        save("eb_viewmember", "view", entityViewId, "memberid", memberIds.get("Entity.E0102"), "parent", vGroup, "dseq", 1);

        String[] order = {"Entity", "Account", "BudgetPeriod", "Version", "DataType", "AuditTrail", "ChangeType", "Currency",
                "InternalCompany", "Metric"};
        for (int i = 0; i < order.length; i++) {
            // dseq i fixes the dimension order of the dataset. Only Entity gets a view; 0L stands
            // for none.
            save("eb_datasetdim", "dataset", datasetId, "dimension", dimensionIds.get(order[i]),
                    "view", "Entity".equals(order[i]) ? entityViewId : 0L, "dseq", i);
        }
    }

    /** Stores a new small model and gives its ids. */
    public static TestModel create() {
        return new TestModel();
    }

    /** The entity that holds the members of a dimension of this model. */
    public static String memberModel(String dimNumber) {
        return "Entity".equals(dimNumber) ? "epm_entitymembertree" : "Account".equals(dimNumber) ? "epm_accountmembertree" : "eb_member";
    }

    private void dimension(String number, String shortNumber, String memberModel, String noneNumber) {
        // dseq is the count of dimensions stored so far, so dimensions number 0, 1, ... in
        // creation order.
        dimensionIds.put(number, save("eb_dimension", "model", modelId, "number", number, "name", number, "shortnumber", shortNumber,
                "dseq", dimensionIds.size(), "membermodel", memberModel, "nonenumber", noneNumber, "keeptree", false, "hasweight",
                "Account".equals(number)));
    }

    /**
     * A parent must be created before its children: a missing parent gives a null Long that the
     * long-typed ternary unboxes, throwing NullPointerException.
     */
    private void member(String dim, String number, String parent, int seq, Object... more) {
        Object[] kv = {"model", modelId, "dimension", dimensionIds.get(dim), "number", number, "name", number + " name",
                "parent", parent == null ? 0L : memberIds.get(dim + "." + parent), "dseq", seq};
        Object[] all = new Object[kv.length + more.length];
        System.arraycopy(kv, 0, all, 0, kv.length);
        // Pairs from more come after the defaults and are set later, so a repeated field takes the
        // value from more.
        System.arraycopy(more, 0, all, kv.length, more.length);
        memberIds.put(dim + "." + number, save(memberModel(dim), all));
    }

    private static Date date(int year, int month) {
        Calendar c = Calendar.getInstance();
        // clear() drops the time fields, so the date is midnight on day 1 in the default time
        // zone. Calendar months start at 0, hence month - 1.
        c.clear();
        c.set(year, month - 1, 1);
        return c.getTime();
    }

    /** Saves one row of an entity from field/value pairs and gives its id. */
    public static long save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments alternate field name and value. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        // The id is read from the object after it is saved.
        return obj.getLong("id");
    }
}
