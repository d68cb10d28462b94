/*
 * Extends the member context for save operations with a VO helper chosen by dimension, an assist
 * helper, and a read-only map from view group id to its view ids. Both helpers are created on
 * first request and cached; the VO helper receives this context, so it sees the same model,
 * dimension and settings.
 */
package kd.epm.eb.olap.service.view.context;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.service.view.bean.utils.AccountMemberVoUtils;
import kd.epm.eb.olap.service.view.bean.utils.EntityMemberVoUtils;
import kd.epm.eb.olap.service.view.bean.utils.ICMemberVoUtils;
import kd.epm.eb.olap.service.view.bean.utils.MemberVOAssistUtils;
import kd.epm.eb.olap.service.view.bean.utils.MemberVoUtils;
import kd.epm.eb.olap.service.view.bean.utils.UserDefinedMemberVoUtils;

public class SaveMemberContext extends MemberContext {

    public SaveMemberContext(IModelCacheHelper modelCache, String dimNumber, String memberModel, String memberTable, Long viewId){
        super(modelCache, dimNumber, memberModel, memberTable, viewId);
    }

    private MemberVoUtils voUtils = null;
    /**
     * The dimension number is checked first: Entity, Account and InternalCompany get dedicated
     * helpers whatever the member model. Only for other dimensions does the member model
     * "epm_userdefinedmembertree" pick the user-defined helper, else the generic one. For example,
     * "Account" always yields AccountMemberVoUtils.
     */
    public MemberVoUtils getVoUtils(){
        if (this.voUtils == null) {
            switch (getDimNumber()) {
                case "Entity":
                    this.voUtils = new EntityMemberVoUtils(this);
                    break;
                case "Account":
                    this.voUtils = new AccountMemberVoUtils(this);
                    break;
                case "InternalCompany":
                    this.voUtils = new ICMemberVoUtils(this);
                    break;
                default:
                    if ("epm_userdefinedmembertree".equals(getMemberModel())) {
                        this.voUtils = new UserDefinedMemberVoUtils(this);
                    } else {
                        this.voUtils = new MemberVoUtils(this);
                    }
            }
        }
        return this.voUtils;
    }

    private MemberVOAssistUtils assistUtils = null;
    public MemberVOAssistUtils getVoAssistUtils(){
        if (this.assistUtils == null) {
            // Obtained once through MemberVOAssistUtils.get() and reused for this context.
            this.assistUtils = MemberVOAssistUtils.get();
        }
        return this.assistUtils;
    }
    private Map<Long, Set<Long>> viewGroupViewSet;
    /**
     * Null until setViewGroupViewSet is called.
     */
    public Map<Long, Set<Long>> getViewGroupViewSet() {
        return viewGroupViewSet;
    }
    public void setViewGroupViewSet(Map<Long, Set<Long>> viewGroupViewSet) {
        // The outer map is copied, so later changes to the caller's map do not show here, while
        // each set is only wrapped read-only; changes to the caller's sets stay visible. A null
        // argument fails on size().
        Map<Long,Set<Long>> viewGroupViewSetCopy = Maps.newHashMapWithExpectedSize(viewGroupViewSet.size());
        viewGroupViewSet.forEach((viewGroupId,viewSet)->{
            viewGroupViewSetCopy.put(viewGroupId, Collections.unmodifiableSet(viewSet));
        });
        this.viewGroupViewSet = Collections.unmodifiableMap(viewGroupViewSetCopy);
    }
}
