/*
 * Checks the text, period-offset, prior-member and to-string calcs of the MDX engine by building
 * their argument calcs by hand and evaluating them against members read from a small test model's
 * cache. Every member comes through member(), which keeps one CubeMember per dimension short
 * number and name, so the evaluator and the tests share the same objects. Each dimension's null
 * member is likewise kept once in nullMembers, which lets assertNullMember compare by identity.
 * The period calcs are also given the model id as a text argument.
 */
package kd.epm.eb.olap.impl.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.eb.algo.olap.Hierarchy;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractStringCalc;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.TestModel;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.olap.impl.func.calc.LeftStrParCalc;
import kd.epm.eb.olap.impl.func.calc.LeftValParCalc;
import kd.epm.eb.olap.impl.func.calc.PeriodOffsetCalc;
import kd.epm.eb.olap.impl.func.calc.PeriodYearOffsetCalc;
import kd.epm.eb.olap.impl.func.calc.PriorCalc;
import kd.epm.eb.olap.impl.func.calc.RightStrParCalc;
import kd.epm.eb.olap.impl.func.func.ToStringFunDef;

/** The engine's part is done here as a caller would: members of the small model, argument calcs over plain values. */
class MdxFunctionsTest {

    private final TestModel model = TestModel.create();
    /**
     * Member cache of the test model, read by member() to learn whether a name exists in a
     * dimension and what its datatype is.
     */
    private final IModelCacheHelper cache = ModelCacheContext.getOrCreate(model.modelId);
    /** The engine's members, one object per dimension short number and name, as its schema reader hands them out. */
    private final Map<String, Member> members = new HashMap<>();
    /**
     * One null member per dimension short number, made on first request by
     * CubeMember.getHierarchy; keeping it here is what lets assertNullMember compare with
     * assertSame.
     */
    private final Map<String, Member> nullMembers = new HashMap<>();
    /**
     * The evaluator's single method returns member() as a function, so any member a calc looks up
     * by short number and name is the same object the test built.
     */
    private final Evaluator evaluator = () -> this::member;

    @Test
    void leftAndRightCutText() throws OlapException {
        assertEquals("Rev", new LeftStrParCalc(null, text("Revenue"), integer(3)).evaluateString(evaluator));
        assertEquals("nue", new RightStrParCalc(null, text("Revenue"), integer(3)).evaluateString(evaluator));
        // a length past the end of the text gives the whole text
        assertEquals("Cost", new RightStrParCalc(null, text("Cost"), integer(9)).evaluateString(evaluator));
    }

    @Test
    void leftOfValueReadsDateMetricAsDateText() throws OlapException {
        // Entity E0101 and a metric member form the tuple of each Value calc below; LeftValParCalc
        // sees the metric only through those child calcs.
        Member entity = member("E", "E0101");
        // The due date is held the way the cell would hold it, as an OA date number rather than as
        // text.
        Double dueDate = Double.valueOf(ConvertUtils.convertToOADate(ConvertUtils.toDate("2024-03-15")));
        // Seven characters of a yyyy-MM-dd text give year and month; the DueDate metric's
        // datatype, the one property CubeMember exposes, is what differs from the Qty case.
        assertEquals("2024-03", new LeftValParCalc(null, value(dueDate, entity, member("M", "DueDate")), integer(7)).evaluateString(evaluator));
        Calc qty = value(new BigDecimal("12345.5"), entity, member("M", "Qty"));
        // A number is cut as its plain text: "12345.5" gives "123" for length 3, and a length of
        // 20 over its seven characters gives it whole.
        assertEquals("123", new LeftValParCalc(null, qty, integer(3)).evaluateString(evaluator));
        assertEquals("12345.5", new LeftValParCalc(null, qty, integer(20)).evaluateString(evaluator));
    }

