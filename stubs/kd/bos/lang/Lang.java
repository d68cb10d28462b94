package kd.bos.lang;

/** Stand-in for the application platform's languages. */
public enum Lang {
    zh_CN, en_US, zh_TW
}
