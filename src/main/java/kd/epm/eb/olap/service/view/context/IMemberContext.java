/*
 * Declares the context passed through one member-maintenance operation on a single dimension. It
 * gives access to the model cache, the property cache and custom properties, the dimension and its
 * view, and the requesting user, language and time. It also carries mutable settings for the
 * operation type, its source, the dataset and permission checking, plus collectors for property
 * rows to add and property ids to delete.
 */
package kd.epm.eb.olap.service.view.context;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;

public interface IMemberContext {

    IModelCacheHelper getModelCache();

    MemberPropCache getPropCache();

    boolean hasCustomProperty();

    List<CustomProperty> getProperties();

    Model getModel();

    String getDimNumber();

    Long getDimensionId();

    String getMemberModel();

    String getMemberTable();

    Dimension getDimension();

    Long getViewId();

    View getView();

    boolean hasView();

    void setDatasetId(Long datasetId);

    Long getDatasetId();

    Long getUserId();


    Date getTime();

    Lang getLang();

    void setOperationType(MemberOperEnum operation);

    /**
     * In MemberContext a null operation type or source is replaced by ADD or EXCEL when read.
     */
    MemberOperEnum getOperationType();
    /**
     * 是否检查权限
     */
    void setCheckPermission(boolean checkPermission);
    boolean isCheckPermission();
    /**
     * 指定权限校验的用户
     */
    void setPermissionUserId(Long permissionUserId);
    Long getPermissionUserId();

    MemberOperationSourceEnum getOperationSource();

    void setOperationSource(MemberOperationSourceEnum source);


    /**
     * In MemberContext these two lists stay null until the first add call, so callers must handle
     * a null result.
     */
    List<Long> getPropDelList();
    List<DynamicObject> getPropAddList();
    void addPropObj(DynamicObject obj);
    void addPropDel(Long propId);



}
