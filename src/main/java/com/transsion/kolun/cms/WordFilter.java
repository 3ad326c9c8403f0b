/*
 * Matches sensitive words with a character trie. loadFile reads one word per line, addWords
 * inserts them into WordNode and WordList levels, and sortAll orders every level so the root can
 * use binary search. filter scans from each text position, walks the trie past skip characters,
 * masks each matched span with '*' and collects the matched words. Words from files whose names
 * start with sky_net are strict, which exempts them from the whole-word checks used when harsh
 * mode is off.
 */
package com.transsion.kolun.cms;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WordFilter
{
    /**
     * Null until the first successful load; filter returns null while it is null or empty.
     */
    public WordList root;
    private final char blank = ' ';
    private final char replaceChars = '*';
    private String sourceNames = "";
    private char[] skipChars = new char[]{'@'};

    private WordFilter() {
    }

    public static WordFilter create(String fileName) {
        WordFilter filter = new WordFilter();
        filter.loadFile(fileName, false);
        return filter;
    }

    private boolean isSpace(char c) {
        return c == blank;
    }

    /**
     * Breadth-first walk that sorts each child list by character; only the root is searched with
     * binaryGet, and deeper levels use linear get.
     */
    private void sortAll(WordList sortRoot) {
        if (sortRoot == null) {
            return;
        }
        List<WordList> list_treversal = new ArrayList<>();
        list_treversal.add(sortRoot);
        do {
            WordList in_list = list_treversal.remove(0);
            if (in_list == null) {
                continue;
            }
            Collections.sort(in_list);
            for (WordNode word : in_list) {
                list_treversal.add(word.children);
            }
        } while (!list_treversal.isEmpty());
    }

    public void clear() {
        if (root != null) {
            root.clear();
        }
    }

    private boolean isSkipChar(char ch) {
        for (char s : skipChars) {
            if (s == ch) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns flag (true if any word matched), an array of matched words keyed by the loaded file
     * names joined with &, and result holding the masked text.
     */
    public JSONObject filter(String text, boolean harshhMode) throws Exception {
        if (root == null || root.size() == 0) {
            return null;
        }

        char[] chs = text.toCharArray();

        List<String> errlist = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // flag[0] marks a match ending at c, flag[1] a shorter word ending at last, and flag[2]
        // whether the match is strict. Example with non-strict word ab, harsh off, text "ab c":
        // from index 0 the walk reaches b, which has no children, so [0,2) matches. It starts the
        // text and a space follows, so result is "** c" and the list holds "ab".
        boolean[] flag = new boolean[]{false, false, false};
        for (int idx = 0; idx < chs.length; idx++) {
            char ch = chs[idx];
            WordNode word = root.binaryGet(ch);

            if (word == null) {
                continue;
            }

            flag[0] = false;
            flag[1] = false;
            flag[2] = false;

            int last = idx;
            int c = idx + 1;
            while (c < chs.length) {
                ch = chs[c];
                // Skip characters in the text do not break a match, so with '-' skipped, a-b still
                // matches ab.
                if (isSkipChar(ch)) {
                    c++;
                    continue;
                }

                // A leaf means the word ended before c, so [idx, c) matches whatever follows.
                if (word.children == null) {
                    flag[0] = true;
                    flag[2] = word.strict;
                    break;
                }
                WordNode child = word.children.get(ch);
                if (child == null) {
                    // The next character leaves the trie; the prefix counts as a match only if it
                    // is a word and the character is a boundary or the word is strict.
                    updateMatchState(0, flag, harshhMode, word, ch);
                    break;
                } else {
                    // The prefix is itself a word with a valid boundary, so its end is kept as a
                    // fallback if the longer walk fails.
                    if (updateMatchState(1, flag, harshhMode, word, ch)) {
                        last = c;
                    }
                }
                c++;
                if (isFinalMatch(c == chs.length, child)) {
                    flag[0] = true;
                    flag[2] = child.strict;
                }
                word = child;
            }

            // Covers a walk that ran off the end of the text, or never started because idx was the
            // last character.
            if (word.children == null || (c == chs.length && word.endOfWord)) {
                flag[0] = true;
                flag[2] = word.strict;
            }

            if (!flag[0] && flag[1]) {
                flag[0] = true;
                c = last;
            }

            sb.setLength(0);
            if (flag[0]) {
                // With harsh mode off and a non-strict word, the match must stand alone: a space
                // or the text start before it, and a space or the end after it, else it falls back
                // to the shorter word at last.
                boolean breakWord = isUnmatched(harshhMode, flag[2]);
                if (breakWord && (idx != 0 && !isSpace(chs[idx - 1]))) {
                    continue;
                }

                if (breakWord && (c < chs.length && !isSpace(chs[c]))) {
                    if (!flag[1]) {
                        continue;
                    }
                    if (c == last) {
                        continue;
                    } else {
                        c = last;
                    }
                }

                // Masks the span but keeps skip characters, and leaves idx at c so the next scan
                // starts right after the match once the loop increments.
                for (; idx < c; idx++) {
                    if (isSkipChar(chs[idx])) {
                        continue;
                    }
                    sb.append(chs[idx]);
                    chs[idx] = replaceChars;
                }
                idx--;
            }

            if (sb.length() != 0) {
                String err = sb.toString();
                errlist.add(err);
                System.out.println("敏感词:" + sb);
            }
        }

        JSONObject jsonObject1 = new JSONObject();
        JSONArray jsonObject = new JSONArray();
        for (String aa : errlist) {
            jsonObject.put(aa);
        }
        jsonObject1.put("flag", errlist.size() > 0);
        jsonObject1.put(sourceNames, jsonObject);
        jsonObject1.put("result", new String(chs));
        return jsonObject1;
    }

    private boolean isBoundary(boolean harshhMode, char ch) {
        return harshhMode || isSpace(ch);
    }

    private boolean updateMatchState(int matchIndex, boolean[] flag, boolean harshyMode, WordNode word, char ch) {
        boolean matched = word.endOfWord && (isBoundary(harshyMode, ch) || word.strict);
        if (matched) {
            flag[matchIndex] = true;
            flag[2] = word.strict;
        }
        return matched;
    }

    private boolean isFinalMatch(boolean atEnd, WordNode word) {
        return word != null && atEnd && word.endOfWord;
    }

    private boolean isUnmatched(boolean harsh, boolean strict) {
        return !harsh && !strict;
    }

    /**
     * With duplicate false the trie is emptied first, so this list replaces earlier words. Skip
     * characters are dropped from each word, a word made only of them marks nothing, and
     * re-inserting a word overwrites its strict flag.
     */
    public void addWords(ArrayList<String> wordsList, boolean duplicate, boolean StrictMode) {
        if (wordsList == null) {
            return;
        }
        if (root == null) {
            root = new WordList();
        }

        if (!duplicate) {
            root.clear();
        }

        for (String word : wordsList) {
            if (word == null) {
                continue;
            }

            char[] chs = word.toCharArray();
            WordList parent_list = this.root;
            WordNode current = null;
            for (char ch : chs) {
                if (isSkipChar(ch)) {
                    continue;
                }

                if (current != null) {
                    if (current.children == null) {
                        current.children = new WordList();
                    }
                    parent_list = current.children;
                }
                current = parent_list.get(ch);

                if (current == null) {
                    current = parent_list.add(ch);
                }
            }
            if (current != null) {
                current.endOfWord = true;
                current.strict = StrictMode;
            }
            System.out.println();
        }

        sortAll(this.root);
    }

    /**
     * Missing or non-regular files are ignored. create loads with duplicate false and later calls
     * append. Any read failure clears the whole trie, including words from earlier files.
     */
    public void loadFile(String fileName, boolean duplicate) {
        File nonStrictFile = new File(fileName);
        try {
            if (!nonStrictFile.isFile() || !nonStrictFile.exists()) {
                return;
            }

            if (TextUtils.isEmpty(sourceNames)) {
                this.sourceNames = nonStrictFile.getName();
            } else {
                this.sourceNames = this.sourceNames + "&" + nonStrictFile.getName();
            }

            InputStreamReader nonStrictRead = new InputStreamReader(new FileInputStream(nonStrictFile), "UTF-8");
            BufferedReader bf = new BufferedReader(nonStrictRead);
            String word;
            ArrayList<String> wordsList = new ArrayList<>();
            while ((word = bf.readLine()) != null) {
                wordsList.add(word);
            }

            bf.close();
            nonStrictRead.close();
            addWords(wordsList, duplicate, nonStrictFile.getName().startsWith("sky_net"));
        } catch (Throwable e) {
            e.printStackTrace();
            if (this.root != null) {
                this.root.clear();
            }
        }
    }

    public void setSkipChars(char[] skipChars) {
        this.skipChars = skipChars;
    }
}
