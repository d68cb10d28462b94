package kd.bos.dataentity.resource;

/** Stand-in for the application platform's text resources: the text passed in is the text given back. */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    public static String loadResFormat(String text, String key, String project, Object... args) {
        String result = text;
        for (int i = args.length; i >= 1; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return result;
    }
}
