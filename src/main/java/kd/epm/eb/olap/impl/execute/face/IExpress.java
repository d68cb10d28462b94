/*
 * Defines the contract for a node in a parsed rule formula: each node reports its return type,
 * renders itself as MDX, panel items and a short string, validates itself and works out the member
 * range it reaches. The default methods are helpers that nodes share. They copy and merge ranges
 * to detect rule enlargement, render a function virtual member for the main dimension, and run a
 * mock calculation that joins the rule's left side to this node and sends it through OlapManager.
 * They also throw when a function's member references cross dimension sets. Many of them read or
 * write maps held by the environment object passed in, so calls on one environment share state.
 */
package kd.epm.eb.olap.impl.execute.face;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MemberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitResult;
import kd.epm.eb.olap.service.FormulaStrProxyHandler;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.ShowBizRuleUtils;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Parse2RPN.getExpr returns this type, so every parsed formula tree, and each node in it, is
 * reached through these methods.
 */
public interface IExpress {

    /**
     * Return type without a check context; the CheckEnvironment overload below falls back to it
     * unless a node overrides that overload.
     */
    FunReturnType getReturnType();

    String toMdx(Environment env);

    List<ExprPanel> toPanel(PanelEnvironment env);

    //短字符串形式，控件分配的新短字符串形式
    String toShrekString(Environment env);

    /**
     * Validation hook; the check helpers below report problems by throwing ParseException or
     * KDBizException rather than returning a flag.
     */
    void doCheck(CheckEnvironment env);

    default FunReturnType getReturnType(CheckEnvironment env){
        return getReturnType();
    }

    /**
     * Takes the left-side range as dimension number to member numbers and returns the range this
     * node yields under the evaluator.
     */
    Map<String,Set<String>> analyzeRange(Map<String,Set<String>> leftRange, Evaluator evaluator);

    default Map<String,Set<String>> createIgnoreRange(){
        // Each call builds a new single-entry map whose only key is "ignore" and whose value is
        // null, so a reader must not treat that value as a set.
        Map<String,Set<String>> ignoreMap= Maps.newHashMapWithExpectedSize(1);
        ignoreMap.put("ignore",null);
        return ignoreMap;
    }

    /**
     * 深拷贝一份新的左侧范围
     */
    default Map<String,Set<String>> getNewLeftRange(Map<String,Set<String>> leftRange){
        // Each member set is copied into a new HashSet, so changes to the copy never reach the
        // caller's sets; a null set value makes Sets.newHashSet throw, so a range such as the
        // ignore map cannot be copied here.
        Map<String,Set<String>> newLeftRange= Maps.newHashMapWithExpectedSize(leftRange.size());
        leftRange.forEach((k,v)->{
            newLeftRange.put(k,Sets.newHashSet(v));
        });
        return newLeftRange;
    }


