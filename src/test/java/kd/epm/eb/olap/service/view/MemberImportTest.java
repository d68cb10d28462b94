/*
 * Tests the import of dimension members from spreadsheet rows. voUtils.toMember turns each
 * String[] row into an IMemberVO, and validator.validNumber checks it as it is read, throwing on
 * repeats or the root. batchValid then checks the whole map against stored members, and
 * toMemberObject and toViewMemberObject build the DynamicObjects to save. rowsBecomeMembersToSave
 * also performs the caller's part: update detection, loading the stored objects and building
 * objects in level order before saving. Error texts are compared exactly, so a change to a message
 * breaks these tests.
 */
package kd.epm.eb.olap.service.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.TestModel;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.utils.MemberVoUtils;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;
import kd.epm.eb.olap.service.view.valid.MemberBaseExcelImportValidator;
import kd.epm.eb.olap.service.view.valid.MemberValidator;
import kd.epm.eb.olap.service.view.valid.ValidResult;

class MemberImportTest {

    /**
     * The fields are rebuilt for each test, so numbers registered by one test's reads do not reach
     * another test.
     */
    private final TestModel model = TestModel.create();
    private final IModelCacheHelper cache = ModelCacheContext.getOrCreate(model.modelId);
    /**
     * The context is for the Version dimension on eb_member, with no view.
     */
    private final SaveMemberContext context = new SaveMemberContext(cache, "Version", "eb_member", "t_eb_member", null);
    private final MemberVoUtils voUtils = context.getVoUtils();
    /**
     * The validator remembers the rows it has checked. A second read() in the same test therefore
     * sees the first one's numbers.
     */
    private final MemberValidator validator = MemberBaseExcelImportValidator.getValidator(cache, "Version", null);

    /** Columns: number, show number, name, parent number, aggregation. */
    private Map<String, IMemberVO> read(String[]... rows) {
        // Keyed by member number in file order. The row index i is passed to toMember.
        Map<String, IMemberVO> members = new LinkedHashMap<>();
        for (int i = 0; i < rows.length; i++) {
            IMemberVO member = voUtils.toMember(rows[i], i);
            // Throws KDBizException before the row is added, so a failing read leaves members
            // unchanged.
            validator.validNumber(member);
            members.put(member.getNumber(), member);
        }
        return members;
    }

    @Test
    void rowsBecomeMembersToSave() {
        // Budget already exists under the root. Forecast is new, and Forecast1 is a new child of
        // Forecast with an empty show number and aggregation "x".
        Map<String, IMemberVO> members = read(
                new String[]{"Budget", "BGT", "Budget plan", "Version", ""},
                new String[]{"Forecast", "FC", "Forecast", "Version", "+"},
                new String[]{"Forecast1", "", "Forecast one", "Forecast", "x"});
        assertTrue(validator.batchValid(members).isOk());

        // The caller's part: what changed on stored members, then the objects parents first.
        List<MemberExcelVO> rows = members.values().stream().map(MemberExcelVO.class::cast)
                .sorted(Comparator.comparingInt(MemberExcelVO::getLevel)).collect(Collectors.toList());
        for (MemberExcelVO vo : rows) {
            // Only members already stored are compared with their stored version. A new member has
            // nothing to compare with.
            if (!vo.isAddNew()) {
                vo.setUpdate(voUtils.checkUpdate(vo, (DimensionViewMember) validator.getDbDimMemberMap().get(vo.getNumber())));
            }
        }
        // Loads stored objects only for members that changed. toMemberObject then builds on these.
        Map<Object, DynamicObject> stored = BusinessDataServiceHelper.loadFromCache(
                rows.stream().filter(MemberExcelVO::isUpdate).map(MemberExcelVO::getId).toArray(), "eb_member");
        Map<String, DynamicObject> objects = new LinkedHashMap<>();
        rows.forEach(vo -> objects.put(vo.getNumber(), voUtils.toMemberObject(vo, stored)));
        SaveServiceHelper.save(objects.values().toArray(new DynamicObject[0]));

        long root = model.memberIds.get("Version.Version");
        DynamicObject budget = objects.get("Budget");
        // The update keeps the stored id and dseq but takes the new name and show number.
        assertEquals(model.memberIds.get("Version.Budget").longValue(), budget.getLong("id"));
        assertEquals("Budget plan", budget.getLocaleString("name").getLocaleValue());
        assertEquals("BGT", budget.getString("shownumber"));
        assertEquals(root, budget.getLong("parent"));
        assertEquals(2, budget.getInt("dseq"));

        DynamicObject forecast = objects.get("Forecast");
        // A new member gets a generated id, and its longnumber joins the numbers from the root
        // with '!'.
        assertTrue(forecast.getLong("id") > 0);
        assertEquals(root, forecast.getLong("parent"));
        assertEquals("Version!Forecast", forecast.getString("longnumber"));
        assertEquals(4, forecast.getInt("dseq")); // after Budget (2) and Actual (3)
        assertEquals(MemberSourceEnum.FILE_IMPORT.getIndex(), forecast.getString("membersource"));

        DynamicObject forecast1 = objects.get("Forecast1");
        // Forecast1's parent is the id generated for Forecast in the same batch.
        assertEquals(forecast.getLong("id"), forecast1.getLong("parent"));
        assertEquals("Version!Forecast!Forecast1", forecast1.getString("longnumber"));
        assertEquals(3, forecast1.getInt("level"));
        assertEquals("Forecast one", forecast1.getLocaleString("name").getLocaleValue());
        // An empty show number falls back to the member number.
        assertEquals("Forecast1", forecast1.getString("shownumber"));
        assertEquals("x", forecast1.getString("aggoprt"));

        // An unchanged stored member gives no object.
        MemberValidator next = MemberBaseExcelImportValidator.getValidator(cache, "Version", null);
        // This row matches the stored Actual exactly (number, show number, name, parent,
        // aggregation).
        MemberExcelVO actual = (MemberExcelVO) voUtils.toMember(new String[]{"Actual", "Actual", "Actual name", "Version", "+"}, 0);
        assertTrue(next.batchValid(Collections.singletonMap("Actual", actual)).isOk());
        assertFalse(voUtils.checkUpdate(actual, (DimensionViewMember) next.getDbDimMemberMap().get("Actual")));
        // With no change, no object is built and null comes back.
        assertNull(voUtils.toMemberObject(actual, Collections.emptyMap()));
    }

