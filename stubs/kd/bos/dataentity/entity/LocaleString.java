package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

/** Stand-in for the application platform's multi-language text; the current language comes from RequestContext. */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    public LocaleString(String value) {
        if (value != null) {
            setLocaleValue(value);
        }
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getLocaleValue() {
        return get(RequestContext.get().getLang().name());
    }

    @Override
    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang().name(), value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v != null ? v : isEmpty() ? "" : values().iterator().next();
    }
}
