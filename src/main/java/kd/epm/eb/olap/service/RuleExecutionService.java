package kd.epm.eb.olap.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteLogStatusEnum;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.rule.execute.RulePushStatusEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.RuleTraceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleExecutionRequest;
import kd.epm.eb.olap.impl.bizrule.entity.RuleInstanceDetailBigText;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;

import org.apache.commons.collections4.MapUtils;

/**
 * The rule chain (service "RuleExecutionService" of the dispatcher): after cells change, runs the enabled rules of
 * the business model whose right side reads them, and the rules after those, in dependency order, each on the
 * range the change reaches, through the same calculation as OlapCommService.calcAndSave. Each run is logged
 * (eb_rule_instance_log with one eb_rule_inst_detail_log per rule run) so that RuleRetryService can run a failed
 * one again.
 */
public class RuleExecutionService {

    private static final Log log = LogFactory.getLog(RuleExecutionService.class);

    /**
     * The chain set off by a report: by its own rules (REFRESH, ANALYSIS), where the rules bound to the template
     * are left to the report, which runs them itself in order, or by a save (DEPEN).
     */
    public void executeRuleChain(RuleTemplateInfo ruleTemplateInfo, Long datasetId, Long modelId, List<BGCell> changedCells,
                                 String exeType, Options options) {
        RuleExecutionRequest request = new RuleExecutionRequest();
        request.setModelId(modelId);
        request.setDatasetId(datasetId);
        request.setCells(changedCells);
        request.setExeType(exeType);
        // Rules are skipped only for REFRESH or ANALYSIS with a template id. A save runs every
        // enabled rule.
        Set<Long> skipRuleIds = Collections.emptySet();
        boolean byReportRules = RuleExecuteTypeEnum.REFRESH.getType().equals(exeType) || RuleExecuteTypeEnum.ANALYSIS.getType().equals(exeType);
        if (ruleTemplateInfo != null && ruleTemplateInfo.getTemplateId() != null && byReportRules) {
            skipRuleIds = RuleService.getInstance().getDirectRuleByTempId(ruleTemplateInfo.getTemplateId());
        }
        executeChain(request, options, skipRuleIds);
    }

    /** The chain of changed cells, such as a retry of a failed run (REPEAT_CALC), which fails when a rule fails. */
    public void executeRuleChain(RuleExecutionRequest request, Options options) {
        executeChain(request, options, Collections.emptySet());
    }

