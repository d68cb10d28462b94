package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;

/**
 * Model settings.
 */
public class KdUtils {

    /** How the model combines several custom property conditions of a member range. */
    public static CustomAttributeRelationTypeEnum getCustomAttributeRelationTypeEnum(Long modelId) {
        // Read per model from its CUSTOM_ATTRIBUTE_RELATION parameter and mapped to the enum by
        // value.
        return CustomAttributeRelationTypeEnum.getByValue(
                ParamQueryServiceHelper.getString(modelId, ParamEnum.CUSTOM_ATTRIBUTE_RELATION));
    }
}
