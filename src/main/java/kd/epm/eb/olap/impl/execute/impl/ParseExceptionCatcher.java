/*
 * Collects the parse-time error messages for rule formulas. Each method builds a localized text
 * with ResManager from the epm-eb-olap resource project, using a resource key plus the default
 * Chinese text. The void throw* methods then throw that text as a ParseException, and the load*
 * methods and fixStringContainSpStr return it as a String for the caller to report or wrap.
 * loadResFormat also fills %1, %2 and %3 with the trailing arguments in the order given. The class
 * keeps no state, so its helpers need no setup and can be called in any order.
 */
package kd.epm.eb.olap.impl.execute.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * Every void throw* method ends by throwing, but its return type is void, so the compiler cannot
 * tell. A caller that needs a value or must stop after the call still has to return or throw
 * itself.
 */
public class ParseExceptionCatcher {

    public static void throwException1() {
        // Key _1 is tied to the SumRange case only. The more general nesting rule for range
        // functions has its own key, _31, in throwRangeException.
        throw new ParseException(ResManager.loadKDString("关系函数必须嵌套在SumRange函数中使用。", "ParseExceptionCatcher_1","epm-eb-olap"));
    }

    /**
     * The arguments reach the message in reverse order: dimNumber fills %1 (current function) and
     * parentDimNumber fills %2 (parent). For example, a call with parent "Entity" and current
     * "Account" yields text naming Account as current and Entity as parent.
     */
    public static void throwException2(String parentDimNumber, String dimNumber) {
        throw new ParseException(
                ResManager.loadResFormat("关系函数嵌套时，维度必须与父函数对应维度相同。当前函数维度“%1”,父函数维度“%2”。",
                        "ParseExceptionCatcher_3","epm-eb-olap",
                        dimNumber, parentDimNumber));
    }

    public static void throwException3() {
        throw new ParseException(ResManager.loadKDString("关系函数指定的成员与主维度指定的成员范围相同。", "ParseExceptionCatcher_2", "epm-eb-olap"));
    }

    public static void throwException4() {
        throw new ParseException(ResManager.loadKDString("当前规则科目成员所在数据集不包含关系函数中指定的维度。", "ParseExceptionCatcher_4", "epm-eb-olap"));
    }

    public static void throwParseUtils1(String className) {
        // Unlike the other helpers, this message is not localized: className is concatenated
        // as-is. A null className therefore produces the text "unsupported function type:null".
        throw new ParseException("unsupported function type:" + className);
    }

    public static String loadNoLink() {
        // This method and loadNotDataSetString return the same default text under different keys
        // (_6 and _10). Their translations can drift apart, so edit both keys when changing the
        // wording.
        return ResManager.loadKDString("关系函数不允许跨数据集。", "ParseExceptionCatcher_6", "epm-eb-olap");
    }

    public static String loadNotDataSetString() {
        return ResManager.loadKDString("关系函数不允许跨数据集。", "ParseExceptionCatcher_10", "epm-eb-olap");
    }

    public static String loadNotPeriodOffset() {
        return ResManager.loadKDString("SumRange函数不允许与期间偏移变量共同使用。", "ParseExceptionCatcher_5", "epm-eb-olap");
    }

    public static String loadSumParam1Error() {
        return ResManager.loadKDString("SumRange函数第一个参数必须是成员。", "ParseExceptionCatcher_11", "epm-eb-olap");
    }

    public static String loadSumParam2Error() {
        return ResManager.loadKDString("SumRange函数第二个参数必须是关系函数。", "ParseExceptionCatcher_12", "epm-eb-olap");
    }

    public static String loadMaxParam2Error() {
        return ResManager.loadKDString("Max函数的参数必须是成员或数值。", "ParseExceptionCatcher_22", "epm-eb-olap");
    }

    public static String loadMaxRangeParam1Error() {
        return ResManager.loadKDString("MaxRange函数第一个参数必须是成员。", "ParseExceptionCatcher_23", "epm-eb-olap");
    }

