/*
 * Holds the state of one member operation on a dimension. The constructor stores the model cache,
 * dimension number, member entity and table names and view id, resolves the dimension id at once,
 * and stamps the current user, request language and creation time. The property cache,
 * custom-property flag, property list, dimension, view and hasView are computed on first call and
 * kept in fields, so later calls on the same context return the first result. Operation type and
 * source default to ADD and EXCEL, and property adds and deletes collect in lists created on first
 * use.
 */
package kd.epm.eb.olap.service.view.context;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.jetbrains.annotations.NotNull;

public class MemberContext implements IMemberContext {

    private final IModelCacheHelper modelCache;
    /**
     * Loaded on first getPropCache call from the model id and reused afterwards.
     */
    private MemberPropCache propCache = null;
    private final String dimNumber;
    private final String memberModel;
    private final String memberTable;
    private final Long dimensionId;
    private final Long viewId;
    private Long datasetId = null;
    private final Long userId;
    private final Date date;
    private final Lang lang;
    private MemberOperEnum operation = MemberOperEnum.ADD;
    private MemberOperationSourceEnum operationSource = MemberOperationSourceEnum.EXCEL;
    /**
     * Both lists are null until addPropDel or addPropObj first receives a usable value.
     */
    private List<Long> propDelList;
    private List<DynamicObject> propAddList;
    /**
     * Permission checks are on unless a caller turns them off.
     */
    private boolean checkPermission=true;

    @Override
    public void setCheckPermission(boolean checkPermission){
        this.checkPermission=checkPermission;
    }

    @Override
    public boolean isCheckPermission() {
        return checkPermission;
    }
    /**
     * Stays null unless set.
     */
    private Long permissionUserId =null;
    @Override
    public void setPermissionUserId(Long permissionUserId) {
        this.permissionUserId = permissionUserId;
    }
    @Override
    public Long getPermissionUserId() {
        return permissionUserId;
    }
    public MemberContext(@NotNull IModelCacheHelper modelCache,
                         @NotNull String dimNumber,
                         String memberModel,
                         String memberTable,
                         Long viewId){
        this.modelCache = modelCache;
        this.dimNumber = dimNumber;
        this.memberModel = memberModel;
        this.memberTable = memberTable;
        this.viewId = viewId;
        // The dimension is looked up by number here, so dimNumber must name a dimension the model
        // cache can resolve or construction fails.
        this.dimensionId = this.modelCache.getDimension(dimNumber).getId();
        // User, language and time are fixed at construction; getTime returns this moment, not the
        // time of the call.
        this.userId = UserUtils.getUserId();
        this.lang = RequestContext.get().getLang();
        this.date = new Date();
    }

    @Override
    public IModelCacheHelper getModelCache(){
        return modelCache;
    }

    @Override
    public MemberPropCache getPropCache(){
        if (this.propCache == null) {
            this.propCache = MemberPropCacheService.getOrCreate(getModelCache().getModelobj().getId());
        }
        return this.propCache;
    }

    /**
     * The Boolean wrapper uses null to mean "not computed yet", so the lookup runs once per
     * context.
     */
    private Boolean customProperty = null;
    @Override
    public boolean hasCustomProperty(){
        if (customProperty == null) {
            // The flag depends on the member entity number, not on the dimension.
            customProperty = CustomPropertyUtils.hasCustomPropertyByEntityNumber(getMemberModel());
        }
        return customProperty;
    }

    private List<CustomProperty> properties = null;
    @Override
    public List<CustomProperty> getProperties(){
        if (properties == null) {
            // Filtered by dimension number from the shared property cache; the returned list is
            // kept and reused.
            properties = getPropCache().getPropertiesByDim(getDimNumber());
        }
        return properties;
    }

    @Override
    public Model getModel(){
        return getModelCache().getModelobj();
    }

    @Override
    public String getDimNumber(){
        return dimNumber;
    }

    @Override
    public Long getDimensionId(){
        return dimensionId;
    }

    @Override
    public String getMemberModel(){
        return memberModel;
    }

    @Override
    public String getMemberTable(){
        return memberTable;
    }

    private Dimension dimension = null;
    @Override
    public Dimension getDimension(){
        if (dimension == null) {
            // Resolved by the id fixed in the constructor rather than by number.
            dimension = getModelCache().getDimension(getDimensionId());
        }
        return dimension;
    }

    @Override
    public Long getViewId(){
        return viewId;
    }

    private View view = null;
    @Override
    public View getView(){
        if (this.view == null) {
            // Goes through getDimension, so the dimension is resolved first if needed.
            this.view = getDimension().getView(getViewId());
        }
        return this.view;
    }

    private Boolean hasView = null;
    @Override
    public boolean hasView(){
        if (this.hasView == null) {
            // False for dimensions listed in View.NoViewDimNums and for any EB model; viewId is
            // not consulted, so a context built with a view id can still report no view.
            this.hasView = !View.NoViewDimNums.contains(getDimNumber()) && !getModel().isModelByEB();
        }
        return this.hasView;
    }

    @Override
    public void setDatasetId(Long datasetId){
        this.datasetId = datasetId;
    }

    @Override
    public Long getDatasetId(){
        return datasetId;
    }

    @Override
    public Long getUserId(){
        return userId;
    }

    @Override
    public Date getTime(){
        return date;
    }

    @Override
    public Lang getLang(){
        return lang;
    }

    @Override
    public void setOperationType(MemberOperEnum operation){
        this.operation = operation;
    }

    @Override
    public MemberOperEnum getOperationType(){
        // A null passed to setOperationType is turned back into ADD here.
        if (this.operation == null) {
            this.operation = MemberOperEnum.ADD;
        }
        return this.operation;
    }

    @Override
    public MemberOperationSourceEnum getOperationSource(){
        // As with the operation type, a null source reads as EXCEL.
        if(operationSource==null){
            operationSource=MemberOperationSourceEnum.EXCEL;
        }
        return this.operationSource;
    }

    @Override
    public void setOperationSource(MemberOperationSourceEnum source){
        this.operationSource = source;
    }

    @Override
    public List<Long> getPropDelList(){
        return this.propDelList;
    }

    @Override
    public List<DynamicObject> getPropAddList(){
        return this.propAddList;
    }

    @Override
    public void addPropObj(DynamicObject obj){
        // Null objects are ignored rather than added.
        if (obj == null){
            return;
        }
        if (this.propAddList == null) {
            this.propAddList = Lists.newArrayList();
        }
        this.propAddList.add(obj);
    }

    @Override
    public void addPropDel(Long propId){
        // Ids that IDUtils.isNull treats as empty are skipped, so they never reach the delete
        // list.
        if (IDUtils.isNull(propId)) {
            return;
        }
        if (this.propDelList == null) {
            this.propDelList = Lists.newArrayList();
        }
        this.propDelList.add(propId);
    }

}