    /**
     * Default for nodes that cannot enlarge a rule: a new, empty, insertion-ordered set on every
     * call.
     */
    default Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator){
        return Sets.newLinkedHashSet();
    }

    /**
     * 判断规则是否产生真实膨胀
     */
    default void checkRuleRealEnlarge(RuleEnlargeEvaluator evaluator){
    }

    default void addRuleEnlargeDims(RuleEnlargeEvaluator evaluator, Set<String> enlargeDimNumbers, IExpress express){
        // Either argument being null makes this a no-op; otherwise the child's enlargement
        // dimensions are added into the caller's set, which is mutated in place.
        if (express==null||enlargeDimNumbers==null){
            return;
        }
        Set<String> enlarge = express.checkRuleEnlarge(evaluator);
        if (CollectionUtils.isNotEmpty(enlarge)) {
            enlargeDimNumbers.addAll(enlarge);
        }
    }

    default Set<String> getRuleEnlarge(Set<String> leftDim,Set<String> rightDim){
        // Both null yields a new empty set; if only one is null, the other argument is returned as
        // the same instance and is not copied.
        if(leftDim==null&&rightDim==null){
            return Sets.newLinkedHashSet();
        }
        if(leftDim==null){
            return rightDim;
        }
        if(rightDim==null){
            return leftDim;
        }
        // Merges by mutating leftDim: left {Entity} and right {Product} give left {Entity,
        // Product}, and that same object is returned.
        leftDim.addAll(rightDim);
        return leftDim;
    }

    default boolean checkRightHasNumber(){
        return false;
    }
    
    default boolean checkRightHasCalcFuncValue(){
        return false;
    }

    /**
     * 处理函数虚拟成员的 mdx
     */
    default String handleMainMemMdxByFunVirtualMem(Environment env){
        // The virtual-member flag on the environment is set before any lookup, so it stays set
        // even if a later step throws.
        env.setHasVirMember(true);
        Map<String, Set<String>> leftMembers = env.getLeftMembers();
        String mainDimNumber = env.getMainDimNumber();
        Set<String> leftMemberSet = leftMembers.get(mainDimNumber);
        // Only the first member of the main dimension's left range is used; the left range must
        // hold a non-empty set for the main dimension or this line throws.
        String memberNumber = leftMemberSet.iterator().next();
        IModelCacheHelper modelCache = env.getModelCache();
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(env.getBizModelId());
        Map<String, Long> analyzeViewMap = env.getAnalyzeViewMap();
        // A view id from the analysis view map takes precedence over the dataset's default view
        // for the main dimension.
        Long viewId = analyzeViewMap.containsKey(mainDimNumber) ?
                analyzeViewMap.get(mainDimNumber) : viewMap.get(mainDimNumber);

        Dimension dimension = modelCache.getDimension(mainDimNumber);
        Member member = modelCache.getMember(mainDimNumber, viewId, memberNumber);

        //处理虚拟成员
        Map<String, Map<String, String>> functionVirtualMap = env.getFunctionVirtualMap();
        // Records original number to virtual number per dimension in the environment's shared map,
        // so later rendering of the same member can find its virtual counterpart.
        Map<String, String> memberMap = functionVirtualMap.computeIfAbsent(mainDimNumber, f -> new HashMap<>(16));
        String funVirMemNumber = getFunVirMemNumber(memberNumber);
        memberMap.put(memberNumber, funVirMemNumber);

        // Rebuilds the long number with its last segment replaced: for "root!p!m1" and member m1
        // the result is "root!p!m1._fvm" (or the shortened form below), while the ancestor
        // segments stay as they are.
        String longNumber = member.getLongNumber();
        String[] split = longNumber.split("!");
        StringBuilder funVirMemLongNumberSb = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            String number = split[i];
            if (i == split.length - 1) {
                funVirMemLongNumberSb.append(funVirMemNumber);
            } else {
                funVirMemLongNumberSb.append(number).append("!");
            }
        }
        return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), funVirMemLongNumberSb.toString());
    }

    /**
     * Returns an empty string for an empty member; otherwise appends "._fvm" and caps the result
     * at 50 characters.
     */
    default String getFunVirMemNumber(String member) {
        String funVirMemNum = "";
        if (StringUtils.isEmpty(member)) {
            return funVirMemNum;
        }
        funVirMemNum = member + "._fvm";
        // Worked case: a 48-character member gives 53 characters, so digital is 3; the member is
        // cut by 6 to 42 characters, then 3 random digits and "._fvm" are appended, which gives
        // 50. Because the result is random, two calls for the same long member differ. A member
        // longer than 90 characters makes the substring end negative and throws.
        if (funVirMemNum.length() > 50) {
            // 超出50部分的长度
            int digital = funVirMemNum.length() - 50;
            // 随机数取代部分数
            String randomNum = getRandomNum(digital);
            // 截取成员编码前部，使结果长度为50
            member = member.substring(0, member.length() - digital * 2);
            // 超出50字符的成员处理
            funVirMemNum = member + randomNum + "._fvm";
        }
        return funVirMemNum;
    }


    /**
     * Builds digital decimal digits from SecureRandom; zero or a negative count yields an empty
     * string.
     */
    default String getRandomNum(int digital) {
        SecureRandom random = new SecureRandom();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < digital; i++) {
            int randomNum = random.nextInt(10);
            stringBuilder.append(randomNum);
        }
        return stringBuilder.toString();
    }

    /**
     * 使用函数虚拟成员 处理 mainMem shreKString
     */
    default void handleMainMemShrekStringByFunVirtualMem(Environment env, StringBuilder mdx){
        // Null environment or builder is a silent no-op.
        if (env == null || mdx == null) {
            return;
        }
        Map<String, Set<String>> leftMembers = env.getLeftMembers();
        String mainDimNumber = env.getMainDimNumber();
        Set<String> leftMemberSet = leftMembers.get(mainDimNumber);
        String memberNumber = leftMemberSet.iterator().next();
        // Appends v('dim@member') using the first left member of the main dimension, with the same
        // non-empty precondition as the MDX variant.
        mdx.append("v('").append(mainDimNumber).append("@").append(memberNumber).append("')");
    }

    /**
     * 获取函数mock计算后的值
     */
    default Object getFuncMockCalcValue(PanelEnvironment env) {
        // Stays an empty string when the calculation returns no cells.
        Object funcValue = "";
        try {
            AlgoCalcRequest request = new AlgoCalcRequest();
            request.setModelId(env.getModelCache().getModelobj().getId());
            request.setDatasetId(env.getLeftDataSetId());

            // Re-parses the whole rule formula; the cast below requires its top node to be a
            // BinaryExpr, whose left side is the rule's target.
            Parse2RPN parse2RPN = new Parse2RPN(env.getRuleDto().getFormulaString());
            parse2RPN.parse();
            IExpress expr = parse2RPN.getExpr();
            FormulaVisit formulaVisit = new FormulaVisit();
            FormulaVisitContext formulaVisitContext = new FormulaVisitContext();

            FormulaVisitResult leftResult = formulaVisit.visit(((BinaryExpr) expr).getLeft(), formulaVisitContext);
            // This node is rendered alone as the right side, so the mock formula reads "<left> =
            // <this function>" and computes only this function's value.
            FormulaVisitResult rightResult = formulaVisit.visit(this, new FormulaVisitContext());
            // 左侧公式拼接当前函数后，重新解析
            String mockFormulaStr = leftResult.getFormulaStr() + " = " + rightResult.getFormulaStr();
            // FormulaStrProxyHandler binds a RuleDto built from the original rule with the mock
            // formula string substituted.
            RuleDto ruleDto = (RuleDto) new FormulaStrProxyHandler(env.getRuleDto(), mockFormulaStr).bind();
            request.setRules(Lists.newArrayList(ruleDto));
            request.setMemberInfo(env.getLeftMemberCollect());
            request.setViewMap(env.getRuleDto().getViewMap());

            // With an analysis context present, the calculation runs in analysis mode without
            // algorithm aggregation, and the context is placed on OlapContext for the engine to
            // read.
            if (env.getAnalysisContext() != null) {
                Options options = new Options();
                options.setUseAnalysis(true);
                options.setUseAlgoAgg(false);
                request.setOptions(options);
                AnalysisContext newAnalysisContext = ShowBizRuleUtils.getAnalysisContext(env.getAnalysisContext(),
                        env.getLeftDataSetId());
                OlapContext.setAnalysisContext(newAnalysisContext);
            }
            // A second request is built from the same fields and passed to filterRulesRangeMember;
            // its member info, as left after filtering, decides which path runs next.
            AlgoCalcRequest newRequest = new AlgoCalcRequest(request.getModelId(), request.getDatasetId(),
                    request.getViewMap(), request.getMemberInfo(), request.getRules(), request.getOptions());
            OlapManager.getInstance().filterRulesRangeMember(newRequest, env.getModelCache());
            // 计算
            List<BGCell> bgCells;
            boolean hasEmptyMem = false;
            // If any dimension ends up with no members, a plain query replaces the rule
            // calculation.
            for (Map.Entry<String, Set<String>> entry : newRequest.getMemberInfo().entrySet()) {
                if (entry.getValue().isEmpty()) {
                    hasEmptyMem = true;
                    break;
                }
            }
            if (hasEmptyMem) {
                // The fallback query is built from the first request's member info with default
                // options.
                QueryRequest queryRequest = new QueryRequest(request.getModelId(), request.getDatasetId(),
                        request.getMemberInfo());
                queryRequest.setOptions(new Options());
                bgCells = OlapManager.getInstance().queryList(queryRequest);
            } else {
                bgCells = OlapManager.getInstance().singleCalc(newRequest);
            }

            // Only the first cell's value is returned, even when several cells come back.
            if (!bgCells.isEmpty()) {
                // 只取第一个值
                funcValue = bgCells.get(0).getValue();
            }
            return funcValue;
        } finally {
            // The analysis context is cleared on every exit, including exceptions and runs where
            // none was set.
            OlapContext.clearAnalysisContext();
        }
    }

    default void handleFuncValueMap(PanelEnvironment env, String funKey, String funcValue,String showInPageFuncKey) {
        // A function with a key stores a single value under that key; a later call with the same
        // key overwrites it.
        if (funKey != null) {
            env.getFuncValueMap().put(funKey, funcValue);
        } else {
            Map<String, Integer> showInPageFuncCountMap = env.getShowInPageFuncCountMap();
            // Keyless functions are numbered per showInPageFuncKey starting at 1: two calls with
            // key K leave values {1: v1, 2: v2} and the count at 3.
            Integer count = showInPageFuncCountMap.computeIfAbsent(showInPageFuncKey, value -> 1);

            Map<String, Map<Integer, String>> showInPageFuncValueMap = env.getShowInPageFuncValueMap();
            Map<Integer, String> countValueMap = showInPageFuncValueMap.computeIfAbsent(showInPageFuncKey, value -> new HashMap<>(16));

            // The post-increment stores the value under the current number, and the incremented
            // count is written back for the next call.
            countValueMap.put(count++,funcValue);
            showInPageFuncCountMap.put(showInPageFuncKey,count);
        }
    }
    
    default void checkRangeAndGetNumberGetNameContain(CheckEnvironment env, String funcName) {
        // The function is allowed only under a range-function parent tool or under a special
        // parent that is a get-number or get-name function; otherwise the call throws.
        boolean canContain = ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())
                || ToolEnum.getNumberAndGetNameFunctionBoolean(env.getSpParentToolEnum());
        if(!canContain){
            ParseExceptionCatcher.throwRangeOrGetNumberGetNameException(funcName);
        }
    }

    default String getDimRangeInfoToString(Map<String, Object> allVal, String key, char separate, boolean needBracket, Environment env) {
        // The entry must hold FormulaMemberPojo JSON; each referenced dimension not in the fixed
        // set contributes one MDX member reference, followed by the separator.
        String keyInfo = (String) allVal.get(key);
        FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
        IModelCacheHelper modelCache = env.getModelCache();
        Map<String, Long> viewMap = env.getRuleDto().getViewMap();
        Set<String> fixDimension = env.getFixDimension();
        StringBuilder memberStr = new StringBuilder();
        if (needBracket){
            memberStr.append('(');
        }
        for (DimMemberPojo refDimMember : formulaMemberPojo.getRefDimMembers()) {
            String dimNumber = refDimMember.getDimNumber();
            Dimension dimension = modelCache.getDimension(dimNumber);
            // Fixed dimensions are skipped entirely, so a reference list that only contains fixed
            // dimensions yields "()" with brackets or an empty string without them.
            if (fixDimension.contains(dimNumber)) {
                continue;
            }
            // The view comes from the rule's view map; a dimension absent from it is looked up
            // with a null view id.
            Member member = dimension.getMember(viewMap.get(dimNumber), refDimMember.getNumber());
            // Dimensions that keep their tree are addressed by long number, others by plain
            // number; with brackets and a comma separator, two dimensions give "(<mdx1>,<mdx2>)".
            if (dimension.isKeepTree()) {
                memberStr.append(ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber()));
            } else {
                memberStr.append(ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getNumber()));
            }
            memberStr.append(separate);
        }
        // Drops the trailing separator; there is none when every referenced dimension is fixed.
        if (memberStr.length() > (needBracket ? 1 : 0)) {
            memberStr.deleteCharAt(memberStr.length()-1);
        }
        if (needBracket){
            memberStr.append(')');
        }
        return memberStr.toString();
    }

    default Long getRangeDatasetId(CheckEnvironment env,String memberName) {
        // Returns 0 when the environment or name is missing, when no formula pojo is registered
        // under the name, or when no account member matches.
        Long rangeDatasetId = 0l;
        if (env != null && !StringUtils.isEmpty(memberName)) {
            FormulaPojo formulaPojo = env.getFormulaPojoMap().get(memberName);
            if (formulaPojo == null) {
                return rangeDatasetId;
            }
            String numberString = "";

            // When the main dimension is Account, the pojo's own number string is the account;
            // otherwise the first Account entry among the non-main members is used.
            if (env.getMainDimNumber().equals(SysDimensionEnum.Account.getNumber())) {
                numberString = formulaPojo.getNumberString();
            } else {
                List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        if (formulaMembPojo.getDimNumber().equals(SysDimensionEnum.Account.getNumber())) {
                            numberString = formulaMembPojo.getNumberString();
                            break;
                        }
                    }
                }
            }
            IModelCacheHelper modelCache = env.getModelCache();
            // The account member is looked up without a view id, and its dataset id is the result.
            Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, numberString);
            if (member != null) {
                rangeDatasetId = member.getDatasetId();
            }
            return rangeDatasetId;
        }
        return rangeDatasetId;
    }

    default void checkDateSetDim(CheckEnvironment env,List<DimMemberPojo> refDimMembers,String relationDimNumber,String funcName){
        // 维度和成员 Map
        Map<String, String> funMemMap = refDimMembers.stream().collect(Collectors.toMap(DimMemberPojo::getDimNumber, DimMemberPojo::getNumber));
        // 科目
        String account = funMemMap.get(SysDimensionEnum.Account.getNumber());
        // Without an Account reference there is nothing to compare, so the check passes.
        if (StringUtils.isEmpty(account)) {
            return;
        }
        Member member = env.getModelCache().getMember(SysDimensionEnum.Account.getNumber(), null, account);
        // 这个科目在不在维值集内
        if (member == null) {
            throw new KDBizException(ResManager.loadResFormat("%1的%2维度的成员%3不存在。"
                    , "YearValueFun_02", "epm-eb-formplugin", funcName, SysDimensionEnum.Account.getNumber(), account));
        }
        // 如果科目和基础数据在同维度集下,跳过校验
        if (member.getDatasetId().equals(env.getDataSetId())) {
            return;
        }
        // 基础数据维度集下所有维度
        Set<String> leftList = env.getModelCache().getDimensionList(env.getDataSetId()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        // 科目所在维度集的所有维度
        List<Dimension> rightList = env.getModelCache().getDimensionList(member.getDatasetId());
        Set<String> funDims = rightList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        // 找到 map中第一个函数实例
        Optional<IRuleFunction> first = env.getFunctionMap().values().stream().findFirst();
        // The remaining comparison runs only when the environment holds at least one function.
        if (!first.isPresent()) {
            return;
        }
        Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftList, funDims);
        // 科目所在维度集中有基础数据维度集没有的维度
        if (funDims.size() > intersectionNumberStringSet.size()) {
            Collection<String> subtractNumberStringSet = CollectionUtils.subtract(funDims, intersectionNumberStringSet);
            if(StringUtils.isNotEmpty(relationDimNumber)) {
                // The relation dimension is exempt from being referenced.
                subtractNumberStringSet.removeIf(e -> e.equals(relationDimNumber));
            }
            Collection<String> unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, funMemMap.keySet());
            // 发现有缺失的维度
            if (unsetDimensionNumberStringSet.size() > 0) {
                // Missing dimensions are listed as "name(number)", sorted and comma-joined, for
                // the error message.
                String dimensionString = rightList.stream().filter(x -> unsetDimensionNumberStringSet.contains(x.getNumber()))
                        .map(x -> StrUtils.format("{}({})", x.getName(), x.getNumber()))
                        .sorted()
                        .collect(Collectors.joining(","));
                String formulaPojoString = StrUtils.format("{}({})", member.getName(), member.getNumber());
                throw new KDBizException(ResManager.loadResFormat("规则中右等式%1函数中“%2”成员范围未设置“%3”，请设置。", "YearValueFun_01", "epm-eb-formplugin"
                        , funcName, formulaPojoString, dimensionString));
            }
        }
    }
    
    /**
     * 检查维度组是否满足条件
     * @param env 规则校验的环境参数
     * @param funcName 当前函数名
     * @param dimGroup 需要检查的函数参数
     * @param funKey 当前函数所在在函数缓存 map中的 key
     */
    default void checkDimGroup(CheckEnvironment env,String funcName, FunctionItemEnum dimGroup,String funKey){
        // A function must be registered under funKey; the check runs only when that function has a
        // value for the dimension group parameter.
        IRuleFunction function=env.getFunctionMap().get(funKey);
        Map<String, Object> allValues = function.getAllVals();
        if(allValues.containsKey(dimGroup.getKey())){
            String dimGroupStr = (String) allValues.get(dimGroup.getKey());
            FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(dimGroupStr, FormulaMemberPojo.class);
            // 校验维度组内科目所在维度集的维度

            checkDateSetDim(env,formulaMemberPojo.getRefDimMembers(),null,funcName);

            // 判断是否包含其他维度集中的维度
            Set<String> dimSet = formulaMemberPojo.getRefDimMembers().stream().map(DimMemberPojo::getDimNumber).collect(Collectors.toSet());
            Long rangeDataSetId = env.getRangeDataSetId();
            IModelCacheHelper modelCache = env.getModelCache();
            // With a range dataset set, any referenced dimension outside it is reported, joined by
            // commas, in the thrown error.
            if(IDUtils.isNotEmptyLong(rangeDataSetId)){
                List<Dimension> dimensionList = modelCache.getDimensionList(rangeDataSetId);
                Set<String> dimSetByDataset = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                // 去掉存在的
                dimSet.removeAll(dimSetByDataset);
                // 判断是否包含其他维度集中的维度
                if(CollectionUtils.isNotEmpty(dimSet)){
                    ParseExceptionCatcher.throwDimGroupException(funcName,StringUtils.join(dimSet,","),env.getParentToolEnum().getCode());
                }
            }
            
            // Under a range-function parent, a referenced account must also belong to the rule's
            // own dataset.
            if(ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())){
                // 如果是降维函数,判断科目是否在别的模型
                DimMemberPojo accountDimMemPojo = formulaMemberPojo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
                if(accountDimMemPojo!=null){
                    Member accountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountDimMemPojo.getNumber());
                    if(!env.getDataSetId().equals(accountMem.getDatasetId())){
                        throw new ParseException(ParseExceptionCatcher.loadNotDataSetString());
                    }
                }
            }
        }
    }

    default void checkStrFuncUsage(CheckEnvironment env, String funcName) {
        IExpress parentExpress = env.getParentExpress();
        // A MemberFun parent counts like an if-condition context and permits the string function.
        boolean parentIsMemFun = parentExpress instanceof MemberFun;
        // 判断是否能使用在 if_condition/if_conditionto(if_between)/!=/=
        boolean oper = !env.isIfCondition() && !parentIsMemFun;
        // 判断规则父级是否的特殊功能
        boolean tool=!ToolEnum.getCanNestedStringFunctionBoolean(env.getSpParentToolEnum());
        // 判断度量是不是 text类型和枚举
        boolean notTextOrEnumMetric=!env.isTextOrEnumMetricDataType();
        // 不能使用在 if_condition/if_conditionto(if_between)/!=/=
        if (oper && tool && notTextOrEnumMetric) {
            ParseExceptionCatcher.throwIfConditionOrSomeFuncException(funcName);
        }
    }
    
    default Set<String> getStrFuncRuleEnlarge(Map<String, Set<String>> leftMembers, String dimNumber) {
        // 有多维度范围成员时
        Set<String> leftMember = leftMembers.get(dimNumber);
        // A dimension with exactly one left member cannot enlarge the rule, so null is returned; a
        // missing, empty or multi-member range falls through.
        if (!CollectionUtils.isEmpty(leftMember) && leftMember.size() <= 1) {
            return null;
        }
        // 维度不为空
        if (org.apache.commons.lang3.StringUtils.isNotBlank(dimNumber)) {
            return (Sets.newHashSet(dimNumber));
        }
        return null;
    }


}
