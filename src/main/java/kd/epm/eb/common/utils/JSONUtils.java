package kd.epm.eb.common.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON text of objects for logs and messages.
 */
public class JSONUtils {

    public static String toString(Object obj) {
        // Written with fastjson defaults; base.JsonUtils writes with Jackson instead.
        return JSON.toJSONString(obj);
    }
}
