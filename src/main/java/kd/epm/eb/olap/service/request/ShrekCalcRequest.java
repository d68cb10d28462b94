/*
 * Describes a calculation run for one rule over a model, a dataset and per-dimension member scope,
 * with a logging flag fixed at construction. The command-mode and real-number flags start false
 * and are set through setters afterwards. It differs from AlgoCalcRequest by holding a single
 * RuleDto and no options or view data.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class ShrekCalcRequest implements Serializable {
    private Long modelId;

    //目标/内部数据源ID
    private Long datasetId;

    //<维度number, [<成员number样式>]
    private Map<String, Set<String>> memberInfo;

    private RuleDto rule;

    /**
     * Final with no setter, so whether to log is decided once in the constructor and cannot change
     * for this request.
     */
    private final boolean addLog;

    /**
     * Not a constructor argument, so it stays false unless setRuleExecCommand is called.
     */
    private boolean ruleExecCommand;

    private boolean exeCalcRealNum;

    /**
     * Stores the given references as they are, null included.
     */
    public ShrekCalcRequest(Long modelId,Long datasetId, Map<String, Set<String>> memberInfo, RuleDto rule, boolean addLog) {
        this.modelId = modelId;
        this.datasetId=datasetId;
        this.memberInfo = memberInfo;
        this.rule = rule;
        this.addLog = addLog;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public RuleDto getRule() {
        return rule;
    }

    public void setRule(RuleDto rule) {
        this.rule = rule;
    }

    public boolean isAddLog() {
        return addLog;
    }

    public boolean isRuleExecCommand() {
        return ruleExecCommand;
    }

    public void setRuleExecCommand(boolean ruleExecCommand) {
        this.ruleExecCommand = ruleExecCommand;
    }

    public boolean getExeCalcRealNum() {
        return exeCalcRealNum;
    }

    public void setExeCalcRealNum(boolean exeCalcRealNum) {
        this.exeCalcRealNum = exeCalcRealNum;
    }
}
