/*
 * Turns rows read from a member import spreadsheet into member value objects, decides whether a
 * row changes an existing dimension member or view member, and fills the persistence objects for
 * the member entity and for "eb_viewmember". Every method reads its settings from the
 * IMemberContext passed to the constructor: toMember builds the value object, checkUpdate and
 * checkViewUpdate compare it with the current member, and toMemberObject and toViewMemberObject
 * then write it, both through dealBasePropInfo. The custom-property flag, the enabled language
 * list and the multi-language flag are each computed once and cached in fields, so an instance
 * serves one context. Subclasses can override the protected hooks to change the column layout or
 * how objects are created.
 */
package kd.epm.eb.olap.service.view.bean.utils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.inte.api.EnabledLang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dimension.property.PropertyEnum;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.memberimport.LanguageHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.olap.service.customprop.CustomPropHandler;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

public class MemberVoUtils {
    /**
     * Selector values passed as key to setMemberExcelVoLangFiled to choose whether the parsed cell
     * or cells go to the name, the simple name or the description.
     */
    protected static final int NAME = 1;
    protected static final int SIMPLE_NAME = 2;
    protected static final int DESCRIPTION = 3;

    private final IMemberContext context;

    protected IMemberContext getContext() {
        return context;
    }

    public MemberVoUtils(IMemberContext context) {
        this.context = context;
    }

    /**
     * With a view the row is identified by its view member id, otherwise by the member's own id.
     */
    public Long getId(MemberExcelVO excelVO, boolean hasView) {
        if (hasView)
            return excelVO.getViewMemberId();
        return excelVO.getId();
    }

    /**
     * The simple name column is added only when the member entity has one, and the property entry
     * columns only when the context reports custom properties.
     */
    public String getFields() {
        String fields = "id,number,name,longnumber,shownumber,aggoprt,membersource,isleaf,level,dseq,description,modifier,modifytime,parent.id";
        if (Dimension.hasSimpleName(getContext().getMemberModel())) {
            fields += ",simpleName";
        }
        if (getContext().hasCustomProperty()) {
            fields += ",propertyentry.id,propertyentry.seq,propertyentry.propertyvalue";
        }
        return fields;
    }

    /**
     * Unlike getFields this list includes memberid, uses modifydate instead of modifytime, has no
     * description and never includes property entry columns.
     */
    public String getViewFields() {
        String fields = "id,memberid,number,name,longnumber,shownumber,aggoprt,membersource,isleaf,level,dseq,modifier,modifydate,parent.id";
        if (Dimension.hasSimpleName(getContext().getMemberModel())) {
            fields += ",simpleName";
        }
        return fields;
    }

    /**
     * Column order is number, then show number only for models not built by EB, then name, then
     * parent number, then the aggregation operator, which is read only under a SaveMemberContext.
     * For an EB model row {"A01","Sales","A"} the name is Sales and the parent is A; for other
     * models the second cell is the show number. A null or empty row yields null.
     */
    public IMemberVO toMember(String[] row, int rowIndex) {
        if (row == null || row.length == 0)
            return null;

        int index = 0;
        MemberExcelVO member = createExcelVo();
        member.setRowIndex(rowIndex);
        member.setNumber(POIUtils.getStringValue(row, index++));
        if (!getContext().getModel().isModelByEB()) {
            member.setShowNumber(POIUtils.getStringValue(row, index++));
        }
        member.setName(POIUtils.getStringValue(row, index++));
        member.setParentNumber(POIUtils.getStringValue(row, index++));
        if (getContext() instanceof SaveMemberContext)
            member.transAggoprt(POIUtils.getStringValue(row, index), (SaveMemberContext) getContext());
        return member;
    }

    /**
     * Factory hook so subclasses can return their own MemberExcelVO subtype, which toMember then
     * fills.
     */
    public MemberExcelVO createExcelVo() {
        return new MemberExcelVO();
    }

    /**
     * Without a view the parent-change flag is computed here; with a view the flag already on
     * excelVO is used as it stands. Because of short-circuiting, the custom property comparison
     * runs only when name, parent and aggregation operator are all unchanged.
     */
    public boolean checkUpdate(MemberExcelVO excelVO, DimensionViewMember current) {
        if (!getContext().hasView()) {
            excelVO.setUpdateParent(StringUtils.notEquals(excelVO.getParentNumber(), current.getParentNumber()));
        }
        return StringUtils.notEquals(excelVO.getName(), current.getName(), true) ||
                excelVO.isUpdateParent() ||
                StringUtils.notEquals(excelVO.getAggoprt(), current.getAggoprt()) ||
                checkCustomProperty(excelVO, current);
    }

