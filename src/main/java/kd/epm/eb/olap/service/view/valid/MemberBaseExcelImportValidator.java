/*
 * Validates the rows of a member Excel import for one dimension on top of CommMemberValidator.
 * validNumber checks each row as it comes: its number and display number must not repeat among
 * rows this instance has already seen, and it must not match an existing root member. These sets
 * are never cleared, so each import needs a fresh validator. batchValid runs only after the base
 * check passes. It adds row errors for display numbers that clash with the view's existing ones or
 * with each other, for InternalCompany placement and for repeated or already existing names.
 * Errors are keyed by MemberExcelVO row index, so every member must be a MemberExcelVO.
 */
package kd.epm.eb.olap.service.view.valid;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;

public class MemberBaseExcelImportValidator extends CommMemberValidator {

    public MemberBaseExcelImportValidator(IModelCacheHelper modelCache, String dimNumber, Long viewId) {
        super(modelCache, dimNumber, viewId);
    }

    /**
     * Each call returns a new instance, so duplicate tracking starts empty.
     */
    public static MemberValidator getValidator(IModelCacheHelper modelCache, String dimNumber, Long viewId){
        return new MemberBaseExcelImportValidator(modelCache, dimNumber, viewId);
    }

    // 需要校验的 成员表编码 重复校验
    private final Set<String> memberNums = Sets.newLinkedHashSet();
    /**
     * add returns false on a repeat, which is how duplicate numbers are detected; insertion order
     * is kept.
     */
    protected Set<String> getMemberNums() {
        return this.memberNums;
    }
    // 需要校验的 展示编码 重复校验
    private final Set<String> memberShowNums = Sets.newLinkedHashSet();
    protected Set<String> getMemberShowNums() {
        return this.memberShowNums;
    }

    @Override
    public void validNumber(IMemberVO saveMember) {
        // If the base check throws, this row's number is never recorded, so it cannot cause a
        // duplicate error for later rows.
        super.validNumber(saveMember);
        // add to list
        if (!getMemberNums().add(saveMember.getNumber())) {
            String errorTag = ResManager.loadKDString("该内码在导入文件中存在重复。", "DimMemImportBasePlugin_9_1",
                    "epm-eb-formplugin", new Object[0]);
            throw new KDBizException(errorTag);
        }
        // The number is already recorded, so a row failing here still blocks later rows with the
        // same number.
        if (hasExistShowNumber(saveMember)) {
            String errorTag = ResManager.loadKDString("该编码在导入文件中存在重复。", "DimMemImportBasePlugin_9", "epm-eb-formplugin",
                    new Object[0]);
            throw new KDBizException(errorTag);
        }
        // Looks up the existing member by number to reject imports of the dimension root.
        DimensionViewMember dbMember = (DimensionViewMember) getDbDimMemberMap().get(saveMember.getNumber());

        // 校验根节点
        if(dbMember!=null && dbMember.getLevel()==1){
            // Level 1 is the root in this check.
            throw new KDBizException(ResManager.loadKDString("不允许导入维度根成员。", "MemberBaseExcelImportValidator_0", "epm-eb-olap", new Object[0]));
        }


    }

    /**
     * Without a display number, the member number stands in, and both share one set; a row
     * numbered "A1" with no display number clashes with a later row whose display number is "A1".
     */
    protected boolean hasExistShowNumber(IMemberVO saveMember){
        if(StringUtils.isEmpty(saveMember.getShowNumber())) {
            return !getMemberShowNums().add(saveMember.getNumber());
        }
        return !getMemberShowNums().add(saveMember.getShowNumber());
    }

