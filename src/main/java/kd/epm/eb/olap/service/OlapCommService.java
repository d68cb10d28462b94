/*
 * Offers one shared entry point for the OLAP work of reading, saving and calculating cells. Plain
 * queries go straight to OlapManager's singleton. Rule reads, saves and calculations each build a
 * fresh business template, set it up for that one call and run it. A calculation that changes at
 * least one cell also writes an operation log entry.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapCalcOption;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.biztemplate.QueryBizTemplate;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.jetbrains.annotations.NotNull;

public class OlapCommService {

    private static final Log log = LogFactory.getLog(OlapCommService.class);

    /**
     * Holder class: the JVM builds the single instance when getInstance first touches it, so
     * creation is lazy and happens only once without explicit locking.
     */
    private static class InnerClass {
        private static OlapCommService instance = new OlapCommService();
    }

    public static OlapCommService getInstance() {
        return InnerClass.instance;
    }

    /**
     * 查询并返回成员值
     *
     * @param request
     * @return
     */
    public List<BGCell> queryList(QueryRequest request) {
        // The overloads of queryList and the other query methods here add nothing and pass the
        // request straight to OlapManager.
        return OlapManager.getInstance().queryList(request);
    }

    /**
     * 查询并返回成员值
     *
     * @param request
     * @return
     */
    public List<BGCell> queryList(QueryRequest request, OlapReadOption olapReadOption) {
        return OlapManager.getInstance().queryList(request, olapReadOption);
    }

    /**
     * java表达式快照
     *
     * @param request
     * @return
     */
    public ArrayList<Object[]> queryObject(QueryRequest request, OlapReadOption olapReadOption) {
        return OlapManager.getInstance().queryObject(request, olapReadOption);
    }

    /**
     * 查询浮动成员
     *
     * @param request
     * @param readOption
     * @return
     */
    public List<String[]> queryFloatMembers(@NotNull QueryRequest request,
                                            @NotNull OlapReadOption readOption) {
        return OlapManager.getInstance().queryFloatMembers(request, readOption);
    }

    /**
     * 查询创建底层数据
     *
     * @param request
     * @return
     */
    public List<BGCell> queryLeafList(QueryRequest request) {
        return OlapManager.getInstance().queryLeafList(request);
    }

    /**
     * 规则计算单元格取值（不过滤读权限）
     *
     * @param request
     * @return
     */
    public List<BGCell> queryByRule(AlgoCalcRequest request) {
        // A new template is made on each call, so this call's permission setting does not carry
        // over to other callers.
        QueryBizTemplate queryBizTemplate = QueryBizTemplate.newInstance();
        // Read permission is switched off, so rule calculation sees every cell in the request's
        // range, including cells the current user could not read.
        queryBizTemplate.setFilterPermRead(false);
        return queryBizTemplate.doService(request);
    }

    /**
     * 保存流量数据
     *
     * @param request
     * @return
     */
    public List<BGCell> save(SaveRequest request) {
        SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
        return saveBizTemplate.doService(request);
    }

    /**
     * 自定义保存流量数据
     *
     * @param request
     * @param writeOption 保存配置
     * @return
     */
    public List<BGCell> save(SaveRequest request, OlapWriteOption writeOption) {
        SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
        // When no write option is given, the one-argument save leaves the template's default
        // option in place.
        saveBizTemplate.setOlapWriteOption(writeOption);
        return saveBizTemplate.doService(request);
    }

    /**
     * 单元格一体化计算（计算+持久化到数据库）
     *
     * @param request
     */
    public List<BGCell> calcAndSave(AlgoCalcRequest request) {
        // Asks for the changed cells only.
        OlapCalcOption calcOption = new OlapCalcOption();
        calcOption.setReturnChangeData(true);
        return calcAndSave(request, calcOption);
    }

    /**
     * 单元格一体化计算（计算+持久化到数据库）
     *
     * @param request
     * @param calcOption 单元格计算配置
     */
    public List<BGCell> calcAndSave(AlgoCalcRequest request, OlapCalcOption calcOption) {
        // With change data asked for, the returned list holds only the cells the calculation
        // changed, which also decides below whether a log entry is written.
        CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
        // Only the change-data flag is taken from calcOption; none of its other settings reach the
        // template.
        calcBizTemplate.setReturnChangeData(calcOption.isReturnChangeData());
        List<BGCell> cells = calcBizTemplate.doService(request);

        //计算结果非空，添加计算操作日志
        if (!cells.isEmpty()) {
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("规则计算", "AbstractOlapServiceCaller_11", "epm-eb-olap");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("计算并保存", "AbstractOlapServiceCaller_12", "epm-eb-olap");
            // The entry is logged against the eb_bizruleset entity with the rulecalc operation,
            // using the multi-language name and description built just above.
            OperationLogUtil.log("bgmd", "eb_bizruleset", "rulecalc", "rulecalc", opNameBridge, opDescBridge, null);
        }
        return cells;
    }
}