    /**
     * The updateParentView flag is always set as a side effect before the result is computed; show
     * number is compared here, custom properties are not.
     */
    public boolean checkViewUpdate(MemberExcelVO excelVO, DimensionViewMember current) {
        excelVO.setUpdateParentView(StringUtils.notEquals(excelVO.getParentNumber(), current.getParentNumber()));
        return StringUtils.notEquals(excelVO.getShowNumber(), current.getShowNumber()) ||
                StringUtils.notEquals(excelVO.getName(), current.getName()) ||
                excelVO.isUpdateParentView() ||
                StringUtils.notEquals(excelVO.getAggoprt(), current.getAggoprt())  ;
    }


    protected boolean checkRefMember(MemberExcelVO excelVO) {
        return ViewMemberSourceEnum.INNER_REF == excelVO.getMemberSource() ||
                ViewMemberSourceEnum.OUTER_REF == excelVO.getMemberSource();
    }

    /**
     * Null means not yet looked up; the first hasCustomProperty call fills it from the member
     * entity number.
     */
    private Boolean customProperty = null;

    protected boolean hasCustomProperty() {
        if (this.customProperty == null) {
            this.customProperty = CustomPropertyUtils.hasCustomPropertyByEntityNumber(getContext().getMemberModel());
        }
        return this.customProperty;
    }

    /**
     * Returns false without comparing when the member entity has no custom properties.
     */
    protected boolean checkCustomProperty(MemberExcelVO excelVO, DimensionViewMember current) {
        if (!hasCustomProperty())
            return false;
        return CollectionUtils.notEquals(excelVO.getPropValues(), current.getPropValues());
    }

    /**
     * Rows that are neither new nor updated produce no object, so the caller saves nothing for
     * them.
     */
    public DynamicObject toMemberObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        if (!excelVO.isAddNew() && !excelVO.isUpdate())
            return null;

        DynamicObject object = getObject(excelVO, updateObjects);
        dealBasePropInfo(excelVO, object);
        // Updated rows keep their existing id.
        if (excelVO.isUpdate()) { // 更新
            object.set("id", excelVO.getId());
        } else { // 新增
            // An id is generated only for a new row without one, and memberId is set to the same
            // value so a later toViewMemberObject call links the view member to this member.
            if (IDUtils.isNull(excelVO.getId())) {
                excelVO.setId(DBServiceHelper.genGlobalLongId());
                excelVO.setMemberId(excelVO.getId());
            }
            object.set("id", excelVO.getId());

            dealAddNewBasePropInfo(excelVO, object);

            // The master id of a new member is its own id.
            object.set("storagetype", "2");
            object.set("masterid", object.getLong("id"));
            object.set("creator", getContext().getUserId());
            object.set("createtime", getContext().getTime());
            object.set("membersource", MemberSourceEnum.FILE_IMPORT.getIndex());
        }

        // Level, sequence, long number and parent are written for both new and updated members.
        object.set("level", excelVO.getLevel());
        object.set("dseq", excelVO.getSeq());
        object.set("longnumber", excelVO.getLongNumber());
        object.set("parent", excelVO.getParentId());

