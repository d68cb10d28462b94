package kd.epm.eb.olap.service.view.bean.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Shared, stateless translations of what member files hold into what is stored; one instance serves all.
 */
public class MemberVOAssistUtils {

    private static final MemberVOAssistUtils INSTANCE = new MemberVOAssistUtils();

    public static MemberVOAssistUtils get() {
        return INSTANCE;
    }

    /** Aggregation as a file may write it (its sign or its name, in any case) to the stored sign. */
    private final Map<String, String> aggoprts = new HashMap<>();

    private MemberVOAssistUtils() {
        for (AggOprtEnum aggOprt : AggOprtEnum.values()) {
            // Keys are upper-cased with Locale.ROOT, so the match ignores case the same way under
            // any default locale.
            aggoprts.put(aggOprt.getSign().toUpperCase(Locale.ROOT), aggOprt.getSign());
            // The name is keyed as declared, since the text looked up is upper-cased.
            aggoprts.put(aggOprt.name(), aggOprt.getSign());
        }
    }

    /** The stored aggregation sign of a file's text; a blank cell adds up ("+"). */
    public String getAggoprt(String text) {
        if (StringUtils.isEmpty(text)) {
            return AggOprtEnum.ADD.getSign();
        }
        // Surrounding spaces are ignored; an unknown text fails the whole call.
        String sign = aggoprts.get(text.trim().toUpperCase(Locale.ROOT));
        if (sign == null) {
            throw new KDBizException(ResManager.loadResFormat("汇总方式“%1”不正确。", "MemberVOAssistUtils_0", "epm-eb-olap", text));
        }
        return sign;
    }
}
