/*
 * Guesses the dominant script of a text. detectLanguage passes the text through normalize, then
 * classifies each char by Unicode block or letter test and tallies language codes in a
 * LanguageCounter. The counter picks the most frequent code and turns EN into FR when French
 * accented letters appear. It reports that code with its share of all counts, and getScriptType
 * reduces the result to 1 for ZH and 2 for anything else.
 */
package app.text;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class LanguageDetector {

    /**
     * The static block below sets this to at least one integer digit and one or two fraction
     * digits.
     */
    public static final NumberFormat numberFormat = NumberFormat.getInstance();
    public static Pattern letterPattern = Pattern.compile("[a-zA-Z]");
    public static Pattern emailPattern = Pattern.compile(
            "[_a-z0-9-]+(\\.[_a-z0-9-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,4})");

    public static final Set<Character.UnicodeBlock> japaneseBlocks = new HashSet<Character.UnicodeBlock>() {
        private static final long serialVersionUID = 1L;
    {
        add(Character.UnicodeBlock.HIRAGANA);
        add(Character.UnicodeBlock.KATAKANA);
        add(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS);
    }};
    public static final Set<Character.UnicodeBlock> chineseBlocks = new HashSet<Character.UnicodeBlock>() {
        private static final long serialVersionUID = 1L;
    {
        add(Character.UnicodeBlock.CJK_COMPATIBILITY);
        add(Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS);
        add(Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS);
        add(Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT);
        add(Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT);
        add(Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION);
        add(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS);
        add(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A);
        add(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B);
        add(Character.UnicodeBlock.KANGXI_RADICALS);
        add(Character.UnicodeBlock.IDEOGRAPHIC_DESCRIPTION_CHARACTERS);
    }};
    public static final Set<Character.UnicodeBlock> arabicBlocks = new HashSet<Character.UnicodeBlock>() {
        private static final long serialVersionUID = 1L;
    {
        add(Character.UnicodeBlock.ARABIC);
    }};

    public static String lineSeparator = "\n";

    static {
        numberFormat.setMinimumIntegerDigits(1);
        numberFormat.setMinimumFractionDigits(1);
        numberFormat.setMaximumFractionDigits(2);
        try {
            lineSeparator = System.getProperty("line.separator");
        } catch (Exception ex) {
        }
    }

    /**
     * Text must not be null: normalize swallows the resulting exception and returns null, and
     * toCharArray then throws.
     */
    public static Pair<String, String> detectLanguage(String text) {
        text = normalize(text);
        char[] chars = text.toCharArray();
        LanguageCounter counter = new LanguageCounter(text);

        String currentLanguage = "";
        // Each Chinese char counts once, while Arabic and other letters count once per unbroken
        // run, so "你好 hello" gives ZH 2 and EN 1. Any letter outside the Chinese and Arabic
        // blocks, kana or Cyrillic included, counts as EN.
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (LanguageDetector.isChinese(c)) {
                counter.count("ZH");
                currentLanguage = "ZH";
            } else if (LanguageDetector.isArabic(c)) {
                if (!currentLanguage.equals("AR")) {
                    counter.count("AR");
                    currentLanguage = "AR";
                }
            } else if (LanguageDetector.isLetter(c)) {
                if (!currentLanguage.equals("EN")) {
                    counter.count("EN");
                }

                currentLanguage = "EN";
            } else {
                // A non-letter ends the current run, so the next Arabic or other letter starts a
                // new count.
                currentLanguage = "";
            }
        }

        return counter.dominantLanguage();
    }

    // Replaces punctuation with spaces, collapses spaces and strips digits.
    public static String normalize(String input) {
        try {
            // Digits are removed after spaces are collapsed, so "a 12 b" ends as "a  b" with two
            // spaces. An exception, such as one from null input, is swallowed and the input is
            // returned as it came in.
            input = input.replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~\uff01@#\uffe5%\u2026\u2026& ;*\uff08\uff09\u2014\u2014+|{}\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\u3002\uff0c\u3001\uff1f|-]",
                    " ").replaceAll(" +", " ").replaceAll("\\d+", "").trim();
        } catch (Exception e) {
        }
        return input;
    }

    public static int getScriptType(String text) {
        String language = detectLanguage(text).first;
        switch (language) {
            case "ZH":
                return 1;

            default:
                return 2;
        }
    }

    private static boolean isArabic(char i) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(i);
        return arabicBlocks.contains(block);
    }

    private static boolean isChinese(char i) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(i);
        return chineseBlocks.contains(block);
    }

    public static boolean isLetter(char i) {
        return Character.isLetter(i);
    }


    public static boolean containsFrenchAccent(String text) {
        if (text.matches(".*[àâäèéêëîïôœùûüÿçÀÂÄÈÉÊËÎÏÔŒÙÛÜŸÇ]+.*")) {
            return true;
        }
        return false;
    }

    /**
     * Maps each language code to its count and keeps the normalized text so that dominantLanguage
     * can check it for French accents.
     */
    static class LanguageCounter extends HashMap<String, Integer> {
        final String text;


        LanguageCounter(String text) {
            this.text = text;
        }

        public void count(String language) {
            if (this.containsKey(language)) {
                this.put(language, this.get(language) + 1);
            } else {
                this.put(language, 1);
            }
        }

        /**
         * Picks the highest count using a strict greater-than, so a tie goes to whichever code the
         * HashMap iterates first. With no counts it falls back to EN with an empty percentage. The
         * share is rounded half up to two places: ZH at 2 of 3 gives "0.67".
         */
        public Pair<String, String> dominantLanguage() {
            int n = 0;
            double sum = 0;
            String domLanguage = "EN";
            for (Map.Entry<String, Integer> entry : this.entrySet()) {
                sum += entry.getValue();
                if (entry.getValue() > n) {
                    n = entry.getValue();
                    domLanguage = entry.getKey();
                }
            }
            // Only an EN result can become FR, so a mostly Chinese text with accents stays ZH.
            if ("EN".equals(domLanguage) && containsFrenchAccent(this.text)) {
                domLanguage = "FR";
            }
            String percentage = "";
            if(sum != 0){
                BigDecimal result = new BigDecimal(n/sum).setScale(2, RoundingMode.HALF_UP);
                percentage = result.toString();
            }
            return new Pair<>(domLanguage, percentage);
        }
    }
}