    @Override
    public ValidResult<String> batchValid(Map<String, IMemberVO> members) {
        // The extra checks run only when the base result is ok.
        ValidResult<String> valid = super.batchValid(members);
        if (valid.isOk()) {
            IModelCacheHelper modelCache = getModelCache();
            // Display-number and offset checks apply only to models that are not EB models.
            if (!modelCache.getModelobj().isModelByEB()) {
                if (hasVerifyShowNumber()) {
                    // 校验展示编码在此次是不是存在重复
                    Map<String, Set<String>> showNumMap = Maps.newLinkedHashMap();
                    // The map is seeded with existing display number to member number pairs. If
                    // the view has "100" for member M1, an imported M2 with display "100" grows
                    // the set to {M1, M2} and is flagged, while reimporting M1 is not. Among new
                    // rows, only the second and later rows sharing a display number are flagged.
                    for (Map.Entry<String, String> entry : getDbViewShowNumber().entrySet()){
                        showNumMap.put(entry.getKey(), CollectionUtils.asSet(entry.getValue()));
                    }
                    for(IMemberVO member : members.values()){
                        // 判断展示编码是否存在
                        Set<String> numSet = showNumMap.computeIfAbsent(member.getShowNumber(), f->Sets.newHashSetWithExpectedSize(2));
                        numSet.add(member.getNumber());
                        if(numSet.size()>1){
                            valid.addValidResult(((MemberExcelVO) member).getRowIndex(),
                                    ResManager.loadKDString("该编码存在重复。", "DimMemImportBasePlugin_9_2", "epm-eb-formplugin",
                                            new Object[0]));
                        }
                    }
                }
                // 当导入内部往来组织时，已经被使用的中间组织不能更改上级
                if (SysDimensionEnum.InternalCompany.getNumber().equals(getDimension().getNumber())) {
                    // Offset entries of this model name the organizations already in use, on both
                    // sides.
                    QFilter qfModel = new QFilter("model", "=", modelCache.getModelobj().getId());
                    // 查询已有 org 和 interOrg
                    DynamicObjectCollection offsetList = QueryServiceHelper.query("eb_offsetentry", "entryentity.interorg.number,entryentity.myorg.number", new QFilter[]{qfModel});
                    Set<String> offsetNumberSet = Sets.newHashSet();
                    offsetList.forEach(x -> {
                        offsetNumberSet.add(x.getString("entryentity.interorg.number"));
                        offsetNumberSet.add(x.getString("entryentity.myorg.number"));
                    });
                    // 遍历新数据
                    for (IMemberVO mem : members.values()) {
                        MemberExcelVO vo = ((MemberExcelVO) mem);
                        // A member used in any offset entry is flagged unless its parent is
                        // ICEntity.
                        if (offsetNumberSet.contains(mem.getNumber()) && !"ICEntity".equals(mem.getParentNumber())) {
                            valid.addValidResult(vo.getRowIndex(), ResManager.loadKDString("内部往来组织存在抵消分录，不能更换上级。",
                                    "InternalCompanyMemberImport_5",
                                    "epm-eb-formplugin", new Object[0]));
                        }
                    }
                }
            }

            // These placement checks run for EB models as well.
            if (SysDimensionEnum.InternalCompany.getNumber().equals(getDimension().getNumber())) {
                // Matches rows at any depth below the code, using their long-number paths.
                List<IMemberVO> icEntityChildren = findAllChildren(members.values(), "ICEntity");
                // 外部往来单位
                List<IMemberVO> icoEntityChildren = findAllChildren(members.values(), "ICOEntity");
                // 校验以 ICEntity 为上级，只能是明细成员
                List<IMemberVO> topList = icEntityChildren.stream().filter(x -> "ICEntity".equals(x.getParentNumber())).collect(Collectors.toList());
                // Parent numbers of all ICEntity descendants; a direct child of ICEntity that
                // appears here has children in this import and is flagged as not a leaf.
                Set<String> parentNumberSet = icEntityChildren.stream().map(IMemberVO::getParentNumber).collect(Collectors.toSet());
                for (IMemberVO top : topList) {
                    if (parentNumberSet.contains(top.getNumber())) {
                        valid.addValidResult(((MemberExcelVO) top).getRowIndex(), ResManager.loadKDString("内部往来组织“ICEntity”下面只能是明细成员。", "InternalCompanyMemberImport_6",
                                "epm-eb-formplugin", new Object[0]));
                    }
                }
                // 往来组织上级只能在ICOEntity 或者 ICEntity 下面
                Set<String> childSet = new HashSet<>(16);
                icEntityChildren.forEach(x -> {
                    childSet.add(x.getNumber());
                });
                icoEntityChildren.forEach(x -> {
                    childSet.add(x.getNumber());
                });
                // Every imported row under neither ICEntity nor ICOEntity is flagged.
                List<IMemberVO> notContains = members.values().stream().filter(x -> !childSet.contains(x.getNumber())).collect(Collectors.toList());
                for (IMemberVO notContain : notContains) {
                    valid.addValidResult(((MemberExcelVO) notContain).getRowIndex(), ResManager.loadKDString("往来组织的上级只能是在外部往来组织“ICOEntity”或内部往来组织“ICEntity”下面。", "InternalCompanyMemberImport_7",
                            "epm-eb-formplugin", new Object[0]));
                }
            }

            // Name checks run only if no errors have been added so far, including the
            // InternalCompany ones.
            if (valid.isOk() && hasVerifyName()) {
                // A view id selects whether the view member id or the member id marks a row as
                // existing.
                boolean hasView = IDUtils.isNotNull(getViewId());
                // 校验名称
                Set<String> names = Sets.newHashSetWithExpectedSize(members.size());
                for(IMemberVO member : members.values()){
                    // Names are compared by locale name, and only the second and later rows with a
                    // name are flagged.
                    if(!names.add(member.getLocaleName())){
                        valid.addValidResult(((MemberExcelVO) member).getRowIndex(),
                                ResManager.loadKDString("该名称在导入文件中重复存在。", "DimMemImportBasePlugin_14", "epm-eb-formplugin",
                                        new Object[0]));
                    }
                    // The clash with existing names applies only to new rows, those without an id.
                    if (IDUtils.isNull(getMemberId(hasView, (MemberExcelVO) member)) && getDbViewNameSet().contains(member.getLocaleName())) {
                        valid.addValidResult(((MemberExcelVO) member).getRowIndex(),
                                ResManager.loadKDString("该名称在系统中已存在。", "DimMemImportBasePlugin_13", "epm-eb-formplugin",
                                        new Object[0]));
                    }
                }

            }
        }
        return valid;
    }