    @Test
    void periodOffsetWithinAndAcrossYears() throws OlapException {
        // M05 moved by -2 with reverse "false" lands on M03 in the same year.
        assertEquals("FY2024.M03", periodOffset("FY2024.M05", -2, "false").evaluateMember(evaluator).getName());
        // M11 plus 2 passes M12 into the next year's M01; a null reverse flag acts like "false".
        assertEquals("FY2025.M01", periodOffset("FY2024.M11", 2, null).evaluateMember(evaluator).getName());
        // reversed: two periods back
        assertEquals("FY2024.M12", periodOffset("FY2025.M02", 2, "true").evaluateMember(evaluator).getName());
    }

    @Test
    void periodOffsetPastFirstOrLastPeriodGivesNullMember() throws OlapException {
        // FY2025.M12 and FY2024.M01 are taken as the model's last and first months, so one step
        // further either way leaves the period range.
        assertNullMember(periodOffset("FY2025.M12", 1, "false").evaluateMember(evaluator));
        assertNullMember(periodOffset("FY2024.M01", -1, "false").evaluateMember(evaluator));
    }

    @Test
    void periodYearOffsetToDefinedPeriod() throws OlapException {
        // Moving a year lands on the period named by the third argument: M03 of 2024 plus one year
        // gives M03 of 2025, a quarter such as Q2 can be asked for from a month, and with no
        // defined period the year member itself comes back.
        assertEquals("FY2025.M03", yearOffset("FY2024.M03", 1, "M03").evaluateMember(evaluator).getName());
        assertEquals("FY2024.Q2", yearOffset("FY2025.M05", -1, "Q2").evaluateMember(evaluator).getName());
        assertEquals("FY2025", yearOffset("FY2024.M07", 1, null).evaluateMember(evaluator).getName());
        // no year after the last
        assertNullMember(yearOffset("FY2025.M03", 1, "M03").evaluateMember(evaluator));
    }

    @Test
    void priorMemberInSortedList() throws OlapException {
        MemberList months = new MemberList();
        for (String m : Arrays.asList("FY2024.M01", "FY2024.M02", "FY2024.M03", "FY2024.M04")) {
            months.add(member("BP", m));
        }
        // M03 sits at index 2 of the list; an offset of -2 gives index 0, which is M01.
        PriorCalc prior = new PriorCalc(null, memberCalc(member("BP", "FY2024.M03")), integer(-2), listCalc(months));
        assertEquals("FY2024.M01", prior.evaluateMember(evaluator).getName());
        // past the end of the list, or a member not in it
        assertNullMember(new PriorCalc(null, memberCalc(member("BP", "FY2024.M01")), integer(-1), listCalc(months)).evaluateMember(evaluator));
        assertNullMember(new PriorCalc(null, memberCalc(member("BP", "FY2025.M01")), integer(-1), listCalc(months)).evaluateMember(evaluator));
    }

    @Test
    void toStringGivesValueAsText() throws OlapException {
        // An empty Exp serves only as an identity token: the FunCall hands it back for every
        // argument index, and the compiler lambda compiles just that token to a Value calc.
        Exp arg = new Exp() { };
        FunCall call = index -> arg;
        Calc calc = ToStringFunDef.instance.compileCall(call, exp -> exp == arg ? value(new BigDecimal("12.50")) : null);
        // The BigDecimal's scale is kept, so 12.50 does not become 12.5.
        assertEquals("12.50", calc.evaluate(evaluator));
        // an empty cell stays empty
        assertNull(ToStringFunDef.instance.compileCall(call, exp -> value(null)).evaluate(evaluator));
    }

    /**
     * Argument order differs between the two period calcs: here the model id comes before the
     * reverse flag, while in yearOffset the defined period comes before the model id.
     */
    private PeriodOffsetCalc periodOffset(String period, int offset, String reverse) {
        return new PeriodOffsetCalc(null, memberCalc(member("BP", period)), integer(offset), text(String.valueOf(model.modelId)), text(reverse));
    }

    private PeriodYearOffsetCalc yearOffset(String period, int offset, String definePeriod) {
        return new PeriodYearOffsetCalc(null, memberCalc(member("BP", period)), integer(offset), text(definePeriod), text(String.valueOf(model.modelId)));
    }

