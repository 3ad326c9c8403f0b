/*
 * Scores how alike two texts are as a Jaccard ratio, distinct shared units over all distinct
 * units, rounded to two decimals. similarity() is the entry point. charSimilarity uses single
 * characters as units when either text contains a CJK ideograph; otherwise it splits both texts on
 * single spaces and delegates to wordSimilarity. The class holds no per-call state, so the one
 * lazily created instance is shared by callers such as SimilarList.
 */
package com.transsion.kolun.jacard;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimilarityCalculator {
    static volatile SimilarityCalculator instance;

    /**
     * Matches one character in the CJK Unified Ideographs range U+4E00 to U+9FA5.
     */
    static final Pattern chinesePattern = Pattern.compile("[\\u4e00-\\u9fa5]");
    public static boolean containsChinese(CharSequence str) {
        Matcher m = chinesePattern.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    public static SimilarityCalculator getInstance(){
        if(instance == null){
            synchronized (SimilarityCalculator.class){
                if(instance == null){
                    instance = new SimilarityCalculator();
                }
            }
        }
        return instance;
    }

    /**
     * Null input throws IllegalArgumentException. Rounding to two places: 2 shared of 3 distinct
     * gives 0.6666…, then 66.67, which rounds to 67 and becomes 0.67.
     */
    public Double similarity(CharSequence str1, CharSequence str2) {
        if(str1 == null || str2 == null){
            throw new IllegalArgumentException("Input cannot be null");
        }
        Double coef = charSimilarity(str1, str2);
        coef = Math.round(coef * 100.0) / 100.0;
        return coef;
    }

    /**
     * "up" collects units present in both texts and "down" collects every distinct unit, giving
     * intersection over union. In this branch an empty text scores 0.0. Any exception in the word
     * branch also yields 0.0.
     */
    private Double charSimilarity(CharSequence str1, CharSequence str2) {
        if(containsChinese(str1) || containsChinese(str2)) {
            Set<String> up = new HashSet<>();
            Set<String> down = new HashSet<>();
            int str1Len = str1.length();
            int str2Len = str2.length();
            if (str1Len == 0 || str2Len == 0) {
                return 0.0;
            }
            // The second text's units are added to the union only during the first outer pass, so
            // each is added exactly once.
            boolean isFirst = true;
            for (int i = 0; i < str1Len; i++) {
                down.add(String.valueOf(str1.charAt(i)));
                for (int j = 0; j < str2Len; j++) {
                    if (isFirst) {
                        down.add(String.valueOf(str2.charAt(j)));
                    }
                    if (str1.charAt(i) == str2.charAt(j)) {
                        up.add(String.valueOf(str1.charAt(i)));
                    }
                }
                isFirst = false;
            }
            return (Double.valueOf(up.size()) / Double.valueOf(down.size()));
        }else {
            try {
                return wordSimilarity(str1.toString().split(" "), str2.toString().split(" "));
            }catch (Exception e){
                return 0.0;
            }
        }
    }

    /**
     * Words match ignoring case, but the union keeps case. For example, "Hi" against "hi" gives
     * up={Hi} and down={Hi, hi}, a score of 0.5. A text made only of spaces splits to an empty
     * array and scores 0.0.
     */
    private Double wordSimilarity(String[] str1, String[] str2) {
        Set<String> up = new HashSet<>();
        Set<String> down = new HashSet<>();
        int str1Len = str1.length;
        int str2Len = str2.length;
        if(str1Len == 0 || str2Len == 0){
            return 0.0;
        }
        boolean isFirst = true;
        for(int i = 0; i < str1Len; i++){
            down.add(String.valueOf(str1[i]));
            for(int j = 0; j < str2Len; j++){
                if(isFirst){
                    down.add(String.valueOf(str2[j]));
                }
                if(str1[i].equalsIgnoreCase(str2[j])){
                    up.add(String.valueOf(str1[i]));
                }
            }
            isFirst = false;

        }
        return (Double.valueOf(up.size()) / Double.valueOf(down.size()));
    }
}