    /**
     * A row counts as a descendant when any "!"-separated segment of its view long number or long
     * number equals parentCode. For example, "ICEntity!C01" splits into ICEntity and C01, so that
     * row matches "ICEntity"; a match in either path is enough.
     */
    public List<IMemberVO> findAllChildren(Collection<IMemberVO> treeList, String parentCode) {
        final List<IMemberVO> allChildren = new ArrayList<>();
        for (final IMemberVO member : treeList) {
            MemberExcelVO excelVO = (MemberExcelVO) member;
            Set<String> parentSet = new HashSet<>(16);
            String viewLongNumber = excelVO.getViewLongNumber();
            if (viewLongNumber != null) {
                parentSet.addAll(Arrays.asList(StringUtils.split(viewLongNumber, "!")));
            }
            String longNumber = excelVO.getLongNumber();
            if (longNumber != null) {
                parentSet.addAll(Arrays.asList(StringUtils.split(longNumber, "!")));
            }
            if (parentSet.contains(parentCode)) {
                allChildren.add(member);
            }
        }
        return allChildren;
    }

    protected Long getMemberId(boolean hasView, MemberExcelVO member){
        return hasView ? member.getViewMemberId() : member.getMemberId();
    }

    @Override
    protected boolean equals(DimensionViewMember dbDimMember, IMemberVO saveMember) {
        return super.equals(dbDimMember, saveMember);
    }

    @Override
    protected boolean equalsByView(DimensionViewMember dbDimMember, IMemberVO saveMember) {
        MemberExcelVO excelVO = (MemberExcelVO) saveMember;
        // Existing and imported members match by view member id, not by number.
        return dbDimMember.getViewMemberId().equals(excelVO.getViewMemberId());
    }
}