    public static String loadMaxRangeParam2Error() {
        return ResManager.loadKDString("MaxRange函数第二个参数必须是关系函数。", "ParseExceptionCatcher_24", "epm-eb-olap");
    }

    public static String loadMinParam2Error() {
        return ResManager.loadKDString("Min函数的参数必须是成员或者数值。", "ParseExceptionCatcher_25", "epm-eb-olap");
    }

    public static String loadMinRangeParam1Error() {
        return ResManager.loadKDString("MinRange函数第一个参数必须是成员。", "ParseExceptionCatcher_26", "epm-eb-olap");
    }

    public static String loadMinRangeParam2Error() {
        return ResManager.loadKDString("MinRange函数第二个参数必须是关系函数。", "ParseExceptionCatcher_27", "epm-eb-olap");
    }

    public static String loadAttributeParam2Error() {
        return ResManager.loadKDString("Attribute函数第二个参数必须返回集合。", "ParseExceptionCatcher_13", "epm-eb-olap");
    }

    public static String loadAncestorParam3Error() {
        // The range of 1 to 30 appears only in the message text; this method does not check any
        // value against it.
        return ResManager.loadKDString("Ancestor函数第三个参数必须是1到30的正整数。", "ParseExceptionCatcher_60", "epm-eb-olap");
    }

    public static String loadChildrenParam2Error() {
        return ResManager.loadKDString("Children函数第二个参数必须返回集合。", "ParseExceptionCatcher_58", "epm-eb-olap");
    }

    public static String loadRelativeParam2Error() {
        return ResManager.loadKDString("Relative函数第二个参数必须返回集合。", "ParseExceptionCatcher_15", "epm-eb-olap");
    }

    public static String loadAbsError() {
        return ResManager.loadKDString( "ABS函数参数不正确。", "ParseExceptionCatcher_19", "epm-eb-olap");
    }

    public static String loadMonthError() {
        return ResManager.loadKDString("Month函数参数错误。", "ParseExceptionCatcher_51", "epm-eb-olap");
    }

    public static String loadAVGRangeError() {
        return ResManager.loadKDString("AVGRange函数参数错误。", "ParseExceptionCatcher_20", "epm-eb-olap");
    }

    public static String loadAVGRangeSError() {
        return ResManager.loadKDString("AVGRangeS函数参数错误。", "ParseExceptionCatcher_21", "epm-eb-olap");
    }

    public static String loadListError() {
        return ResManager.loadKDString("List函数参数不正确。", "ParseExceptionCatcher_28", "epm-eb-olap");
    }

    public static void throwListException() {
        // Unlike the List parameter text from loadListError, this helper throws directly. It
        // covers a clash between the main-dimension member range and the dimension named in the
        // relation function.
        throw new ParseException(ResManager.loadKDString("List中主维度成员指定的成员范围与关系函数中指定的维度存在冲突。", "ParseExceptionCatcher_29", "epm-eb-olap"));
    }

    public static String loadDateParamError() {
        return ResManager.loadKDString("Date函数参数不正确。", "ParseExceptionCatcher_52", "epm-eb-olap");
    }

    public static void throwRangeException() {
        throw new ParseException(ResManager.loadKDString("关系函数必须嵌套在范围函数中使用。", "ParseExceptionCatcher_31", "epm-eb-olap"));
    }

    public static String loadAVGRangeS1Error() {
        return ResManager.loadKDString("AVGRangeS函数第一个参数必须是成员或数值。", "ParseExceptionCatcher_32", "epm-eb-olap");
    }

    public static String loadAVGRangeS2Error() {
        return ResManager.loadKDString("AVGRangeS函数第二个参数必须返回集合。", "ParseExceptionCatcher_33", "epm-eb-olap");
    }

