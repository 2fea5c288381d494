/*
 * A Swing text document that keeps only the characters found in its allowed set and silently drops
 * the rest of each insertion.
 */
package com.syrorio.utils.gui.verifiers;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * PlainDocument that allows only a subset of characters to be entered.
 */
public class CharacterSubSetDocument extends PlainDocument {

    private char[] allowedCharacters;

    /**
     * An empty allowed set, so this document accepts no characters.
     */
    public CharacterSubSetDocument() {
        this(new char[0]);
    }

    public CharacterSubSetDocument(char[] allowedCharacters) {
        this.allowedCharacters = allowedCharacters;
    }

    public void insertString(int offs, String str, AttributeSet attributes) throws BadLocationException {
        if (str == null) {
            return;
        }
        char[] addedFigures = str.toCharArray();
        // Characters are walked from last to first and each is inserted at the same offset, which
        // leaves the kept ones in their original order: inserting "a1b" with a and b allowed gives
        // "ab".
        for (int i = addedFigures.length; i > 0; i--) {
            char c = addedFigures[i - 1];
            if (include(c)) {
                super.insertString(offs, new String(new Character(c).toString()), attributes);
            }
        }
    }

    protected boolean include(char c) {
        for (char cc : allowedCharacters) {
            if (cc == c) {
                return true;
            }
        }
        return false;
    }

}
