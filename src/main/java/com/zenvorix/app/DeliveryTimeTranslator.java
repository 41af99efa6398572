/*
 * Converts a free-text delivery time such as "1-2 hours" into a short Arabic phrase when the app
 * language is Arabic; otherwise it returns the trimmed text. translate normalizes the text, then
 * tests keyword groups in a fixed order. extractNumberRange pulls out the first range or number,
 * containsWord matches a token with no adjacent letters, and containsArabic lets text that is
 * already Arabic pass through. The class holds no state and cannot be instantiated.
 */
package com.zenvorix.app;

import android.content.Context;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeliveryTimeTranslator {

    private DeliveryTimeTranslator() {
    }

    public static String translate(Context context, String originalTime) {
        if (originalTime == null) {
            return "";
        }

        String cleaned = originalTime.trim();

        if (cleaned.isEmpty()) {
            return "";
        }

        // Non-Arabic languages get the trimmed text without any of the normalization below.
        if (!LanguageManager.isArabic(context)) {
            return cleaned;
        }

        // Entities, odd spaces, dashes and HTML tags are normalized first, so "1&nbsp;&ndash;"
        // style input still matches the number and unit checks below.
        cleaned = cleaned
                .replace("&nbsp;", " ")
                .replace("&#160;", " ")
                .replace("\u00A0", " ")
                .replace("\u2007", " ")
                .replace("\u202F", " ")
                .replace("\u2013", "-")
                .replace("\u2014", "-")
                .replace("\u2212", "-")
                .replaceAll("(?i)<[^>]*>", "")
                .replaceAll("\\s+", " ")
                .trim();

        // Locale.US keeps lowercasing independent of the device locale, so the ASCII keyword tests
        // behave the same on every device.
        String normalized = cleaned.toLowerCase(Locale.US);

        // Text containing any Arabic character is returned in its normalized form, with no unit
        // translation.
        if (containsArabic(cleaned)) {
            return cleaned;
        }

        // The instant words win over any number, so "instant, up to 5 min" becomes the instant
        // phrase.
        if (normalized.contains("instant")
                || normalized.contains("immediate")
                || normalized.contains("immediately")
                || normalized.contains("instantly")) {
            return "فوري";
        }

        String number = extractNumberRange(cleaned);
        boolean hasNumber = !number.isEmpty();

        // Minutes, with their common misspellings, are checked before the other units; the loose
        // "min" substring test comes last. Order decides which unit wins. Example: "1-2 minutes"
        // becomes "1-2 دقيقة".
        if (isMinutes(normalized)) {
            return hasNumber
                    ? number + " دقيقة"
                    : "دقايق";
        }

        // Hours are tested before days and weeks, so mixed text such as "1 day 2 hours" is
        // labelled in hours with the first number found, "1".
        if (normalized.contains("hour")
                || containsWord(normalized, "hr")
                || containsWord(normalized, "hrs")
                || normalized.contains("houre")
                || normalized.contains("houres")) {
            return hasNumber
                    ? number + " ساعة"
                    : "ساعات";
        }

        // contains("day") also covers "days"; a lone "d" counts only with no letter beside it, as
        // in "2d" or "2 d".
        if (normalized.contains("day")
                || normalized.contains("days")
                || containsWord(normalized, "d")) {
            return hasNumber
                    ? number + " يوم"
                    : "أيام";
        }

        if (normalized.contains("week")
                || containsWord(normalized, "wk")
                || containsWord(normalized, "wks")) {
            return hasNumber
                    ? number + " أسبوع"
                    : "أسابيع";
        }

        if (normalized.contains("month")
                || containsWord(normalized, "mon")
                || containsWord(normalized, "mons")) {
            return hasNumber
                    ? number + " شهر"
                    : "شهور";
        }

        // Seconds are tested only after every longer unit has failed to match.
        if (normalized.contains("second")
                || containsWord(normalized, "sec")
                || containsWord(normalized, "secs")) {
            return hasNumber
                    ? number + " ثانية"
                    : "ثواني";
        }

        // This loose substring test catches spellings that isMinutes misses. For example, "5
        // minitus" fails every earlier check but contains "min", so it becomes 5 with the minute
        // word.
        if (normalized.contains("min") || normalized.contains("mnt")) {
            return hasNumber
                    ? number + " دقيقة"
                    : "دقايق";
        }

        // Unrecognised unit: fall back to the trimmed original text
        return originalTime.trim();
    }

    /**
     * The substring list covers spelled-out forms and misspellings. The short forms min, mins, mnt
     * and mnts must stand alone, so "admin" does not count but "30min" does, because a digit
     * precedes it and the string ends after it.
     */
    private static boolean isMinutes(String normalized) {
        if (normalized == null || normalized.isEmpty()) {
            return false;
        }

        return normalized.contains("minute")
                || normalized.contains("minuite")
                || normalized.contains("minite")
                || normalized.contains("mintue")
                || normalized.contains("minut")
                || normalized.contains("minuts")
                || normalized.contains("minuties")
                || normalized.contains("minuites")
                || normalized.contains("minites")
                || containsWord(normalized, "min")
                || containsWord(normalized, "mins")
                || containsWord(normalized, "mnt")
                || containsWord(normalized, "mnts");
    }

    /**
     * After unifying the dashes and turning a spaced "to" into "-", this returns the first "a-b"
     * range (decimals allowed) as "a-b". Failing that, it returns the first lone number, or an
     * empty string if there is none. Example: "2 To 3.5 days" becomes "2-3.5 days" and yields
     * "2-3.5".
     */
    private static String extractNumberRange(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }

        String cleanValue = value
                .replace("\u2013", "-")
                .replace("\u2014", "-")
                .replace("\u2212", "-")
                .replaceAll("(?i)\\s+to\\s+", "-");

        Pattern rangePattern = Pattern.compile(
                "(\\d+(?:\\.\\d+)?)\\s*-\\s*(\\d+(?:\\.\\d+)?)"
        );

        Matcher rangeMatcher = rangePattern.matcher(cleanValue);

        if (rangeMatcher.find()) {
            return rangeMatcher.group(1) + "-" + rangeMatcher.group(2);
        }

        Pattern numberPattern = Pattern.compile("(\\d+(?:\\.\\d+)?)");
        Matcher numberMatcher = numberPattern.matcher(cleanValue);

        if (numberMatcher.find()) {
            return numberMatcher.group(1);
        }

        return "";
    }

    /**
     * The word must be bounded by the start, the end, or any non-letter, and case is ignored.
     * Pattern.quote keeps the word literal inside the regex.
     */
    private static boolean containsWord(String value, String word) {
        if (value == null || word == null || word.isEmpty()) {
            return false;
        }

        String pattern = "(?i)(^|[^a-z])" + Pattern.quote(word) + "([^a-z]|$)";
        return Pattern.compile(pattern).matcher(value).find();
    }

    /**
     * Scans for characters in the Unicode Arabic, Arabic Supplement and Arabic Extended-A blocks;
     * a single one is enough to return true.
     */
    private static boolean containsArabic(String value) {
        if (value == null) {
            return false;
        }

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);

            if ((c >= 0x0600 && c <= 0x06FF)
                    || (c >= 0x0750 && c <= 0x077F)
                    || (c >= 0x08A0 && c <= 0x08FF)) {
                return true;
            }
        }

        return false;
    }
}