    public static String loadAVGRange1Error() {
        return ResManager.loadKDString("AVGRange函数第一个参数必须是成员或数值。", "ParseExceptionCatcher_34", "epm-eb-olap");
    }

    public static String loadAVGRange2Error() {
        return ResManager.loadKDString("AVGRange函数第二个参数必须返回集合。", "ParseExceptionCatcher_35", "epm-eb-olap");
    }

    /**
     * ParseExceptionCatcher_37 to _39 are shared by the IRR and NPV variants; only the ToolEnum
     * name put into %1 differs. Editing one of these keys changes the message for both functions
     * (_37 is also used by Parse2RPN for MaxRange, MinRange, AVGRange, AVGRangeS and PeriodShift).
     */
    public static String loadIRR1Error() {
        return ResManager.loadResFormat("%1函数第一个参数必须是成员。", "ParseExceptionCatcher_37", "epm-eb-olap", ToolEnum.IRR.name());
    }

    /**
     * Keys _38 and _39 put %1 in Chinese quotes while _37 does not. So IRR's second- and
     * third-parameter messages show the quoted name "IRR", and the first-parameter message shows
     * it bare.
     */
    public static String loadIRR2Error() {
        return ResManager.loadResFormat("“%1”函数第二个参数必须返回集合。", "ParseExceptionCatcher_38", "epm-eb-olap", ToolEnum.IRR.name());
    }

    public static String loadIRR3Error() {
        return ResManager.loadResFormat("“%1”函数第三个参数必须是数值。", "ParseExceptionCatcher_39", "epm-eb-olap", ToolEnum.IRR.name());
    }

    public static String loadNPV1Error() {
        // Enum name() returns the declared constant name, so %1 becomes "NPV". Renaming that
        // constant in ToolEnum changes the text users see here.
        return ResManager.loadResFormat("%1函数第一个参数必须是成员。", "ParseExceptionCatcher_37", "epm-eb-olap", ToolEnum.NPV.name());
    }

    public static String loadNPV2Error() {
        return ResManager.loadResFormat("“%1”函数第二个参数必须返回集合。", "ParseExceptionCatcher_38", "epm-eb-olap", ToolEnum.NPV.name());
    }

    public static String loadNPV3Error() {
        return ResManager.loadResFormat("“%1”函数第三个参数必须是数值。", "ParseExceptionCatcher_39", "epm-eb-olap", ToolEnum.NPV.name());
    }

    public static String loadPeriodShift2Error() {
        // PeriodShift reuses the constant-name pattern of the IRR and NPV helpers, but with its
        // own key, _50, for the second parameter.
        return ResManager.loadResFormat("%1函数第二个参数必须是成员或者数值", "ParseExceptionCatcher_50", "epm-eb-olap", ToolEnum.PeriodShift.name());
    }

    public static void throwGetAttributeNotInAttributeException() {
        throw new ParseException(ResManager.loadKDString("GetAttribute函数必须嵌套在Attribute函数中使用。", "ParseExceptionCatcher_56", "epm-eb-olap"));
    }

    /**
     * As in throwException2, the parameters swap places in the message: attributeNumber fills %1
     * (current GetAttribute) and parentAttributeNumber fills %2 (enclosing Attribute).
     */
    public static void throwGetAttributeNotEqualsAttributeException(String parentAttributeNumber, String attributeNumber) {
        throw new ParseException(
                ResManager.loadResFormat("GetAttribute函数嵌套在Attribute函数时，属性必须与父函数相同。当前函数属性(%1),父函数属性(%2)",
                        "ParseExceptionCatcher_57","epm-eb-olap",
                        attributeNumber, parentAttributeNumber));
    }

    public static String loadAttributeParamSizeError() {
        return ResManager.loadKDString("Attribute函数必须要有四个参数。", "ParseExceptionCatcher_55", "epm-eb-olap");
    }

