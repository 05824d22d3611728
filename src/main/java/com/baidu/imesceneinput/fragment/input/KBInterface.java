/*
 * Callbacks that the keyboard fragments send to their parent: key text, space, return, delete and
 * long-press delete, back, and candidate picks by index.
 */
package com.baidu.imesceneinput.fragment.input;

public interface KBInterface {
    void onCandidate();
    void onNumberClick();
    void onLetterClick();
    void onPunctuationClick();
    void onSpace();
    void onDelete();
    void onLongDelete();
    void onLongDeleteEnd();
    void onReturn();
    void onTextClick(String code);
    void onBack();
    boolean onCandidateClick(int index, boolean related);
    boolean autoUpScreem();
}
