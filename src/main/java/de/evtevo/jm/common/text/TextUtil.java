package de.evtevo.jm.common.text;

/**
 * Tools running with texts.
 */
public class TextUtil {

    private TextUtil() {
    }

    /**
     * @return {@code text} trimmed, or "" if it is null or blank
     */
    public static String normalize(String text) {
        return normalize(text, "");
    }

    /**
     * @return {@code text} trimmed, or {@code fallback} if it is null or blank
     */
    public static String normalize(String text, String fallback) {
        return hasContent(text) ? text.trim() : fallback;
    }

    /**
     * @return whether {@code text} holds anything other than white space
     */
    public static boolean hasContent(String text) {
        return (text != null) && (text.trim().length() > 0);
    }

    /**
     * @return the trimmed message of {@code throwable}, or its {@link #nameOf(Throwable) name} if it has none
     */
    public static String messageOf(Throwable throwable) {
        return normalize(throwable.getMessage(), nameOf(throwable));
    }

    /**
     * @return the simple class name of {@code throwable}
     */
    public static String nameOf(Throwable throwable) {
        return throwable.getClass().getSimpleName();
    }
}
