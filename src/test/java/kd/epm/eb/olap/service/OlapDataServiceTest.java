/*
 * Exercises the OLAP data service end to end on a fresh test model per test: cells are saved
 * through OlapCommService.save and read back with queryList, queryLeafList, queryFloatMembers and
 * queryObject. Each cell spans the same ten dimensions, with Entity, Account and BudgetPeriod
 * varied and the others fixed, and query() builds its scope from the same cell() map so requests
 * and saved cells agree. values() reduces results to sorted key-to-text maps, while rows() keeps
 * the returned order, so float-member assertions also check order. Permission tests switch the
 * request context's current user, which is set back to 1 after each test.
 */
package kd.epm.eb.olap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.TestModel;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

class OlapDataServiceTest {

    private final TestModel model = TestModel.create();
    private final OlapCommService service = OlapCommService.getInstance();

    @AfterEach
    void backToDefaultUser() {
        // The current user lives in the request context beyond this test instance, so a test that
        // switches to user 7 or 8 must not leave it set for the next test.
        RequestContext.get().setCurrUserId(1L);
    }

    @Test
    void savedCellsAreQueriedBack() {
        List<BGCell> changed = save(cell("E0101", "Revenue", "FY2024.M01", 100), cell("E0102", "Revenue", "FY2024.M01", 200),
                cell("E0101", "Cost", "FY2024.M01", 40));
        // Three distinct cells count as three changes.
        assertEquals(3, changed.size());
        // The query covers only Revenue, so the Cost cell saved above is not read.
        assertEquals(map("E0101/Revenue/FY2024.M01", "100", "E0102/Revenue/FY2024.M01", "200"),
                values(service.queryList(query("E0101,E0102", "Revenue", "FY2024.M01"))));
    }

    @Test
    void laterSaveOverwritesAndNullClears() {
        save(cell("E0101", "Revenue", "FY2024.M01", 100));
        // Overwriting 100 with 150 counts as one changed cell; saving 150 again counts as none.
        assertEquals(1, save(cell("E0101", "Revenue", "FY2024.M01", 150)).size());
        assertTrue(save(cell("E0101", "Revenue", "FY2024.M01", 150)).isEmpty(), "an unchanged value is no change");
        assertEquals(map("E0101/Revenue/FY2024.M01", "150"), values(service.queryList(query("E0101", "Revenue", "FY2024.M01"))));
        // Saving null is a change that clears the cell, and a cleared cell is not returned by a
        // query at all, rather than coming back with a null value.
        assertEquals(1, save(cell("E0101", "Revenue", "FY2024.M01", null)).size());
        assertTrue(service.queryList(query("E0101", "Revenue", "FY2024.M01")).isEmpty());
    }

    @Test
    void leafQueryReadsTheLeavesUnderTheMembers() {
        save(cell("E0101", "Revenue", "FY2024.M01", 1), cell("E0102", "Cost", "FY2024.M03", 2), cell("E0101", "Revenue", "FY2024.M04", 3));
        // E01, Profit and FY2024.Q1 are parents: the leaves read under them include E0101 and
        // E0102, Revenue and Cost, and M01 to M03, but not M04, so the value 3 is left out.
        assertEquals(map("E0101/Revenue/FY2024.M01", "1", "E0102/Cost/FY2024.M03", "2"),
                values(service.queryLeafList(query("E01", "Profit", "FY2024.Q1"))));
    }

    @Test
    void floatMembersAreTheDistinctRowsOfTheFloatDimensions() {
        save(cell("E0101", "Revenue", "FY2024.M01", 1), cell("E0101", "Revenue", "FY2024.M02", 2), cell("E0101", "Cost", "FY2024.M01", 3),
                cell("E0102", "Revenue", "FY2024.M02", 4));
        QueryRequest request = query("E0101,E0102", "Revenue,Cost", "FY2024.M01,FY2024.M02");
        request.setSelectDims(Arrays.asList("Entity", "Account"));
        // Rows are distinct Entity/Account pairs in first-seen order: E0101/Revenue appears once
        // although it was saved for both M01 and M02.
        assertEquals(Arrays.asList("E0101/Revenue", "E0101/Cost", "E0102/Revenue"), rows(service.queryFloatMembers(request, new OlapReadOption())));
        // only the cells under the columns' member combinations count
        request.setColMemberRelDims(Collections.singletonList("BudgetPeriod"));
        // With M02 as the only column combination, E0101/Cost, saved only at M01, drops out.
        request.setColMemberRelList(Collections.singletonList(new String[]{"FY2024.M02"}));
        assertEquals(Arrays.asList("E0101/Revenue", "E0102/Revenue"), rows(service.queryFloatMembers(request, new OlapReadOption())));
    }

    @Test
    void objectRowsHoldTheValueThenTheSelectedMembers() {
        save(cell("E0101", "Revenue", "FY2024.M01", 100));
        QueryRequest request = query("E0101", "Revenue", "FY2024.M01");
        request.setSelectDims(Arrays.asList("Account", "Entity"));
        List<Object[]> rows = service.queryObject(request, new OlapReadOption());
        assertEquals(1, rows.size());
        // Each row is the cell value followed by the members of selectDims in the order given,
        // Account before Entity, not in the request's dimension order.
        assertEquals(Arrays.asList(100, "Revenue", "E0101"), Arrays.asList(rows.get(0)));
    }

