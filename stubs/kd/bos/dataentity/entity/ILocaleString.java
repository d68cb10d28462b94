package kd.bos.dataentity.entity;

import java.util.Map;

/** Stand-in for the application platform's multi-language text: language number to text. */
public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    void setLocaleValue(String value);
}
