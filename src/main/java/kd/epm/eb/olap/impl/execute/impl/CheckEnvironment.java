package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;

/**
 * What a rule's expressions read and mark while the rule is checked (IExpress.doCheck): the model,
 * the dataset of the left member and the main dimension, the rule's members by member key
 * (FormulaPojo) and its functions by function key, the left metric's data type, and where in the
 * rule the check is (top, IF condition, inside which function). The check starts at the top
 * (isMain); it collects the member keys checked and the dimension of each function.
 */
public class CheckEnvironment {

    private final IModelCacheHelper modelCache;
    private final Long dataSetId;
    private final String mainDimNumber;
    /**
     * Null or 0 outside a range function. In that case getCurrentDataSetDimSet falls back to
     * dataSetId.
     */
    private Long rangeDataSetId;
    private String leftMemKey;
    private String metricDataType;
    /**
     * Its text, enum and date flags are set only in setMetricDataType, so they always follow
     * metricDataType.
     */
    private final RuleLeftMetContext leftMetContext = new RuleLeftMetContext();
    /**
     * These start empty. The setters replace them with the map passed, not a copy.
     */
    private Map<String, FormulaPojo> formulaPojoMap = new HashMap<>(16);
    private Map<String, IRuleFunction> functionMap = new HashMap<>(16);
    /**
     * One dimension per key. Adding a key again overwrites the dimension stored before.
     */
    private final Map<String, String> functionRefDimension = new HashMap<>(16);
    private final Map<String, String> memberRefDimension = new HashMap<>(16);
    /**
     * Linked set: it keeps the order in which keys were first met and drops repeats.
     */
    private final Set<String> rightMemberKeys = new LinkedHashSet<>(16);
    private IExpress parentExpress;
    private ToolEnum parentToolEnum;
    private ToolEnum spParentToolEnum;
    /**
     * Starts true, so a new environment checks from the top of the rule.
     */
    private boolean main = true;
    private boolean ifCondition;
    /**
     * Only the setter changes this; nothing in this class clears it once set.
     */
    private boolean ifHasNotParam;
    private boolean dateFun;
    private boolean yearOrMonth;

    public CheckEnvironment(IModelCacheHelper modelCache, Long dataSetId, String mainDimNumber) {
        this.modelCache = modelCache;
        this.dataSetId = dataSetId;
        this.mainDimNumber = mainDimNumber;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    /**
     * The dataset of the rule's left member.
     */
    public Long getDataSetId() {
        return dataSetId;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    /**
     * The dataset of the member a range function reads, while its arguments are checked; empty
     * (null or 0) outside such a function.
     */
    public Long getRangeDataSetId() {
        return rangeDataSetId;
    }

    public void setRangeDataSetId(Long rangeDataSetId) {
        this.rangeDataSetId = rangeDataSetId;
    }

    /**
     * The dimensions of the dataset read at this point: the range dataset inside a range function,
     * the rule's dataset elsewhere.
     */
    public Set<String> getCurrentDataSetDimSet() {
        // Null and 0 both count as empty here, so either falls back to the rule's dataset.
        Long currentDataSetId = IDUtils.isNotEmptyLong(rangeDataSetId) ? rangeDataSetId : dataSetId;
        // The set is rebuilt from the model cache on every call rather than stored.
        return modelCache.getDimensionList(currentDataSetId).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
    }

    /**
     * The member key of the rule's left member.
     */
    public String getLeftMemKey() {
        return leftMemKey;
    }

    public void setLeftMemKey(String leftMemKey) {
        this.leftMemKey = leftMemKey;
    }

    /**
     * The data type of the left member's metric (MetricDataTypeEnum).
     */
    public String getMetricDataType() {
        return metricDataType;
    }

    public void setMetricDataType(String metricDataType) {
        this.metricDataType = metricDataType;
        // All three flags are recomputed on every call, so setting a new type also clears flags
        // left by the old one.
        leftMetContext.setTextMet(MetricDataTypeEnum.isString(metricDataType));
        leftMetContext.setEnumMet(MetricDataTypeEnum.isEnum(metricDataType));
        leftMetContext.setDateMet(MetricDataTypeEnum.isDate(metricDataType));
    }

    public boolean isTextOrEnumMetricDataType() {
        // True when the metric is either text or enum.
        return leftMetContext.isTextMet() || leftMetContext.isEnumMet();
    }

    public boolean isDateMetricDataType() {
        return leftMetContext.isDateMet();
    }

    /**
     * The rule's members by member key.
     */
    public Map<String, FormulaPojo> getFormulaPojoMap() {
        return formulaPojoMap;
    }

    public void setFormulaPojoMap(Map<String, FormulaPojo> formulaPojoMap) {
        this.formulaPojoMap = formulaPojoMap;
    }

    /**
     * The rule's functions by function key.
     */
    public Map<String, IRuleFunction> getFunctionMap() {
        return functionMap;
    }

    public void setFunctionMap(Map<String, IRuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    /**
     * The dimension of each function checked, by function key.
     */
    public Map<String, String> getFunctionRefDimension() {
        return functionRefDimension;
    }

    public void addFunRefDimension(String funKey, String dimNumber) {
        // If a function key is checked again, only the last dimension is kept.
        functionRefDimension.put(funKey, dimNumber);
    }

    public void addMemberRefDimension(String memberKey, String dimNumber) {
        memberRefDimension.put(memberKey, dimNumber);
    }

    /**
     * The member keys checked, in the order met (the left member's first).
     */
    public Set<String> getRightMemberKeys() {
        return rightMemberKeys;
    }

    public void addRightMemberKeys(String memberKey) {
        rightMemberKeys.add(memberKey);
    }

    /**
     * The function whose argument is being checked, or null.
     */
    public IExpress getParentExpress() {
        return parentExpress;
    }

    public void setParentExpress(IExpress parentExpress) {
        this.parentExpress = parentExpress;
    }

    /**
     * The enclosing function that decides where a relation function may stand (range functions).
     */
    public ToolEnum getParentToolEnum() {
        return parentToolEnum;
    }

    public void setParentToolEnum(ToolEnum parentToolEnum) {
        this.parentToolEnum = parentToolEnum;
    }

    /**
     * The enclosing text function (Left, Right, Concat, GetNumber...), or null.
     */
    public ToolEnum getSpParentToolEnum() {
        return spParentToolEnum;
    }

    public void setSpParentToolEnum(ToolEnum spParentToolEnum) {
        this.spParentToolEnum = spParentToolEnum;
    }

    /**
     * True at the top of the rule, where "left = right" is checked.
     */
    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public boolean isIfCondition() {
        return ifCondition;
    }

    public void setIfCondition(boolean ifCondition) {
        this.ifCondition = ifCondition;
    }

    /**
     * Set once an IF with an empty output has been checked.
     */
    public boolean isIfHasNotParam() {
        return ifHasNotParam;
    }

    public void setIfHasNotParam(boolean ifHasNotParam) {
        this.ifHasNotParam = ifHasNotParam;
    }

    /**
     * True inside a Date function, where text may stand for a date.
     */
    public boolean isDateFun() {
        return dateFun;
    }

    public void setDateFun(boolean dateFun) {
        this.dateFun = dateFun;
    }

    /**
     * True inside Year, Month or DateDif, where date metrics may be read.
     */
    public boolean isYearOrMonth() {
        return yearOrMonth;
    }

    public void setYearOrMonth(boolean yearOrMonth) {
        this.yearOrMonth = yearOrMonth;
    }
}
