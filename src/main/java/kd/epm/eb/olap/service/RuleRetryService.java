/*
 * Retries rule executions whose log records failed, or that have been stuck as executing for more
 * than two hours. A per-model distributed lock keeps one retry pass running at a time. The lock is
 * taken on the caller's thread and released in a pool thread once the pass ends. For each chosen
 * log record, every failed push detail is turned back into a data scope, cleaned of members the
 * model no longer has, queried as cells and sent again as a repeat calculation. After that the
 * record's retry count and status are written back in one update.
 */
package kd.epm.eb.olap.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteLogStatusEnum;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.rule.execute.RulePushStatusEnum;
import kd.epm.eb.common.rule.execute.RuleRetryStatusEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.LogBillUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleExecutionRequest;
import kd.epm.eb.olap.impl.bizrule.entity.RuleInstanceDetailBigText;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class RuleRetryService {

    private static final Log log = LogFactory.getLog(RuleRetryService.class);

    private RuleRetryService() {
    }

    /**
     * An enum singleton: the JVM creates INSTANCE, and with it the service, only once.
     */
    private enum Singleton {
        INSTANCE;
        private final RuleRetryService instance = new RuleRetryService();
    }

    public static RuleRetryService getInstance() {
        return Singleton.INSTANCE.instance;
    }

    /**
     * 重试中间层规则执行报错的记录
     */
    public void retryErrorCalc(Long modelId, IModelCacheHelper modelCache) {
        QFilter qf = new QFilter("model", "=", modelId);
        // retrynumber < 1 picks only records never retried; the count goes up after each pass, so
        // this overload retries a record at most once.
        qf.and("retrynumber", "<", 1);
        qf.and("executestatus", "in", Arrays.asList(RuleExecuteLogStatusEnum.EXECUTING.getCode(), RuleExecuteLogStatusEnum.FAIL.getCode()));
        retryErrorCalc(qf, modelCache);
    }

    /**
     * 重试中间层规则执行报错的记录
     */
    public void retryErrorCalc(QFilter qf, IModelCacheHelper modelCache) {
        Long modelId = modelCache.getModelobj().getId();
        // The lock name has the model id in it, so passes for different models can run at the same
        // time.
        DLock lock = DLock.create("eb_rule_retryErrorCalc_" + modelId, ResManager.loadKDString("依赖计算重试锁", "RuleRetryService_0", "epm-eb-olap"));
        lock.fastMode();
        // tryLock does not wait; if another pass for this model holds the lock, this call logs the
        // failure and returns without doing anything.
        if (!lock.tryLock()) {
            log.info("依赖计算重试锁获取失败");
            return;
        }
        // The work runs asynchronously, so retryErrorCalc returns before any retry is done, and
        // the finally block below frees the lock when the pool task ends.
        EpmThreadPools.RULE_CALL_EXECUTION_POOL.execute(() -> {
            try {
                DynamicObjectCollection logs = LogBillUtils.query("eb_rule_instance_log",
                        "id,opdate,executestatus,createtime,traceid,retrysrctraceid,retrynumber,retrystatus",
                        qf.toArray());
                List<DynamicObject> logMainList = logs.stream().filter(e -> {
                    // Records that already carry a retry source trace id are skipped, so retry
                    // records are not retried themselves.
                    if (StringUtils.isNotBlank(e.getString("retrysrctraceid"))) {
                        return false;
                    }
                    String executestatus = e.getString("executestatus");
                    if (RuleExecuteLogStatusEnum.FAIL.getCode().equals(executestatus)) {
                        return true;
                    } else if (RuleExecuteLogStatusEnum.EXECUTING.getCode().equals(executestatus)) {
                        Date createtime = e.getDate("createtime");
                        Date twoHoursLater = DateUtils.addHours(createtime, 2);
                        Date now = new Date();
                        // An executing record counts as stuck only once two hours have passed
                        // since createtime: one created at 10:00 is picked up by a pass after
                        // 12:00 but not at 11:30.
                        return twoHoursLater.getTime() < now.getTime();
                    }
                    return false;
                }).collect(Collectors.toList());
                for (DynamicObject logMainObj : logMainList) {
                    QFilter qfDet = new QFilter("logid", "=", logMainObj.getLong("id"));
                    // Only details whose push failed are run again; details that succeeded in the
                    // same record are left alone.
                    qfDet.and("pushstatus", "=", RulePushStatusEnum.FAIL.getCode());
                    DynamicObjectCollection logDets = LogBillUtils.query("eb_rule_inst_detail_log",
                            "pushstatus,datascope,executelog",
                            qfDet.toArray());

                    String traceid = logMainObj.getString("traceid");
                    boolean hasError = false;
                    for (DynamicObject logDet : logDets) {
                        String datascope = logDet.getString("datascope");

                        // 查询大字段取得更精确的范围数据
                        try {
                            String compress = logDet.getString("executelog");
                            // executelog holds the scope compressed and Base64-encoded; if
                            // decoding or parsing fails, the plain datascope column is used
                            // instead.
                            String unCompress = GZIPUtils.unZipAndBase64(compress);
                            RuleInstanceDetailBigText bigText = JSON.parseObject(unCompress, RuleInstanceDetailBigText.class);
                            if (bigText != null && StringUtils.isNotBlank(bigText.getExescope())) {
                                datascope = bigText.getDatascope();
                            }
                        } catch (Exception e) {
                            // ignore
                        }

                        // The scope maps each dimension number to a set of member numbers; it is
                        // parsed into mutable sets so isEmptyMember can trim them in place.
                        Map<String, Set<String>> dataMap = JSON.parseObject(datascope, new TypeReference<Map<String, Set<String>>>() {
                        }, new Feature[0]);
                        Set<String> accSet = dataMap.get(SysDimensionEnum.Account.getNumber());
                        if (accSet == null || accSet.isEmpty()) {
                            // A scope without account members cannot give a dataset, so the detail
                            // is skipped and does not count as an error.
                            continue;
                        }
                        boolean emptyMember = isEmptyMember(modelCache, dataMap);
                        if (emptyMember) {
                            log.error("重试执行报错，成员不存在: " + JSON.toJSONString(dataMap));
                            continue;
                        }
                        // The dataset is taken from whichever account member the set's iterator
                        // gives first.
                        Member luckyAcc = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accSet.iterator().next());
                        try {
                            Long datasetId = luckyAcc.getDatasetId();
                            List<BGCell> bgCells = OlapCommService.getInstance().queryList(new QueryRequest(modelId, datasetId, dataMap));
                            RuleExecutionRequest request = new RuleExecutionRequest();
                            request.setDatasetId(datasetId);
                            request.setModelId(modelId);
                            request.setCells(bgCells);
                            // The retry is marked as a repeat calculation and carries the source
                            // record's trace id.
                            request.setExeType(RuleExecuteTypeEnum.REPEAT_CALC.getType());
                            request.setRetrySrcTraceid(traceid);
                            calcRule(request);
                        } catch (Exception e) {
                            log.error("重试执行报错", e);
                            hasError = true;
                        }
                    }
                    // The retry count goes up whether the retry worked or not; only a failed query
                    // or calculation marks the record FAIL, so details skipped above still allow
                    // SUCCESS.
                    logMainObj.set("retrynumber", logMainObj.getInt("retrynumber") + 1);
                    if (hasError) {
                        logMainObj.set("retrystatus", RuleRetryStatusEnum.FAIL.getCode());
                    } else {
                        logMainObj.set("retrystatus", RuleRetryStatusEnum.SUCCESS.getCode());
                    }
                }
                // Every chosen record is saved in one update after the loop; an exception before
                // this point means none of them is saved.
                LogBillUtils.updateLogs(logMainList);
            } finally {
                lock.unlock();
            }
        });
    }

    /**
     * Returns true as soon as any dimension has no member that still exists; otherwise it trims
     * each set in place to the members that do exist. Example: {Account:[A1,A9]} with A9 missing
     * becomes {Account:[A1]} and gives false, while {Entity:[E9]} with E9 missing gives true. Sets
     * checked before the break are already trimmed.
     */
    private boolean isEmptyMember(IModelCacheHelper modelCache, Map<String, Set<String>> dataMap) {
        boolean emptyMember = false;
        for (Map.Entry<String, Set<String>> entry : dataMap.entrySet()) {
            Set<String> memberSet = entry.getValue();
            Set<String> existSet = Sets.newHashSet();
            memberSet.forEach(e -> {
                if (modelCache.getMemberByAnyView(entry.getKey(), e) != null) {
                    existSet.add(e);
                }
            });
            if (existSet.isEmpty()) {
                emptyMember = true;
                break;
            }
            memberSet.clear();
            memberSet.addAll(existSet);
        }
        return emptyMember;
    }

    private void calcRule(RuleExecutionRequest request) {
        // Calls executeRuleChain on the eb RuleExecutionService through the business service
        // dispatcher, passing the request with a new default Options.
        DispatchServiceHelper.invokeBizService("epm", "eb", "RuleExecutionService", "executeRuleChain", new Object[]{
                request, new Options()
        });
    }

}