        object.set("modifier", getContext().getUserId());
        object.set("modifytime", getContext().getTime());
        // Description languages from the file are merged into the stored ones, not replacing them.
        object.set("description", getLocalStringValue(excelVO.getDescription(), object.getLocaleString("description")));
        // 自定义属性
        dealCustomProperty(excelVO, object);
        return object;
    }

    /**
     * Updated rows reuse the loaded object keyed by member id, so fields not written here keep
     * their stored values; new rows get a fresh object of the member entity.
     */
    protected DynamicObject getObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        return excelVO.isUpdate() ? updateObjects.get(excelVO.getId()) : BusinessDataServiceHelper.newDynamicObject(getContext().getMemberModel());
    }

    /**
     * Mirrors toMemberObject for the view member, but uses the view-specific id, level, sequence,
     * long number and parent and writes no description or custom properties.
     */
    public DynamicObject toViewMemberObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateViewObjects) {
        if (!excelVO.isAddNewView() && !excelVO.isUpdateView())
            return null;

        DynamicObject object = getViewObject(excelVO, updateViewObjects);
        dealBasePropInfo(excelVO, object);
        if (excelVO.isUpdateView()) {
            object.set("id", excelVO.getViewMemberId());
        } else {
            // 已有视图成员ID时沿用，否则生成新ID
            if (IDUtils.isNotNull(excelVO.getViewMemberId())) {
                object.set("id", excelVO.getViewMemberId());
            } else {
                excelVO.setViewMemberId(DBServiceHelper.genGlobalLongId());
                object.set("id", excelVO.getViewMemberId());
            }

            dealAddNewBasePropInfo(excelVO, object);
            object.set("view", getContext().getViewId());
            // When the member is also new, calling toMemberObject first lets the id it generates
            // become memberid here.
            object.set("memberid", excelVO.getMemberId());
            object.set("membersource", excelVO.getMemberSourceIndex());
            // The referenced view is stored only for reference rows that carry a reference view
            // id.
            if ((excelVO.getMemberSource() == ViewMemberSourceEnum.INNER_REF
                    || excelVO.getMemberSource() == ViewMemberSourceEnum.OUTER_REF)
                    && IDUtils.isNotNull(excelVO.getRefViewId())) {
                object.set("refview", excelVO.getRefViewId());
            }
        }

        // These view values replace the long number written by dealBasePropInfo.
        object.set("level", excelVO.getViewLevel());
        object.set("dseq", excelVO.getViewSeq());
        object.set("longnumber", excelVO.getViewLongNumber());
        object.set("parent", excelVO.getViewParentId());

        object.set("modifier", getContext().getUserId());
        object.set("modifydate", getContext().getTime());
        return object;
    }

    protected DynamicObject getViewObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        return excelVO.isUpdateView() ? updateObjects.get(excelVO.getViewMemberId()) : BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
    }

    /**
     * Values written only when an object is created; updates never change the model, dimension or
     * number.
     */
    protected void dealAddNewBasePropInfo(MemberExcelVO excelVO, DynamicObject object) {
        object.set("model", getContext().getModel().getId());
        object.set("dimension", getContext().getDimensionId());
        object.set("number", excelVO.getNumber());
        object.set("status", "C");
        object.set("enable", "1");
        object.set("disable", "0");
    }

    /**
     * Shared by both member and view member objects; returns without change if either argument is
     * null.
     */
    protected void dealBasePropInfo(MemberExcelVO excelVO, DynamicObject object) {
        if (excelVO == null || object == null) {
            return;
        }

        object.set("name", getLocalStringValue(excelVO.getName(), object.getLocaleString("name")));
        if (Dimension.hasSimpleName(getContext().getMemberModel()))
            object.set("simpleName", getLocalStringValue(excelVO.getSimpleName(), object.getLocaleString("simpleName")));
        object.set("longnumber", excelVO.getLongNumber());

        // EB models store the number itself as the show number, other models use the show number
        // column read from the file.
        if (getContext().getModelCache().getModelobj().isModelByEB()) {
            object.set("shownumber", excelVO.getNumber());
        } else {
            object.set("shownumber", excelVO.getShowNumber());
        }

        object.set("aggoprt", excelVO.getAggoprt());
        object.set("modifier", getContext().getUserId());
    }


    /**
     * Reference rows carry no custom property values of their own, so their entries are left
     * untouched.
     */
    protected void dealCustomProperty(MemberExcelVO excelVO, DynamicObject object) {
        if (excelVO.getMemberSource() == ViewMemberSourceEnum.INNER_REF
                || excelVO.getMemberSource() == ViewMemberSourceEnum.OUTER_REF) {
            return;
        }
        // 自定义属性
        if (getContext().hasCustomProperty()) {
            List<CustomProperty> properties = getContext().getProperties();
            if (properties.isEmpty()) {
                return;
            }
            // 先原有属性值记录存入 集合，看属性是否有定值改动删除，再处理新增
            Map<String, CustomProperty> propertyMap = properties.stream().collect(Collectors
                    .toMap(k -> k.getNumber(), v -> v, (o1, o2) -> o2));

            DynamicObjectCollection entry = object.getDynamicObjectCollection("propertyentry");
            if (CollectionUtils.isNotEmpty(entry)) {
                // Text and date values are created per member, so the old ones are queued for
                // deletion through addPropDel; values of other types are shared records and are
                // only unlinked when the entry is cleared.
                for (DynamicObject dyObj : entry) {
                    DynamicObject propValObj = dyObj.getDynamicObject("propertyvalue"); // 属性值
                    String propNumber = (propValObj.getDynamicObject("property"))
                            .getString("number");
                    CustomProperty customProperty = propertyMap.get(propNumber);
                    // 只有文本属性和日期类型的 在此去删除属性值id
                    if (customProperty == null) {
                        continue;
                    }
                    if (PropertyEnum.DATE.getType().equals(customProperty.getType()) || PropertyEnum.TEXT.getType().equals(customProperty.getType()))
                        getContext().addPropDel(propValObj.getLong("id"));
                }
            }

            // Entries are rebuilt from the file, with seq counting only the rows added. Example:
            // P1 text "x", P2 empty, P3 enum "a" found in the cache gives P1 seq 1 and P3 seq 2.
            entry.clear();
            int dseq = 1;
            if (excelVO.getPropValues() != null) {
                for (CustomProperty property : properties) {
                    String propValue = (String) excelVO.getPropValues().get(property.getNumber());
                    if (!StringUtils.isNotEmpty(propValue))
                        continue; // 属性值为空不处理
                    //属性类型为文本，或者日期时存入的属性值为自定义值，其他类型的属性值假如存在于属性值表时，拿表中的属性值。
                    if (PropertyEnum.DATE.getType().equals(property.getType()) || PropertyEnum.TEXT.getType().equals(property.getType())) {
                        // 根据属性定义和属性值内容创建属性值
                        DynamicObject newPropValObj = CustomPropHandler.createPropValueForTextOrDate(property.getId(), propValue);
                        DynamicObject propertyValueObj = entry.addNew();
                        propertyValueObj.set("seq", dseq++);
                        propertyValueObj.set("propertyvalue", newPropValObj.getLong("id"));
                        // 记录需要添加到数据库的动态实体
                        getContext().addPropObj(newPropValObj);
                    } else {
                        // 其他类型只能选择已有的属性值
                        CustomPropertyValue propertyValue = getContext().getPropCache().getPropertyValue(getContext().getDimNumber(), property.getNumber(), propValue);
                        if (propertyValue != null) {
                            DynamicObject propertyValueObj = entry.addNew();
                            propertyValueObj.set("seq", dseq++);
                            propertyValueObj.set("propertyvalue", propertyValue.getId());

                        }
                    }
                }
            }

        }
    }

    /**
     * @Description 不删除数据库多语属性只更新替换
     */
    protected ILocaleString getLocalStringValue(ILocaleString excelLocaleString, ILocaleString dbLocaleString) {
        // With no stored value the file value is returned as is; otherwise each non-empty language
        // from the file overwrites the stored one and other languages stay. Example: stored
        // {L1:"A", L2:"B"} and file {L1:"C", L2:""} give {L1:"C", L2:"B"}.
        if (dbLocaleString == null){
            return excelLocaleString;
        }
        if (excelLocaleString != null) {
            excelLocaleString.forEach((key, value) -> {
                if (StringUtils.isNotEmpty(value)){
                    dbLocaleString.put(key, value);
                }

            });
        }
        return dbLocaleString;
    }

    /**
     * @Description 设置含有多语文本的excel文件字段
     */
    protected int setMemberExcelVoLangFiled(String[] row, int index, MemberExcelVO member, int key) {
        // In multi-language mode one column is read per enabled language in list order and null
        // cells are skipped; otherwise a single column is read. The returned index points to the
        // next unread column, so three languages starting at index 2 return 5.
        if (isExportMulLang()) {
            List<EnabledLang> enabledLangList = getEnabledLangList();
            LocaleString localeString = new LocaleString();
            for (EnabledLang enabledLang : enabledLangList) {
                String stringValue = POIUtils.getStringValue(row, index++);
                if (stringValue != null) {
                    localeString.setItem(enabledLang.getNumber(), stringValue);
                }

            }
            if (NAME == key) {
                member.setName(localeString);
            } else if (SIMPLE_NAME == key) {
                member.setSimpleName(localeString);
            } else if (DESCRIPTION == key) {
                member.setDescription(localeString);
            }

        } else {
            String stringValue = POIUtils.getStringValue(row, index++);
            if (NAME == key) {
                member.setName(stringValue);
            } else if (SIMPLE_NAME == key) {
                member.setSimpleName(stringValue);
            } else if (DESCRIPTION == key) {
                member.setDescription(stringValue);
            }
        }
        return index;
    }

    /**
     * Loaded on first use and then reused for every row.
     */
    private List<EnabledLang> enabledLangList = null;


    protected List<EnabledLang> getEnabledLangList() {
        if (enabledLangList == null)
            enabledLangList = LanguageHelper.getEnabledLangList();
        return enabledLangList;
    }

    private Boolean exportMulLang=null;

    /**
     * Cached after the first call; since the && short-circuits, LanguageHelper is consulted only
     * when isEnableExportMulLangDim returns true.
     */
    protected Boolean isExportMulLang() {
        if (exportMulLang == null)
            exportMulLang =isEnableExportMulLangDim()&&  LanguageHelper.isExportMulLang(getContext().getModelCache().getModelobj().getId());
        return exportMulLang;
    }


    /**
     * 是否允许多语导出维度
     * @return
     */
    protected boolean isEnableExportMulLangDim() {
        // Hook returning false here, which keeps isExportMulLang false unless a subclass overrides
        // it.
        return false;
    }

}
