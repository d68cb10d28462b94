package kd.epm.eb.common.memberimport;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;

/**
 * The languages of member import and export files.
 */
public class LanguageHelper {

    private LanguageHelper() {
    }

    /** The languages the platform has enabled, in its order. */
    public static List<EnabledLang> getEnabledLangList() {
        List<EnabledLang> langs = new ArrayList<>();
        // One entry per Lang constant, in declaration order. A new list is built on each call, so
        // callers may change it.
        for (Lang lang : Lang.values()) {
            langs.add(new EnabledLang(lang.name()));
        }
        return langs;
    }

    /** Whether the model's member files carry a column per enabled language for the multi-language texts. */
    public static boolean isExportMulLang(Long modelId) {
        // Boolean.TRUE.equals turns a missing (null) parameter into false.
        return Boolean.TRUE.equals(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.EXPORT_MUL_LANG));
    }
}
