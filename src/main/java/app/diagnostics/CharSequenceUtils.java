/*
 * Static helpers for null-tolerant character and substring checks on any CharSequence.
 * containsString turns its search text into a char array and passes it to containsAnyChar.
 * countOccurrences walks matches through the private indexOf. Every public check treats null or
 * empty input as no match instead of throwing.
 */
package app.diagnostics;

public final class CharSequenceUtils {

    /**
     * Returns true when any single char of search occurs in cs, so containsString("abc", "xa") is
     * true because of the shared 'a'. A null search returns false before toCharArray is reached.
     */
    public static boolean containsString(final CharSequence cs, final CharSequence search) {
        return search == null ? false : containsAnyChar(cs, toCharArray(search));
    }

    public static boolean containsAnyChar(final CharSequence cs, final char[] searchChars) {
        if (isEmpty(cs) || isEmptyChars(searchChars)) {
            return false;
        } else {
            int csLen = cs.length();
            int searchLen = searchChars.length;
            int csLast = csLen - 1;
            int searchLast = searchLen - 1;
            for (int i = 0; i < csLen; ++i) {
                char ch = cs.charAt(i);
                for (int j = 0; j < searchLen; ++j) {
                    if (searchChars[j] == ch) {
                        if (!Character.isHighSurrogate(ch)) {
                            return true;
                        }

                        // A high surrogate in the last slot of searchChars has no partner to
                        // compare, so it matches on its own.
                        if (j == searchLast) {
                            return true;
                        }

                        // a high surrogate only matches together with the following low surrogate
                        if (i < csLast && searchChars[j + 1] == cs.charAt(i + 1)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Counts non-overlapping matches by restarting the search just past each hit: for "aaaa" and
     * "aa" the hits are at 0 and 2, giving 2. Null or empty input on either side gives 0.
     */
    public static int countOccurrences(final CharSequence str, final CharSequence sub) {
        if (!isEmpty(str) && !isEmpty(sub)) {
            int count = 0;
            int idx = 0;
            while ((idx = indexOf(str, sub, idx)) != -1) {
                ++count;
                idx += sub.length();
            }

            return count;
        } else {
            return 0;
        }
    }

    /**
     * True when both are null, or when some element's equals accepts cs. The element's own equals
     * decides, so a String element does not equal a StringBuilder holding the same chars. Once
     * true, later elements cannot reset it.
     */
    public static boolean equalsAny(final CharSequence cs, final CharSequence[] searchStrings) {
        boolean result = (cs == null && searchStrings == null);
        if (searchStrings != null) {
            for (final CharSequence searchString : searchStrings) {
                if (result || searchString.equals(cs)) {
                    result = true;
                }
            }
        }
        return result;
    }

    private static int indexOf(final CharSequence cs, final CharSequence searchChar, final int start) {
        return cs.toString().indexOf(searchChar.toString(), start);
    }

    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    private static boolean isEmptyChars(final char[] chars) {
        return chars == null || chars.length == 0;
    }

    /**
     * A String supplies its own array; any other sequence is copied char by char.
     */
    private static char[] toCharArray(final CharSequence cs) {
        if (cs instanceof String) {
            return ((String) cs).toCharArray();
        } else {
            final int size = cs.length();
            final char[] array = new char[cs.length()];
            for (int i = 0; i < size; i++) {
                array[i] = cs.charAt(i);
            }
            return array;
        }
    }
}
