/*
 * Builds an in-memory custom property value record of type eb_custompropertyvalue for text or date
 * properties, filling its id, number, name, owning property, audit fields and fixed defaults;
 * nothing in this method stores it.
 */
package kd.epm.eb.olap.service.customprop;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 自定义属性处理类
 * **/
public class CustomPropHandler {

    /**
     * 创建文本、日期类型的自定义属性对应的属性值
     * 
     * @param propId
     *            自定义属性ID
     * @param propValName
     *            自定义属性值名称
     */
    public static DynamicObject createPropValueForTextOrDate(long propId, String propValName) {
        // One generated id is used for both id and number, so the number is always the decimal
        // text of the id, e.g. id 123456 gives number "123456".
        final long id = GlobalIdUtil.genGlobalLongId();
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_custompropertyvalue");
        dynamicObject.set("id", id);
        dynamicObject.set("number", String.valueOf(id));
        dynamicObject.set("name", propValName);
        dynamicObject.set("property", propId);
        // Creator and modifier are both the current user, as this is a brand-new record.
        dynamicObject.set("creater", UserUtils.getUserId());
        dynamicObject.set("modifier", UserUtils.getUserId());
        dynamicObject.set("createdate", TimeServiceHelper.now());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        dynamicObject.set("dseq", 1);
        dynamicObject.set("source", 0);
        // The caller gets the object unsaved and must persist it.
        return dynamicObject;
    }

}
