package kd.epm.eb.olap.service.view.bean.vo;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

/**
 * One imported spreadsheet row: the values read from the file, then what validation binds to it (the
 * stored member and view member it updates, its place in the member tree and in the view's tree) and
 * the flags that say what is to be saved.
 */
public class MemberExcelVO extends BaseMemberVO {

    /**
     * Errors found in validation are reported under this index.
     */
    private int rowIndex;
    private String number;
    private ILocaleString simpleName;
    private ILocaleString description;
    private String parentNumber;

    /**
     * Validation sets id and memberId to the stored member's id; both stay null for a row with no
     * stored member.
     */
    private Long id;
    private Long memberId;
    private Long viewMemberId;

    private Long parentId;
    private MemberExcelVO parentRow;
    private int level;
    private int seq;
    private Long viewParentId;
    private MemberExcelVO viewParentRow;
    private String viewLongNumber;
    private int viewLevel;
    private int viewSeq;

    /**
     * Set in validation: addNew when no stored member has the number, addNewView when a view is
     * given and the member is not yet in it.
     */
    private boolean addNew;
    private boolean update;
    private boolean addNewView;
    private boolean updateView;
    private boolean updateParent;
    private boolean updateParentView;

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The name in the current language only. */
    public void setName(String name) {
        // Null clears the name.
        setName(name == null ? null : new LocaleString(name));
    }

    public ILocaleString getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(ILocaleString simpleName) {
        this.simpleName = simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName == null ? null : new LocaleString(simpleName);
    }

    public ILocaleString getDescription() {
        return description;
    }

    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    public void setDescription(String description) {
        this.description = description == null ? null : new LocaleString(description);
    }

    @Override
    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    /** Takes the aggregation as written in the file (sign or name) and keeps the value that is stored. */
    public void transAggoprt(String text, SaveMemberContext context) {
        // A blank text gives "+"; an unknown one throws KDBizException.
        this.aggoprt = context.getVoAssistUtils().getAggoprt(text);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Long getViewMemberId() {
        return viewMemberId;
    }

    public void setViewMemberId(Long viewMemberId) {
        this.viewMemberId = viewMemberId;
    }

    /** The stored source of the view member; a member that came with no source was made in the view. */
    public String getMemberSourceIndex() {
        return (getMemberSource() == null ? ViewMemberSourceEnum.SELF : getMemberSource()).getIndex();
    }

    /** When the parent is a row of the same file, its id as it is at the time of asking. */
    public Long getParentId() {
        // Before the parent row is saved this gives its current id, which is null for a new row.
        return parentRow != null ? parentRow.getId() : parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
        // Dropping the parent row makes the id just set the one read back.
        this.parentRow = null;
    }

    /** The parent is a new row of the file, whose id is only known once it is saved. */
    public void setParentRow(MemberExcelVO parentRow) {
        // An id set earlier is kept but not read while a parent row is set.
        this.parentRow = parentRow;
    }

    /**
     * Count of the "!"-joined numbers of the long number: Root!A!B is level 3.
     */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Order among siblings in the member table; validation keeps a stored order and numbers new
     * rows after the highest stored one.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /** As {@link #getParentId()}, in the view's tree. */
    public Long getViewParentId() {
        // Gives the parent row's view member id, null until that row's view member exists.
        return viewParentRow != null ? viewParentRow.getViewMemberId() : viewParentId;
    }

    public void setViewParentId(Long viewParentId) {
        this.viewParentId = viewParentId;
        this.viewParentRow = null;
    }

    public void setViewParentRow(MemberExcelVO viewParentRow) {
        this.viewParentRow = viewParentRow;
    }

    public String getViewLongNumber() {
        return viewLongNumber;
    }

    public void setViewLongNumber(String viewLongNumber) {
        this.viewLongNumber = viewLongNumber;
    }

    public int getViewLevel() {
        return viewLevel;
    }

    public void setViewLevel(int viewLevel) {
        this.viewLevel = viewLevel;
    }

    public int getViewSeq() {
        return viewSeq;
    }

    public void setViewSeq(int viewSeq) {
        this.viewSeq = viewSeq;
    }

    public boolean isAddNew() {
        return addNew;
    }

    public void setAddNew(boolean addNew) {
        this.addNew = addNew;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public boolean isAddNewView() {
        return addNewView;
    }

    public void setAddNewView(boolean addNewView) {
        this.addNewView = addNewView;
    }

    public boolean isUpdateView() {
        return updateView;
    }

    public void setUpdateView(boolean updateView) {
        this.updateView = updateView;
    }

    public boolean isUpdateParent() {
        return updateParent;
    }

    public void setUpdateParent(boolean updateParent) {
        this.updateParent = updateParent;
    }

    public boolean isUpdateParentView() {
        return updateParentView;
    }

    public void setUpdateParentView(boolean updateParentView) {
        this.updateParentView = updateParentView;
    }
}