    /**
     * A null member is recognised by identity with its hierarchy's not-calc null member, which
     * works because nullMembers hands out one object per dimension.
     */
    private static void assertNullMember(Member member) {
        assertSame(member.getHierarchy().getNotCalcNullMember(), member);
    }

    /** The schema reader: a member of the model's dimension with that short number, from the cache. */
    private Member member(String shortNumber, String name) {
        // Keyed by short number and name; a lookup that finds nothing returns null and, as
        // computeIfAbsent stores no null, is tried again on the next call.
        return members.computeIfAbsent(shortNumber + '.' + name, key -> {
            // The short number picks the system dimension; the first enum constant with that short
            // number is used.
            for (SysDimensionEnum dim : SysDimensionEnum.values()) {
                if (dim.getShortNumber().equals(shortNumber)) {
                    kd.epm.eb.common.cache.impl.Member m = cache.getMember(dim.getNumber(), null, name);
                    return m == null ? null : new CubeMember(shortNumber, name, m.getDatatype());
                }
            }
            // An unknown short number also gives null.
            return null;
        });
    }

    /**
     * A member carrying only what the calcs here read: its name, its dimension's null member and
     * the datatype property.
     */
    private class CubeMember implements Member {
        private final String dimension;
        private final String name;
        private final String datatype;

        CubeMember(String dimension, String name, String datatype) {
            this.dimension = dimension;
            this.name = name;
            this.datatype = datatype;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Hierarchy getHierarchy() {
            // A fresh Hierarchy on each call, but its null member is the cached one for this
            // member's dimension, with null name and datatype.
            return () -> nullMembers.computeIfAbsent(dimension, d -> new CubeMember(d, null, null));
        }

        @Override
        public Object getPropertyValue(String property) {
            // Only the datatype property is answered; any other property reads as null.
            return "datatype".equals(property) ? datatype : null;
        }
    }

    /**
     * Takes its list behaviour from ArrayList and serves as the ordered member list PriorCalc
     * searches.
     */
    private static class MemberList extends ArrayList<Object> implements IList {
        private static final long serialVersionUID = 1L;
    }

    private static StringCalc text(String value) {
        // A text calc without child calcs; a null value is handed through as is, which is how the
        // reverse flag and defined period are left out above.
        return new AbstractStringCalc(null, new Calc[0]) {
            @Override
            public String evaluateString(Evaluator evaluator) {
                return value;
            }
        };
    }

    private static IntegerCalc integer(int value) {
        // Constant integer calc; evaluate gives the same int boxed, and there are no child calcs.
        return new IntegerCalc() {
            @Override
            public int evaluateInteger(Evaluator evaluator) {
                return value;
            }

            @Override
            public Object evaluate(Evaluator evaluator) {
                return value;
            }

            @Override
            public Calc[] getCalcs() {
                return new Calc[0];
            }
        };
    }

    private static MemberCalc memberCalc(Member member) {
        // Constant member calc without child calcs, also used for the tuple members in value().
        return new AbstractMemberCalc(null, new Calc[0]) {
            @Override
            public Member evaluateMember(Evaluator evaluator) {
                return member;
            }
        };
    }

    private static ListCalc listCalc(IList list) {
        // Constant list calc; both evaluate methods return the same list object.
        return new ListCalc() {
            @Override
            public IList evaluateList(Evaluator evaluator) {
                return list;
            }

            @Override
            public Object evaluate(Evaluator evaluator) {
                return list;
            }

            @Override
            public Calc[] getCalcs() {
                return new Calc[0];
            }
        };
    }

    /** Value(tuple): the cell's value, with the tuple's members as its argument calcs. */
    private static Calc value(Object cellValue, Member... tuple) {
        // Each tuple member becomes a member calc in getCalcs, so a calc can inspect the tuple
        // behind a value, while evaluate returns the given cell value, which is null for an empty
        // cell.
        Calc[] args = Arrays.stream(tuple).map(MdxFunctionsTest::memberCalc).toArray(Calc[]::new);
        return new Calc() {
            @Override
            public Object evaluate(Evaluator evaluator) {
                return cellValue;
            }

            @Override
            public Calc[] getCalcs() {
                return args;
            }
        };
    }
}
