/*
 * Stores a new fixture model through TestModel for each test instance and reads it back through
 * the model cache. The tests check member lookup by view and number, long numbers, levels and leaf
 * flags built from parents, the dataset's dimension order and views, and the budget period year
 * maps.
 */
package kd.epm.eb.common.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;

class ModelCacheContextTest {

    private final TestModel model = TestModel.create();
    /**
     * This must come after the model field, since field initializers run in order and the cache
     * needs the stored model's id.
     */
    private final IModelCacheHelper cache = ModelCacheContext.getOrCreate(model.modelId);

    @Test
    void memberFoundByNumberInViewAndByAnyView() {
        Member inView = cache.getMember("Entity", model.entityViewId, "E0102");
        assertEquals("Entity!VGroup!E0102", inView.getLongNumber());
        // View id 0 reads the dimension's own tree, where E0102 sits under E01 rather than VGroup.
        assertEquals("Entity!E01!E0102", cache.getMember("Entity", 0L, "E0102").getLongNumber());
        // the view-only member is in no other tree, but any view finds it
        assertNull(cache.getMember("Entity", null, "VGroup"));
        assertEquals("Entity!VGroup", cache.getMemberByAnyView("Entity", "VGroup").getLongNumber());
        // through the business model's view first, else the own tree
        assertEquals("Entity!VGroup!E0102", cache.getMemberByAnyView(model.businessModelId, "Entity", "E0102").getLongNumber());
        // Account has no view in the dataset, so the lookup falls back to its own tree.
        assertEquals("Account!Profit!Cost", cache.getMemberByAnyView(model.businessModelId, "Account", "Cost").getLongNumber());
    }

    @Test
    void longNumbersAndLeafFlagsBuiltFromParents() {
        Member month = cache.getMember("BudgetPeriod", null, "FY2024.M05");
        assertEquals("BudgetPeriod!FY2024!FY2024.Q2!FY2024.M05", month.getLongNumber());
        // The root counts as level 1: BudgetPeriod(1) > FY2024(2) > FY2024.Q2(3) > FY2024.M05(4).
        assertEquals(4, month.getLevel());
        assertTrue(month.isLeaf());
        Member quarter = month.getParent();
        assertFalse(quarter.isLeaf());
        assertEquals(Arrays.asList("FY2024.M04", "FY2024.M05", "FY2024.M06"),
                quarter.getChildren().stream().map(BaseCache::getNumber).collect(Collectors.toList()));
        // VGroup is no leaf because E0102 hangs under it in the view.
        assertFalse(cache.getMember("Entity", model.entityViewId, "VGroup").isLeaf());
    }

    @Test
    void dimensionsOfDataset() {
        // The order follows the dataset's dseq order, not the order of dimension creation, where
        // Metric came fourth.
        assertArrayEquals(new String[]{"Entity", "Account", "BudgetPeriod", "Version", "DataType", "AuditTrail", "ChangeType",
                "Currency", "InternalCompany", "Metric"}, cache.getDimensionNums(model.datasetId));
        assertEquals(Collections.singletonMap("Entity", model.entityViewId), cache.getViewsByDataSet(model.datasetId));
    }

    @Test
    void budgetPeriodMemberToYearMap() {
        assertEquals("FY2024", cache.getBpMemberYearMap().get("FY2024.M12"));
        assertEquals("FY2025", cache.getBpMemberYearMap().get("FY2025"));
        assertNull(cache.getBpMemberYearMap().get("BudgetPeriod"));
        // 17 is FY2024 itself plus 4 quarters plus 12 months.
        assertEquals(17, cache.getBpMemberSetMap().get("FY2024").size());
    }
}