    private void executeChain(RuleExecutionRequest request, Options options, Set<Long> skipRuleIds) {
        List<BGCell> cells = request.getCells();
        // With no changed cells, nothing runs and no log is written.
        if (cells == null || cells.isEmpty()) {
            return;
        }
        Long modelId = request.getModelId();
        Long datasetId = request.getDatasetId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        // Only rules whose status is TRUE take part; a null status counts as disabled.
        List<RuleDto> rules = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList().stream()
                .filter(rule -> Boolean.TRUE.equals(rule.getStatus()) && !skipRuleIds.contains(rule.getId()))
                .collect(Collectors.toList());
        if (rules.isEmpty()) {
            return;
        }
        Map<String, Set<String>> dataScope = new LinkedHashMap<>(16);
        // The scope is the union per dimension, so it covers combinations no cell had. For
        // example, cells (E1, P1) and (E2, P2) give {E1, E2} × {P1, P2}.
        for (BGCell cell : cells) {
            cell.getMemberMap().forEach((dim, member) -> dataScope.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(member));
        }
        // A non-empty view map from the options wins over the dataset's views.
        Map<String, Long> viewMap = options != null && MapUtils.isNotEmpty(options.getViewMap()) ? options.getViewMap()
                : modelCache.getViewsByDataSet(datasetId);
        // the changed cells act as the left side of a rule (id 0, no rule has it) that the chain starts from
        RuleDto changed = new RuleDto();
        changed.setId(0L);
        changed.setNumber("changedCells");
        changed.setDataSetId(datasetId);
        RuleTraceHelper.RuleTraceContext ctx = new RuleTraceHelper.RuleTraceContext(dataScope, rules, new RuleBo(changed), modelCache);
        ctx.setViewMap(viewMap);
        ctx.setBpMemberYearMap(modelCache.getBpMemberYearMap());
        ctx.setCurrOffsetMemStr("");
        // a rule reading through a period offset is run at the periods that read the changed ones, not at those
        if (rules.stream().anyMatch(rule -> MapUtils.isNotEmpty(rule.getOffsetMap()))) {
            ctx.setOffsetDims(new LinkedHashSet<>(Collections.singleton(SysDimensionEnum.BudgetPeriod.getNumber())));
        }
        List<RuleNodeBo> nodes = new ArrayList<>(16);
        RuleTraceHelper.findRightRules(ctx, new RuleNodeBo("0", changed,
                new AlgoCalcRequest(modelId, datasetId, viewMap, dataScope, Collections.emptyList())), nodes);
        // When no rule reads the changed cells, nothing is logged.
        if (nodes.isEmpty()) {
            return;
        }
        String dataScopeJson = JSON.toJSONString(dataScope);
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("eb_rule_instance_log");
        logObj.set("model", modelId);
        logObj.set("traceid", UUID.randomUUID().toString());
        logObj.set("exetype", request.getExeType());
        logObj.set("executestatus", RuleExecuteLogStatusEnum.EXECUTING.getCode());
        logObj.set("createtime", TimeServiceHelper.now());
        logObj.set("opdate", TimeServiceHelper.now());
        logObj.set("retrynumber", 0);
        logObj.set("retrysrctraceid", request.getRetrySrcTraceid());
        // The log is saved as EXECUTING before any rule runs, so a run cut short stays visible
        // with that status.
        SaveServiceHelper.save(new DynamicObject[]{logObj});
        List<String> errors = new ArrayList<>(1);
        // Nodes run in the order findRightRules added them. A failure does not stop the later
        // nodes, which read whatever the earlier ones saved.
        for (RuleNodeBo node : nodes) {
            AlgoCalcRequest calcRequest = node.getCalcRequest();
            Options calcOptions = new Options();
            calcOptions.setViewMap(viewMap);
            calcOptions.setBpMemberYearMap(modelCache.getBpMemberYearMap());
            if (options != null) {
                calcOptions.setUseAnalysis(options.getUseAnalysis());
                calcOptions.setAnalysisContext(options.getAnalysisContext());
            }
            calcRequest.setOptions(calcOptions);
            String error = null;
            try {
                // Each rule saves its own results, and a later failure does not undo them.
                OlapCommService.getInstance().calcAndSave(calcRequest);
            } catch (Exception e) {
                log.error("rule chain: rule " + node.getRuleDto().getNumber() + " failed", e);
                error = node.getRuleDto().getNumber() + ":" + e.getMessage();
                errors.add(error);
            }
            RuleInstanceDetailBigText bigText = new RuleInstanceDetailBigText();
            bigText.setExescope(JSON.toJSONString(calcRequest.getMemberInfo()));
            bigText.setDatascope(dataScopeJson);
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("eb_rule_inst_detail_log");
            // One detail row is saved per node, keeping its execution scope, so a failed node can
            // be run again.
            detail.set("logid", logObj.getLong("id"));
            detail.set("rule", node.getRuleDto().getId());
            detail.set("pushstatus", error == null ? RulePushStatusEnum.SUCCESS.getCode() : RulePushStatusEnum.FAIL.getCode());
            detail.set("datascope", dataScopeJson);
            detail.set("executelog", GZIPUtils.zipAndBase64(JSON.toJSONString(bigText)));
            detail.set("errormsg", error);
            SaveServiceHelper.save(new DynamicObject[]{detail});
        }
        // The run is FAIL when any rule failed, even though the others' results were saved.
        logObj.set("executestatus", errors.isEmpty() ? RuleExecuteLogStatusEnum.SUCCESS.getCode() : RuleExecuteLogStatusEnum.FAIL.getCode());
        SaveServiceHelper.save(new DynamicObject[]{logObj});
        // other callers have saved their cells already: a failed rule is kept for the retry rather than undoing them
        if (!errors.isEmpty() && RuleExecuteTypeEnum.REPEAT_CALC.getType().equals(request.getExeType())) {
            throw new KDBizException(ResManager.loadResFormat("业务规则依赖计算出错：%1", "RuleExecutionService_0", "epm-eb-olap",
                    String.join(";", errors)));
        }
    }
}
