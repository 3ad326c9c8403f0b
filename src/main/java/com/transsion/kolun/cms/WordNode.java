/*
 * One trie node: its character, the next level, whether a word ends here and whether that word is
 * strict; nodes sort by character.
 */
package com.transsion.kolun.cms;

public class WordNode implements Comparable<WordNode>
{
    public char ch;
    public WordList children = null;
    public boolean endOfWord = false;
    public boolean strict = false;

    public WordNode(char ch) {
        this.ch = ch;
    }

    @Override
    public int compareTo(WordNode o) {
        return this.ch - o.ch;
    }

    @Override
    public String toString() {
        return this.ch + "(" + (children == null ? null : children.size()) + ")";
    }
}