    public static void throwIfConditionOrSomeFuncException(String funcName) {
        // funcName fills %1. The message lists the allowed contexts: the IF condition, nesting
        // inside Member, text assignment and enum assignment.
        throw new ParseException(ResManager.loadResFormat("%1函数必须在IF函数条件表达式、嵌套在Member函数、文本赋值、枚举赋值中使用。", "ParseExceptionCatcher_63", "epm-eb-olap", funcName));
    }

    public static String loadParam2MemberError(String funcName) {
        // This method and loadParam4MemberError share one wording pattern and differ only in the
        // parameter position. Each has its own key (_64 and _68), so the two translate separately.
        return ResManager.loadResFormat("%1函数第二个参数必须返回成员。", "ParseExceptionCatcher_64", "epm-eb-olap", funcName);
    }

    public static void throwRangeOrGetNumberGetNameException(String funcName) {
        throw new ParseException(ResManager.loadResFormat("%1函数必须嵌套在范围函数或GetNumber、GetName函数中使用。", "ParseExceptionCatcher_54", "epm-eb-olap", funcName));
    }

    public static void throwDimGroupException(String funcName, String dimSet, String parentFunc) {
        // Three placeholders are filled in argument order. funcName is the inner function (%1),
        // dimSet is the dimension reported missing (%2), and parentFunc is the enclosing math
        // function whose account member fixes the dataset (%3).
        throw new ParseException(ResManager.loadResFormat("%1函数中维度组合中的%2维度不在%3数学函数主维度成员指定的科目成员所在的数据集内。", "ParseExceptionCatcher_65", "epm-eb-olap", funcName, dimSet, parentFunc));
    }

    public static void throwXRangeSameDimensionException() {
        throw new ParseException(ResManager.loadKDString("XRange函数选择的两个维度不能重复。", "ParseExceptionCatcher_66", "epm-eb-olap"));
    }

    public static void throwMathException(String funcName) {
        throw new ParseException(ResManager.loadResFormat("%1函数必须嵌套在数学函数中使用。", "ParseExceptionCatcher_67", "epm-eb-olap", funcName));
    }

    public static String loadParam4MemberError(String funcName) {
        return ResManager.loadResFormat("%1函数第四个参数必须返回成员。", "ParseExceptionCatcher_68", "epm-eb-olap", funcName);
    }

    public static String fixStringContainSpStr(String spStr) {
        // spStr is inserted inside quotes as %1, so the user sees exactly which substring to
        // remove from the fixed text.
        return ResManager.loadResFormat("固定字符包含特殊字符串“%1”，请修改。", "ParseExceptionCatcher_69", "epm-eb-olap", spStr);
    }

    public static String loadFunc2ParamEmptyError(String funcName, String param) {
        // param is a String holding the position, not an int. For example, funcName "Max" with
        // param "2" gives "Max函数第2个参数未设值。", meaning the second parameter has no value.
        return ResManager.loadResFormat("%1函数第%2个参数未设值。", "ParseExceptionCatcher_70", "epm-eb-olap", funcName, param);
    }

    public static String loadTwoParamSizeError(String funcName) {
        // Key _71 requires exactly two parameters and _72 requires at least two. Choose between
        // them by whether the function accepts extra parameters.
        return ResManager.loadResFormat("%1函数必须要有两个参数。", "ParseExceptionCatcher_71", "epm-eb-olap", funcName);
    }

    public static String loadAtLeastTwoParamSizeError(String funcName) {
        return ResManager.loadResFormat("%1函数至少要有两个参数。", "ParseExceptionCatcher_72", "epm-eb-olap",  funcName);
    }

    public static String loadFunc2SameParamError(String funcName, String param) {
        // This takes the same funcName and position-string arguments as loadFunc2ParamEmptyError.
        // Here the text reports a wrongly set parameter instead of an empty one.
        return ResManager.loadResFormat("%1函数第%2个参数设置错误。", "ParseExceptionCatcher_73", "epm-eb-olap", funcName, param);
    }
}
