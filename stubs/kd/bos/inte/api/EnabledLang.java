package kd.bos.inte.api;

/** Stand-in for the application platform's enabled language: its number (zh_CN...). */
public class EnabledLang {

    private final String number;

    public EnabledLang(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
