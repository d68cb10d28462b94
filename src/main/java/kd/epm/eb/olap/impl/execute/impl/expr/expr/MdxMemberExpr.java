/*
 * Renders one right-hand member reference of a budget rule, identified by `name`, into several
 * forms. It produces MDX tuple or set text (`toMdx`, `toLeftMdx`), a "dim@member" string form
 * (`toShrekString`, `toLeftShrekString`) and a display panel, and it checks type rules while a
 * formula is parsed. At execution time it works out the member ranges the reference needs
 * (`analyzeRange`) and which left dimensions must be enlarged (`checkRuleEnlarge`). Every path
 * starts by resolving `name` against maps held by the environment, evaluator or rule DTO, so the
 * name must be set before any of these calls. One field, `leafRightRefMemberMap`, caches leaf
 * expansions per dimension for the life of the instance.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.shrek.service.ShrekExecuteServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.olap.service.AlgoCalcUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class MdxMemberExpr implements IExpress {

    /**
     * Used only to warn when the global hash-join parameter cannot be read in toShrekString.
     */
    private static final Log log = LogFactory.getLog(MdxMemberExpr.class);

    /**
     * Key matched against the environment's right-item, rule-member and formula-pojo maps and
     * against RuleRightItemDto.getMemberKey; it stays null until the constructor or setName
     * supplies it.
     */
    private String name = null;

    public MdxMemberExpr() {
    }

    public MdxMemberExpr(String name) {
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The environment-free return type is fixed as Numeric; the CheckEnvironment overload below
     * derives the real type from the metric member.
     */
    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    /**
     * The wrapper depends on the case. A linked item from another model gets LinkValue("id"," ...
     * "). A member set (memberCollectionBoolean true) gets "(" with '*' separators, ToNumber mode
     * gets "ToNumber((" and every other case gets "Value(". Tuple parts are separated by ','. The
     * closing text is chosen at the end from the first character of the built text, so the prefix
     * and the suffix must stay in step.
     */
    public String toMdx(Environment env, boolean memberCollectionBoolean) {
        RuleRightItemDto rightItemDto = getRightItemDto(env);

        Set<String> fixDimension = env.getFixDimension();
        IModelCacheHelper modelCache = env.getModelCache();

        Long currentMemberBizModelId = rightItemDto.getDataSetId();
        Map<String, Long> ruleViewMap = env.getRuleDto().getViewMap();

        // Collectors.toMap without a merge function throws IllegalStateException if two formula
        // members share a dimension number, so each dimension may appear at most once in the item.
        Map<String, FormulaMemberDto> formulaMemberMap = rightItemDto.getFormulaMemberList().stream()
                .collect(Collectors.toMap(x -> x.getDimNumber(), x -> x));
        StringBuilder mdxSb = new StringBuilder();
        if (currentMemberBizModelId != null) {
            // 内模交互
            if (!currentMemberBizModelId.equals(env.getBizModelId()) && env.getNeedLink()) {
                fixDimension = env.getOtherCubeFixDimension().get(currentMemberBizModelId);
                mdxSb.append("LinkValue(\"").append(currentMemberBizModelId).append("\",\"");
            } else {
                if (memberCollectionBoolean) {
                    mdxSb.append("(");
                } else {
                    if (env.getToNumber()) {
                        mdxSb.append("ToNumber((");
                    } else {
                        mdxSb.append("Value(");
                    }
                }
            }
            // The account member is written first and is looked up with a null view. It is skipped
            // when Account is fixed, and the loop below always skips Account so it is never
            // written twice.
            if (!fixDimension.contains(SysDimensionEnum.Account.getNumber())) {
                FormulaMemberDto accountMemberDto = formulaMemberMap.get(SysDimensionEnum.Account.getNumber());
                if (accountMemberDto != null) {
                    String dimShortNumber = accountMemberDto.getDimShortNumber();
                    Member accountMember = modelCache.getMember(accountMemberDto.getDimNumber(), null,
                            accountMemberDto.getNumber());
                    String longNumber = accountMember.getLongNumber();
                    mdxSb.append(ParseUtils.genLongNumberMdx(dimShortNumber, longNumber));
                    // '*' joins members into a set for collection use; ',' builds a tuple for a
                    // single value.
                    if (memberCollectionBoolean) {
                        mdxSb.append("*");
                    } else {
                        mdxSb.append(",");
                    }
                }
            }
        } else {
            // Without a dataset id, the account is written as the literal ${account} placeholder.
            // This happens only when Account is the calc dimension, is not fixed and ToNumber mode
            // is off; ToNumber mode writes no account part at all.
            if (fixDimension.contains(SysDimensionEnum.Account.getNumber())) {
                mdxSb.append("Value(");
            } else if (!SysDimensionEnum.Account.getNumber().equals(env.getCalcDimNumber())) {
                mdxSb.append("Value(");
            } else {
                if (env.getToNumber()) {
                    mdxSb.append("ToNumber((");
                } else {
                    mdxSb.append("Value(").append("${account}").append(",");
                    mdxSb.append("${account}");
                    if (memberCollectionBoolean) {
                        mdxSb.append("*");
                    } else {
                        mdxSb.append(",");
                    }
                }
            }
        }

        // 预算期间偏移和预算期
        if (env.getPeriodShift() != null) {
            //如果有year期间偏移
            if (rightItemDto.getPeriodOffset() != null) {
                appendPeriodShiftMdx(env, mdxSb, getRightItemPeriodOffsetMdx(env, rightItemDto));
            } else {
                String bpMemMdx;
                FormulaMemberDto formulaMemberDto = formulaMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                if (formulaMemberDto != null) {
                    bpMemMdx = ParseUtils.genLongNumberMdx(SysDimensionEnum.BudgetPeriod.getShortNumber(), formulaMemberDto.getLongNumber());
                } else {
                    bpMemMdx = "`BP`.CurrentMember";
                }
                appendPeriodShiftMdx(env, mdxSb, bpMemMdx);
            }

            if (memberCollectionBoolean) {
                mdxSb.append("*");
            } else {
                mdxSb.append(",");
            }

        } else if (rightItemDto.getPeriodOffset() != null) {
            //如果有year期间偏移
            mdxSb.append(getRightItemPeriodOffsetMdx(env, rightItemDto));
            if (memberCollectionBoolean) {
                mdxSb.append("*");
            } else {
                mdxSb.append(",");
            }
        }

        // Each remaining formula member adds one backtick path. Fixed dimensions are skipped, as
        // is BP when an offset or shift has already rendered it, and Account, which was handled
        // above.
        for (FormulaMemberDto formulaMemberDto : rightItemDto.getFormulaMemberList()) {
            String dimNumber = formulaMemberDto.getDimNumber();
            if (fixDimension.contains(dimNumber)) {
                continue;
            }
            //年偏移 mdx生成， 月偏移只在axis轴求值，不在表达式求值.
            if (rightItemDto.getPeriodOffset() != null && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                continue;
            }
            //通过bpShift计算时，有mdx计算bp的偏移
            if (env.getPeriodShift() != null && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                continue;
            }
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                continue;
            }

            Dimension dimension = modelCache.getDimension(dimNumber);
            // Members are resolved through the rule's view for the dimension; an unknown member
            // aborts rendering with the DTO's string form in the message.
            Member member = modelCache.getMember(dimNumber, ruleViewMap.get(dimNumber), formulaMemberDto.getNumber());
            if (member == null) {
                throw new KDBizException("member not found" + formulaMemberDto);
            }

            // For example, short number "ent" with long number "E!E1" gives `ent`.`E`.`E1`,
            // followed by ',' or '*'.
            mdxSb.append(genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber()));

            if (memberCollectionBoolean) {
                mdxSb.append("*");
            } else {
                mdxSb.append(",");
            }
        }
        // Default fill-in members for the item's biz model are appended after the formula members;
        // the map is keyed by the item's dataset id, which may be null for an item without one.
        if (MapUtils.isNotEmpty(env.getFillInDefaultMap())) {
            if (MapUtils.isNotEmpty(env.getFillInDefaultMap().get(currentMemberBizModelId))) {
                Map<String, Member> defaultMemberMap = env.getFillInDefaultMap().get(currentMemberBizModelId);
                Iterator<Map.Entry<String, Member>> iterator = defaultMemberMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Member> defaultMemberEntry = iterator.next();
                    String dimNumber = defaultMemberEntry.getKey();
                    Dimension dimension = modelCache.getDimension(dimNumber);
                    Member member = defaultMemberEntry.getValue();
                    mdxSb.append(genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber()));

                    if (memberCollectionBoolean) {
                        mdxSb.append("*");
                    } else {
                        mdxSb.append(",");
                    }
                }
            }
        }


        // Drops the trailing ',' or '*' left by the last appended part. This assumes at least one
        // member or offset part followed the prefix, because one character is removed either way.
        mdxSb.setLength(mdxSb.length() - 1);
        // For example, "ToNumber((`a`.`x`" closes as "ToNumber((`a`.`x`))", and
        // "LinkValue(\"12\",\"`a`.`x`" closes with \") to end the quoted second argument. Both "("
        // and "Value(" close with a single ')'.
        if (mdxSb.length() > 0) {
            if (mdxSb.charAt(0) == 'L') {
                mdxSb.append("\")");
            } else if (mdxSb.charAt(0) == 'T') {
                mdxSb.append("))");
            } else {
                mdxSb.append(")");
            }
        }
        return mdxSb.toString();
    }

    /**
     * Builds the right item's own offset on the current BP. For example, a plain offset of -1 in
     * model 5 gives "PeriodOffset(`BP`.CurrentMember,-1,'5','false')". The year-offset variant
     * also passes the item's define period, before the model id.
     */
    private String getRightItemPeriodOffsetMdx(Environment env, RuleRightItemDto rightItemDto) {
        StringBuilder mdxSb = new StringBuilder();
        if (rightItemDto.isYearOffsetVar()) {
            mdxSb.append("PeriodYearOffset(`BP`.CurrentMember,").append(rightItemDto.getPeriodOffset()).append(",")
                    .append("'").append(rightItemDto.getDefinePeriod()).append("'").append(",")
                    .append("'").append(env.getRuleDto().getModelId()).append("'").append(")");
        } else {
            mdxSb.append("PeriodOffset(`BP`.CurrentMember,").append(rightItemDto.getPeriodOffset()).append(",")
                    .append("'").append(env.getRuleDto().getModelId()).append("'").append(",")
                    .append("'").append("false").append("'").append(")");
        }
        return mdxSb.toString();
    }

    /**
     * Same PeriodOffset function as the item offset, but with the environment's shift and a 'true'
     * flag. For example, base `BP`.CurrentMember, shift 2 and model 5 give
     * "PeriodOffset(`BP`.CurrentMember,2,'5','true')". When the base is itself an offset
     * expression, the shift nests on top of it.
     */
    private void appendPeriodShiftMdx(Environment env, StringBuilder mdxSb, String bpMemMdx) {
        mdxSb.append("PeriodOffset(")
                .append(bpMemMdx)
                .append(",")
                .append(env.getPeriodShift())
                .append(",")
                .append("'")
                .append(env.getRuleDto().getModelId())
                .append("'")
                .append(",")
                .append("'")
                .append("true")
                .append("'")
                .append(")");
    }

    /**
     * The interface form always renders a tuple (',' separators) rather than a member set.
     */
    @Override
    public String toMdx(Environment env) {
        return toMdx(env, false);
    }

    /**
     * Builds exactly one Member panel from the rule-member entry stored under this name. A missing
     * entry is reported with the rule key so the user can re-edit the rule.
     */
    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
        ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(getName());
        if (ruleMemberBo == null) {
            throw new KDBizException(ResManager.loadResFormat("规则解析错误，无法找到key[%1]对应的数据库对象，请重新编制该规则[%2]", "",
                    "epm-eb-formplugin", getName(), env.getRuleKey()));
        }
        ExprPanel panel = new ExprPanel(getName(), ExprPanelType.Member, true);
        // A null value is kept as null instead of becoming the string "null".
        String val = ruleMemberBo.getValue() == null ? null : ruleMemberBo.getValue().toString();
        panel.addShowStringAndValue(ruleMemberBo.getName(), val);
        panels.add(panel);
        return panels;
    }

    /**
     * Renders the left-hand target. When Account is the calc dimension but the main dimension is
     * something else, the account is supplied later through the ${account} placeholder. Otherwise
     * the first member in the left set of the main dimension is used, as a full long-number path
     * if the dimension keeps its tree or as the bare member number if not.
     */
    public String toLeftMdx(Environment env) {
        Map<String, Set<String>> leftMembers = env.getLeftMembers();
        IModelCacheHelper modelCache = env.getModelCache();
        Map<String, Long> ruleViewMap = env.getRuleDto().getViewMap();

        Set<String> leftMember = leftMembers.get(env.getMainDimNumber());
        //如果左边科目维度成员为空，说明右边公式中包含了科目维度的业务规则成员
        if (SysDimensionEnum.Account.getNumber().equals(env.getCalcDimNumber())
                && !env.getMainDimNumber().equals(env.getCalcDimNumber())) {
            return "${account}";
        } else {
            Dimension dimension = modelCache.getDimension(env.getMainDimNumber());
            // Only the first element of the left member set is used; with more than one member,
            // which element that is depends on the set's iteration order.
            Member member = modelCache.getMember(env.getMainDimNumber(),
                    ruleViewMap.get(env.getMainDimNumber()), leftMember.iterator().next());
            if (member == null) {
                throw new KDBizException("member not found" + leftMember.iterator().next());
            }
            if(dimension.isKeepTree()) {
                return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber());
            } else {
                return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getNumber());
            }

        }
    }

    /**
     * Produces "dim@member" from the first left member of the main dimension, for example main
     * dimension "Account" with member "A1" gives "Account@A1".
     */
    public String toLeftShrekString(Environment env) {
        Map<String, Set<String>> leftMembers = env.getLeftMembers();
        String dimNumber = env.getMainDimNumber();
        Set<String> leftMember = leftMembers.get(dimNumber);
        String memberNumber = leftMember.iterator().next();
        return dimNumber + "@" + memberNumber;
    }

    /**
     * Same-cube items render as v('dim@num,...'), for example v('Account@A1,Entity@E1'). Items
     * from other cubes render as cube('cubeNumber','...'). Inside an analysis context a sandbox
     * cube name and an empty argument are also inserted: cube('C','S','','Account@A1').
     */
    @Override
    public String toShrekString(Environment env) {
        RuleRightItemDto rightItemDto = getRightItemDto(env);
        Long datasetId = rightItemDto.getDataSetId();
        StringBuilder mdxSb = new StringBuilder();

        // A null dataset id counts as the same cube, so such items always use the v(...) form.
        boolean crossCube = datasetId!= null && !datasetId.equals(env.getBizModelId());

        // 如果是跨模型，要加上cube('CubeNumber','')函数
        if(crossCube) {
            AnalysisContext analysisContext = OlapContext.getAnalysisContext();
            if(analysisContext != null) {
                Map<Long, String> analysisCubeMap = analysisContext.getAnalysisCubeMap();
                String sanBoxCubeName = MapUtils.getString(analysisCubeMap,datasetId);
                // Inside an analysis context every referenced dataset must have a sandbox cube
                // mapped; a blank name stops rendering.
                if(StringUtils.isBlank(sanBoxCubeName)) {
                    throw  new KDBizException("sanBox cubeName cannot be null");
                }
                mdxSb.append("cube('").append(env.getModelCache().getDataSet(datasetId).getCubeNumber()).append("','")
                        .append(sanBoxCubeName).append("','").append("','");
            } else {
                mdxSb.append("cube('").append(env.getModelCache().getDataSet(datasetId).getCubeNumber()).append("','");
            }
        } else {
            mdxSb.append("v('");
        }
        for (FormulaMemberDto formulaMemberDto : rightItemDto.getFormulaMemberList()) {
            String dimNumber = formulaMemberDto.getDimNumber();

            mdxSb.append(dimNumber).append("@").append(formulaMemberDto.getNumber()).append(",");
        }
        mdxSb.setLength(mdxSb.length() - 1);
        boolean useHashJoin=false;
        // A failed read or a non-Boolean value (the ClassCastException is caught here too) is
        // logged and leaves hash join off.
        try{
            useHashJoin= (Boolean)CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "use_hashjoin", () -> false);
        }catch (Exception ex){
            log.warn("get-use_hashjoin-error:",ex);
        }
        // The extra 'hashjoin' argument needs all three flags at once: cross-cube, enabled on the
        // environment and enabled globally.
        if(crossCube && env.isHashJoin() && useHashJoin) {
            mdxSb.append("','").append("hashjoin").append("')");
        } else {
            mdxSb.append("')");
        }
        return mdxSb.toString();
    }

    /**
     * Every rendering path goes through this lookup, so an unknown name fails early with a
     * localized message that carries the rule number.
     */
    private RuleRightItemDto getRightItemDto(Environment env) {
        RuleRightItemDto ruleRightItemDto = env.getRuleRightItemDtoMap().get(name);
        if (ruleRightItemDto == null) {
            throw new KDBizException(ResManager.loadResFormat("规则解析错误，无法找到key[%1]对应的数据库对象，请重新编制该规则[%2]", "",
                    "epm-eb-formplugin", getName(), env.getRuleDto().getNumber()));
        }
        return ruleRightItemDto;
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // 防止leftRange被修改，影响后续的计算
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);

        // A range already collected by the evaluator for this name short-circuits all analysis
        // below.
        if(evaluator.hasCollect(name)) {
            return evaluator.getCollect(name);
        }
        final Dataset dataSet = evaluator.getDataSet();
        final String[] dimensionNum = evaluator.getDimensionNum();
        IModelCacheHelper modelCache = evaluator.getModelCache();
        RuleDto ruleDto = evaluator.getRuleDto();

        List<RuleRightItemDto> rightItems = ruleDto.getRuleRightItemDto();
        // Only the first right item whose member key equals this name is used.
        Optional<RuleRightItemDto> first = rightItems.stream().filter(x -> x.getMemberKey().equals(name)).findFirst();

        // The presence of an offset entry for this name is what triggers budget-period shifting
        // and stops BP pruning further down.
        Integer offset =  ruleDto.getOffsetMap().get(name);
        boolean hasPeriodOffSet = offset != null ? true : false;

        // 右边公式就是科目项自己，不能展开，本身就是最细的了
        if (! first.isPresent()) {
            // The left range is analysed as it stands on the evaluator's dataset, with no
            // dimensions skipped.
            return ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(), dataSet, null, newLeftRange);
        } else {
            RuleRightItemDto ruleRightItemDto = first.get();

            Optional<FormulaMemberDto> accountOptional = ruleRightItemDto.getFormulaMemberList().stream()
                    .filter(x -> SysDimensionEnum.Account.getNumber().equals(x.getDimNumber())).findFirst();

            Dataset currentDataSet;
            String[] currentDimensionNum;
            // The right side is analysed against the dataset that owns the referenced account
            // member. When that is another dataset, its own dataset object and dimension list are
            // loaded, so only that cube's dimensions take part.
            if (accountOptional.isPresent()) {
                FormulaMemberDto formulaMemberDto = accountOptional.get();
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                        formulaMemberDto.getNumber());
                Long currentDataSetId = accountMember.getDatasetId();
                if (dataSet.getId().equals(currentDataSetId)) {
                    currentDataSet = dataSet;
                    currentDimensionNum = dimensionNum;
                } else {
                    currentDataSet = DatasetServiceHelper.getInstance().getDataSet(currentDataSetId);
                    currentDimensionNum = modelCache.getDimensionNums(currentDataSetId);
                }
            } else {
                currentDataSet = dataSet;
                currentDimensionNum = dimensionNum;
            }

            // Referenced members are expanded to leaves unless a metric is found that does not
            // aggregate. The metric comes from the item itself, or else from the first metric in
            // the left range; with no metric found, expansion is the default.
            boolean metricHasAgg = true;
            Member metricMember = null;
            Optional<FormulaMemberDto> metricoptional = ruleRightItemDto.getFormulaMemberList().stream()
                    .filter(x -> SysDimensionEnum.Metric.getNumber().equals(x.getDimNumber())).findFirst();
            String metricDimNumber = SysDimensionEnum.Metric.getNumber();
            if (metricoptional.isPresent()) {
                FormulaMemberDto formulaMemberDto = metricoptional.get();
                metricMember = modelCache.getMember(metricDimNumber, null,
                        formulaMemberDto.getNumber());
            } else {
                Set<String> leftR = newLeftRange.get(metricDimNumber);
                if (CollectionUtils.isNotEmpty(leftR)) {
                    String number = leftR.iterator().next();
                    metricMember = modelCache.getMember(metricDimNumber, null,
                            number);
                }
            }
            if (metricMember != null) {
                metricHasAgg = metricMember.hasAgg();
            }

            // 右公式合并成一个map
            Map<String, Set<String>> rightRefMemberMap = ruleRightItemDto.getRefMemberMap();
            Map<String, Set<String>> rightExecuteList = new HashMap<>(16);
            // 左边科目也涉及到的维度成员求交集

            for (String dimNumber : currentDimensionNum) {
                Set<String> leftR = newLeftRange.get(dimNumber);
                Set<String> rightRefMembers = rightRefMemberMap.get(dimNumber);

                if (CollectionUtils.isEmpty(leftR) && rightRefMembers == null) {
                    // 未涉及到的维度不执行
                } else {
                    if (rightRefMembers != null) {
                        // 有聚合
                        if (metricHasAgg) {
                            Set<String> leafMembers = getLeafMembers(modelCache, currentDataSet, dimNumber, rightRefMembers, evaluator);
                            rightExecuteList.put(dimNumber, leafMembers);
                        } else {
                            rightExecuteList.put(dimNumber, rightRefMembers);
                        }
                    } else {
                        rightExecuteList.put(dimNumber, leftR);
                    }
                }

            }

            // 计算预测偏移
            Set<String> skipDim = getSkipDim(evaluator, modelCache, ruleDto, offset, hasPeriodOffSet, rightExecuteList);

            // Trims the right-side ranges against the current dataset, skipping BP when an offset
            // is present. An empty result means no data is needed, so an empty map is returned.
            Map<String, Set<String>> hasTrimRightMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(), currentDataSet, skipDim, rightExecuteList);

            if (hasTrimRightMap.isEmpty()) {
                return new HashMap<>(1);
            }

            // 经过右公式的计算没有删除,说明需要这些值或对应的子节点来进行计算
            Map<String, Set<String>> returnBackLeftTrimRange = Maps.newHashMapWithExpectedSize(dimensionNum.length);
            for (String dimNumber : dimensionNum) {
                Set<String> rightRefMembers = rightRefMemberMap.get(dimNumber);
                // 有期间偏移时预算期不作剪枝处理
                if(hasPeriodOffSet && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)){
                    returnBackLeftTrimRange.put(dimNumber, newLeftRange.get(dimNumber));
                } else {
                    if (rightRefMembers != null) {
                        returnBackLeftTrimRange.put(dimNumber, newLeftRange.get(dimNumber));
                    } else {
                        Set<String> value = hasTrimRightMap.get(dimNumber);
                        if (value == null) {
                            value = newLeftRange.get(dimNumber);
                        }
                        if (value == null) {
                            throw new KDBizException("rule(" + ruleDto.getNumber() + ")'s dim(" + dimNumber + "is null ," +
                                    "please reedit this rule.");
                        }
                        returnBackLeftTrimRange.put(dimNumber, value);
                    }
                }
            }

            if (rightRefMemberMap.containsKey(evaluator.getPartDimension())) {
            }

            return returnBackLeftTrimRange;
        }

    }

    /**
     * 当右公式有预测偏移时, 偏移维度不需要参与右公式成员的计算
     */
    private Set<String> getSkipDim(Evaluator evaluator, IModelCacheHelper modelCache, RuleDto ruleDto, Integer offset, boolean hasPeriodOffSet, Map<String, Set<String>> rightExecuteList) {

        if(ruleDto == null || rightExecuteList == null){
            throw new KDBizException("Invalid input parameters.");
        }
        Set<String> skipDim = null;
        if (hasPeriodOffSet) {
            skipDim = Sets.newHashSet(SysDimensionEnum.BudgetPeriod.getNumber());

            Set<String> leftBps = rightExecuteList.get(SysDimensionEnum.BudgetPeriod.getNumber());

            if (CollectionUtils.isNotEmpty(leftBps)) {
                Boolean isYearOffset = ruleDto.getYearOffsetMap().getOrDefault(name, false);
                Set<String> offSetMembers;
                if(isYearOffset){
                    String definePeriod = ruleDto.getDefinePeriodMap().get(name);
                    offSetMembers = AlgoCalcUtils.calcBpByYearOffsetVar(modelCache, leftBps, offset, definePeriod, false, evaluator.getBpMemberYearMap());
                }
                else{
                    offSetMembers = AlgoCalcUtils.calcBp(leftBps, modelCache, offset);
                }
                rightExecuteList.put(SysDimensionEnum.BudgetPeriod.getNumber(), offSetMembers);
            }
        }
        return skipDim;
    }

    /**
     * Cache of leaf members per dimension, keyed only by dimension number and kept for the life of
     * this instance. The referenced members passed on the first call for a dimension decide its
     * entry; later calls with other members still get that first result.
     */
    private Map<String, Set<String>> leafRightRefMemberMap = Maps.newHashMapWithExpectedSize(4);

    // 因为右边系统一定要求最细 这儿做下缓存
    private Set<String> getLeafMembers(IModelCacheHelper modelCache, Dataset currentDataSet, String dimNumber,
            Set<String> rightRefMembers, Evaluator evaluator) {
        // A member without a mapped view is looked up with view id 0; leaf members add their own
        // number, and parents contribute all their leaf numbers.
        return leafRightRefMemberMap.computeIfAbsent(dimNumber, (v) -> {
            Set<String> leafMembers = new HashSet<>(16);
            for (String rightRefMember : rightRefMembers) {
                Long viewId = evaluator.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
                Member member = modelCache.getMember(dimNumber, viewId, rightRefMember);
                if (member.isLeaf()) {
                    leafMembers.add(member.getNumber());
                } else {
                    leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                }
            }
            return leafMembers;
        });
    }

    /**
     * Collects left dimensions that must be enlarged because the left side has zero or several
     * members in them. Candidates are dimensions named by this right item, plus, when the account
     * belongs to another dataset, dimensions that dataset lacks. If no right item matches this
     * name, the result is empty.
     */
    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        Long dataSetId = evaluator.getRuleDto().getDataSetId();
        Set<String> dimNumbers = evaluator.getDimNumbers();
        RuleDto ruleDto = evaluator.getRuleDto();
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();

        List<RuleRightItemDto> rightItems = ruleDto.getRuleRightItemDto();
        Optional<RuleRightItemDto> first = rightItems.stream().filter(x -> x.getMemberKey().equals(name)).findFirst();
        Set<String> collect = Sets.newLinkedHashSet();

        if (first.isPresent()) {

            RuleRightItemDto ruleRightItemDto = first.get();
            List<FormulaMemberDto> formulaMemberList = ruleRightItemDto.getFormulaMemberList();

            // Unlike toMdx, duplicate dimension entries are tolerated here and the first one wins.
            Map<String, FormulaMemberDto> formulaMemberDtoMap = formulaMemberList.stream().collect(
                    Collectors.toMap(FormulaMemberDto::getDimNumber, v -> v, (v1, v2) -> v1));
            // Starts from the rule's dataset and switches to the account member's dataset when the
            // item names an account.
            Long currentDataSetId = dataSetId;
            IModelCacheHelper modelCache = evaluator.getModelCache();
            FormulaMemberDto accFormulaMemberDto = formulaMemberDtoMap.get(SysDimensionEnum.Account.getNumber());
            if (accFormulaMemberDto != null) {
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                        accFormulaMemberDto.getNumber());
                currentDataSetId = accountMember.getDatasetId();
            }
            Set<String> rightDims = modelCache.getDimensionList(currentDataSetId).stream().map(BaseCache::getNumber)
                    .collect(Collectors.toSet());

            // 左边维度中 右公式是自由维度
            for (String dimNumber : dimNumbers) {
                // 右公式中涉及到的规则含有的维度都不要放大
                FormulaMemberDto formulaMemberDto = formulaMemberDtoMap.get(dimNumber);
                if (formulaMemberDto != null) {
                    addRuleEnlargeDim(leftMembers, collect, dimNumber);
                } else if (!dataSetId.equals(currentDataSetId) && !rightDims.contains(dimNumber)) {
                    addRuleEnlargeDim(leftMembers, collect, dimNumber);
                }
            }
        }

        return collect;
    }

    /**
     * For example, left Entity {E1,E2} or an absent/empty Entity set is collected, while a single
     * member {E1} is not.
     */
    private void addRuleEnlargeDim(Map<String, Set<String>> leftMembers, Set<String> collect, String dimNumber) {
        Set<String> leftMember = leftMembers.get(dimNumber);
        if (CollectionUtils.isEmpty(leftMember) || leftMember.size() > 1) {
            collect.add(dimNumber);
        }
    }

    /**
     * The member key and its reference dimension are registered on the environment before any
     * validation, so they are recorded even when a later check throws.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        FormulaPojo formulaPojo = env.getFormulaPojoMap().get(getName());
        if (formulaPojo == null) {
            throw new ParseException(
                    ResManager.loadKDString("输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin"));
        }
        IModelCacheHelper modelCache = env.getModelCache();
        env.addMemberRefDimension(name, env.getMainDimNumber());

        List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
        env.addRightMemberKeys(getName());
        // Inside range functions the account member must belong to the environment's dataset. It
        // is looked up by number when Account is the main dimension, and otherwise by id from the
        // non-main members.
        if (ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            if (SysDimensionEnum.Account.getNumber().equals(env.getMainDimNumber())) {
                Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                        formulaPojo.getNumberString());
                if (member == null || !member.getDatasetId().equals(env.getDataSetId())) {
                    throw new ParseException(ParseExceptionCatcher.loadNotDataSetString());
                }
            } else if (notMainMemberList != null) {
                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                    String dimNumber = formulaMembPojo.getDimNumber();
                    if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                        String memberIdString = formulaMembPojo.getMemberIdString();
                        Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                                Long.valueOf(memberIdString));
                        if (member == null || !member.getDatasetId().equals(env.getDataSetId())) {
                            throw new ParseException(ParseExceptionCatcher.loadNotDataSetString());
                        }
                    }
                }
            }
        }

        // A Date-typed reference is only allowed in an if condition, in year/month context, or
        // when a date metric is being assigned.
        if (!env.isIfCondition() && !env.isYearOrMonth() && !env.isDateMetricDataType()) {
            if (FunReturnType.Date == this.getReturnType(env)) {
                throw new ParseException(ResManager.loadKDString(
                        "日期类型的度量只能用于if函数的条件判断或者month、year、DateDif函数或者日期赋值中", "RuleManagePlugin2_92",
                        "epm-eb-formplugin"));
            }
        }

        // Outside if conditions, a type that is neither Numeric nor Date must be String, and then
        // only where a text or enum metric is assigned. Date cases fall through here because they
        // were already checked above.
        if (!env.isIfCondition() && FunReturnType.Numeric != this.getReturnType(env)) {
            if (FunReturnType.Date != this.getReturnType(env)) {
                if (!env.isTextOrEnumMetricDataType() || FunReturnType.String != this.getReturnType(env)) {
                    throw new ParseException(ResManager.loadKDString("文本和枚举类型的度量只能用于if函数的条件判断或者文本赋值中",
                            "RuleManagePlugin2_91", "epm-eb-formplugin"));
                }
            }
        }
    }

    /**
     * Falls back to the type of the left metric whenever this reference is the left member itself,
     * names no metric member, or the metric cannot be found. Otherwise it maps the metric member's
     * own data type.
     */
    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        String name = this.getName();
        FormulaPojo formulaPojo = env.getFormulaPojoMap().get(name);
        if (formulaPojo == null) {
            throw new ParseException(
                    ResManager.loadKDString("输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin"));
        }
        FunReturnType leftReturnType = FunReturnType.getType(env.getMetricDataType());
        if (name.equals(env.getLeftMemKey())) {
            return leftReturnType;
        }
        Member member;
        // When Metric is the main dimension the metric is the formula's own number; otherwise it
        // is the first Metric entry among the non-main members.
        if (SysDimensionEnum.Metric.getNumber().equals(env.getMainDimNumber())) {
            IModelCacheHelper modelCache = env.getModelCache();
            member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null,
                    formulaPojo.getNumberString());
        } else {
            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            if (notMainMemberList == null || notMainMemberList.isEmpty()) {
                return leftReturnType;
            }
            Optional<FormulaMembPojo> optional = notMainMemberList.stream()
                    .filter(membPojo -> SysDimensionEnum.Metric.getNumber().equals(membPojo.getDimNumber()))
                    .findFirst();
            if (!optional.isPresent()) {
                return leftReturnType;
            }
            FormulaMembPojo formulaMembPojo = optional.get();
            String numberString = formulaMembPojo.getNumberString();
            IModelCacheHelper modelCache = env.getModelCache();
            member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null,
                    numberString);
        }
        if (member == null) {
            return leftReturnType;
        }

        return FunReturnType.getType(member.getDatatype());
    }

    /**
     * Splits the long number on '!' and quotes each segment, for example short number "acct" with
     * "A!B" gives `acct`.`A`.`B`.
     */
    private String genLongNumberMdx(String dimShortNumber, String longNumber) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("`").append(dimShortNumber).append("`");
        String[] split = longNumber.split("!");
        for (String number : split) {
            stringBuilder.append(".").append("`").append(number).append("`");
        }
        return stringBuilder.toString();
    }
}