    @Test
    void aDimensionMissingFromTheRequestIsRejected() {
        QueryRequest request = query("E0101", "Revenue", "FY2024.M01");
        // Metric, one of the ten dimensions, no longer has an entry in the scope.
        request.getMemberInfo().remove("Metric");
        KDBizException e = assertThrows(KDBizException.class, () -> service.queryList(request));
        assertTrue(e.getMessage().contains("Metric"), e.getMessage());
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(model.modelId);
        // checkDimensionNoError gives true while Metric is absent, and also when its set is empty,
        // and false once it holds Amount, so true here goes with a dimension lacking members.
        assertTrue(OlapManager.getInstance().checkDimensionNoError(cache.getDimensionList(model.datasetId), request.getMemberInfo()));
        request.getMemberInfo().put("Metric", new LinkedHashSet<>());
        assertTrue(OlapManager.getInstance().checkDimensionNoError(cache.getDimensionList(model.datasetId), request.getMemberInfo()));
        request.getMemberInfo().put("Metric", Collections.singleton("Amount"));
        assertFalse(OlapManager.getInstance().checkDimensionNoError(cache.getDimensionList(model.datasetId), request.getMemberInfo()));
    }

    @Test
    void membersTheUserMayNotReadOrWriteAreLeftOut() {
        OlapWriteOption noCheck = new OlapWriteOption();
        // Permission checks are off for this save so both cells are stored before any permission
        // row exists.
        noCheck.setValidPerm(false);
        service.save(new SaveRequest(model.modelId, model.datasetId,
                new ArrayList<>(Arrays.asList(cell("E0101", "Revenue", "FY2024.M01", 100), cell("E0102", "Revenue", "FY2024.M01", 200)))), noCheck);
        // user 7 may write E0101; user 8 may read E0102: Entity is under permission control
        TestModel.save(DimMembPermHelper.ENTITY, "model", model.modelId, "user", 7L, "permgroup", "G1", "dimension", "Entity",
                "member", "E0101", "permtype", DimMembPermType.WRITE.getValue());
        TestModel.save(DimMembPermHelper.ENTITY, "model", model.modelId, "user", 8L, "permgroup", "G2", "dimension", "Entity",
                "member", "E0102", "permtype", DimMembPermType.READ.getValue());

        RequestContext.get().setCurrUserId(7L);
        // User 7's write right on E0101 also allows reading it; E0102 is filtered out.
        assertEquals(map("E0101/Revenue/FY2024.M01", "100"), values(service.queryList(query("E0101,E0102", "Revenue", "FY2024.M01"))));
        // Of the two cells only E0101 is written; the E0102 cell is dropped without an error.
        assertEquals(1, save(cell("E0101", "Revenue", "FY2024.M01", 110), cell("E0102", "Revenue", "FY2024.M01", 999)).size());

        RequestContext.get().setCurrUserId(8L);
        // User 8 reads only E0102, the member of its read right.
        assertEquals(map("E0102/Revenue/FY2024.M01", "200"), values(service.queryList(query("E0101,E0102", "Revenue", "FY2024.M01"))));
        assertTrue(save(cell("E0102", "Revenue", "FY2024.M01", 999)).isEmpty(), "read right only");
        // a float row whose member is not found is not checked on that dimension
        assertEquals(Collections.singletonList("XOther"), rows(AlgoCalcUtils.filterPermRead(Collections.singletonList("Entity"),
                Arrays.asList(new String[]{"E0101"}, new String[]{"XOther"}), null, null, Collections.emptyMap(), Collections.singletonList("Entity"),
                model.datasetId, null, ModelCacheContext.getOrCreate(model.modelId))));

        // User 1 has no permission row on the now controlled Entity dimension, so nothing is
        // readable.
        RequestContext.get().setCurrUserId(1L);
        assertTrue(service.queryList(query("E0101,E0102", "Revenue", "FY2024.M01")).isEmpty(), "no right at all");
    }

    private List<BGCell> save(BGCell... cells) {
        // Saves with the default write option, under which the current user's rights apply, as the
        // permission test shows.
        return service.save(new SaveRequest(model.modelId, model.datasetId, new ArrayList<>(Arrays.asList(cells))));
    }

    /**
     * The scope reuses cell() so it names the same ten dimensions; each comma list becomes an
     * ordered set, and each fixed dimension gets its one member.
     */
    private QueryRequest query(String entities, String accounts, String periods) {
        Map<String, Set<String>> scope = new LinkedHashMap<>();
        cell(entities, accounts, periods, null).getMemberMap()
                .forEach((dim, members) -> scope.put(dim, new LinkedHashSet<>(Arrays.asList(members.split(",")))));
        return new QueryRequest(model.modelId, model.datasetId, scope);
    }

    private static BGCell cell(String entity, String account, String period, Object value) {
        Map<String, String> members = new LinkedHashMap<>();
        members.put("Entity", entity);
        members.put("Account", account);
        members.put("BudgetPeriod", period);
        members.put("Version", "Budget");
        members.put("DataType", "Plan");
        members.put("AuditTrail", "EntityInput");
        members.put("ChangeType", "CurrentPeriod");
        members.put("Currency", "CNY");
        members.put("InternalCompany", "ICNone");
        members.put("Metric", "Amount");
        return new BGCell(members, value);
    }

    /** Entity/Account/BudgetPeriod -> value as text. */
    private static Map<String, String> values(List<BGCell> cells) {
        // A TreeMap makes the comparison independent of the order cells come back in;
        // String.valueOf turns a null value into "null" rather than failing.
        Map<String, String> values = new TreeMap<>();
        for (BGCell cell : cells) {
            Map<String, String> m = cell.getMemberMap();
            values.put(m.get("Entity") + "/" + m.get("Account") + "/" + m.get("BudgetPeriod"), String.valueOf(cell.getValue()));
        }
        return values;
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new TreeMap<>();
        // Reads the arguments as key, value pairs, so their count must be even.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static List<String> rows(List<String[]> rows) {
        // Joins each row's members with "/", keeping row order.
        return rows.stream().map(row -> String.join("/", row)).collect(Collectors.toList());
    }
}
