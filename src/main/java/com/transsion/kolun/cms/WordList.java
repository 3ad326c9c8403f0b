/*
 * One trie level as a list of WordNode, with a linear lookup that works in any order and a binary
 * lookup that needs the list sorted ascending by character.
 */
package com.transsion.kolun.cms;

import java.util.ArrayList;

public class WordList extends ArrayList<WordNode>
{
    public WordNode add(char ch) {
        WordNode node = new WordNode(ch);
        super.add(node);
        return node;
    }

    public WordNode get(char ch) {
        for (WordNode node : this) {
            if (node.ch == ch) {
                return node;
            }
        }
        return null;
    }

    /**
     * Returns null on an empty list or a miss; e.g. for sorted a, c, f and ch c, mid is index 1
     * and matches at once.
     */
    public WordNode binaryGet(char ch) {
        int min = 0, max = size() - 1, mid = 0;
        WordNode n = null;
        while (min <= max) {
            mid = (min + max) / 2;
            n = get(mid);

            if (n.ch == ch) {
                return n;
            } else if (n.ch > ch) {
                max = mid - 1;
            } else {
                min = mid + 1;
            }
        }

        return null;
    }

    @Override
    public void clear() {
        super.clear();
    }
}