    @Test
    void rowsIntoAViewBecomeViewMembersToSave() {
        // The context is for Entity in the view, so members also get rows in epm_entitymembertree.
        SaveMemberContext inView = new SaveMemberContext(cache, "Entity", "epm_entitymembertree", "t_eb_entity", model.entityViewId);
        MemberVoUtils viewUtils = inView.getVoUtils();
        MemberValidator viewValidator = MemberBaseExcelImportValidator.getValidator(cache, "Entity", model.entityViewId);
        Map<String, IMemberVO> members = new LinkedHashMap<>();
        // E0103 is new under VGroup, and E0104 is new under E0103 from the same file. E0101 is
        // stored and unchanged under E01.
        for (String[] row : new String[][]{{"E0103", "E0103", "Entity three", "VGroup", "+"},
                {"E0104", "E0104", "Entity four", "E0103", "+"}, {"E0101", "E0101", "E0101 name", "E01", "+"}}) {
            // members.size() equals the row index, since each row adds one entry.
            IMemberVO member = viewUtils.toMember(row, members.size());
            viewValidator.validNumber(member);
            members.put(member.getNumber(), member);
        }
        assertTrue(viewValidator.batchValid(members).isOk());

        MemberExcelVO added = (MemberExcelVO) members.get("E0103");
        // The stored maps are empty because both objects are new.
        DynamicObject member = viewUtils.toMemberObject(added, Collections.emptyMap());
        DynamicObject viewMember = viewUtils.toViewMemberObject(added, Collections.emptyMap());
        // VGroup is a member of the view only: in the member table the new member goes under the root
        assertEquals(model.memberIds.get("Entity.Entity").longValue(), member.getLong("parent"));
        assertEquals("Entity!E0103", member.getString("longnumber"));
        // The view row links the view and the member's id.
        assertEquals(model.entityViewId, viewMember.getLong("view"));
        assertEquals(member.getLong("id"), viewMember.getLong("memberid"));
        // In the view, the parent is VGroup's id as the cache resolves it within the view.
        assertEquals(cache.getMember("Entity", model.entityViewId, "VGroup").getId().longValue(), viewMember.getLong("parent"));
        assertEquals("Entity!VGroup!E0103", viewMember.getString("longnumber"));
        // a new child of the new view member goes under it in the view
        MemberExcelVO child = (MemberExcelVO) members.get("E0104");
        // The member object is built before the view object, as for E0103, whose view row carried
        // the member's id.
        viewUtils.toMemberObject(child, Collections.emptyMap());
        DynamicObject childView = viewUtils.toViewMemberObject(child, Collections.emptyMap());
        // E0104's view parent is the view row id generated for E0103, not a member id.
        assertEquals(viewMember.getLong("id"), childView.getLong("parent"));
        assertEquals("Entity!VGroup!E0103!E0104", childView.getString("longnumber"));
        // a member the view holds unchanged
        assertFalse(viewUtils.checkViewUpdate((MemberExcelVO) members.get("E0101"),
                (DimensionViewMember) viewValidator.getDbDimMemberMap().get("E0101")));
    }

    @Test
    void numberRepeatedInTheFile() {
        // The first read registers Forecast. The second read repeats only the number and throws.
        read(new String[]{"Forecast", "FC", "Forecast", "Version"});
        KDBizException e = assertThrows(KDBizException.class, () -> read(new String[]{"Forecast", "FC2", "Forecast 2", "Version"}));
        assertEquals("该内码在导入文件中存在重复。", e.getMessage());
    }

    @Test
    void showNumberRepeated() {
        // F1 and F2 have different numbers but share show number FC, which throws.
        read(new String[]{"F1", "FC", "Forecast 1", "Version"});
        KDBizException e = assertThrows(KDBizException.class, () -> read(new String[]{"F2", "FC", "Forecast 2", "Version"}));
        assertEquals("该编码在导入文件中存在重复。", e.getMessage());

        // a show number that a stored member holds
        ValidResult<String> valid = validator.batchValid(read(new String[]{"F3", "Actual", "Forecast 3", "Version"}));
        // A show number held by the stored Actual does not throw. It is reported in the results of
        // the first entry.
        assertEquals(Collections.singletonList("该编码已被成员“Actual”使用。"), valid.getResults().get(0));
    }

    @Test
    void rootMemberNotImported() {
        // The row's number equals the dimension's root number "Version", which is rejected.
        KDBizException e = assertThrows(KDBizException.class, () -> read(new String[]{"Version", "Version", "All versions", "Version"}));
        assertEquals("不允许导入维度根成员。", e.getMessage());
    }
}
