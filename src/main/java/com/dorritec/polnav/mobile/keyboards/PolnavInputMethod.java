/*
 * Drives a keyboard from polnavInput. Each key goes to handleKey, whose returned string
 * (composedText) holds the characters allowed next. applyKeyboard keeps only the keys among them
 * and zeroes the code of the rest, so PolstarKeyboardView masks those keys. After a key or a
 * commit, the words from getWords are shown as candidates behind a leading entry. onBackspace then
 * rewrites the whole edit text from getSuffix, with tokens wrapped in && in black and the others
 * in gray. Choosing a candidate passes its position, less the leading entry, to selectToken, which
 * yields the next composedText; in direct input mode keys go straight into the edit text instead.
 */
package com.dorritec.polnav.mobile.keyboards;

import android.app.Activity;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.DialogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PolnavInputMethod extends InputMethod {

    public PolnavInputMethod(final Activity context, final InputVariable inputVariable) {
        super(context, inputVariable);
    }

    public PolnavInputMethod(final Activity context, final InputVariable inputVariable, final PolstarKeyboardView inputView,
                             final CandidateViewContainer candidateView) {
        super(context, inputVariable, inputView, candidateView);
    }

    /**
     * Each character of composedText becomes its own hanZiList entry, and a key keeps its code
     * only when containsText finds it there; otherwise codes[0] becomes 0, which
     * PolstarKeyboardView draws masked. With composedText null, no key is touched. Inside the
     * switch, continue skips a key's zeroing line.
     */
    @Override
    public void applyKeyboard(final PolstarKeyboard keyboard) {
        if (composedText != null) {
            ArrayList<String> hanZiList = new ArrayList<String>();
            for (final char ch : composedText.toCharArray()) {
                hanZiList.add(String.valueOf(ch));
            }
            final List<Keyboard.Key> keys = keyboard.getKeys();
            for (int i = 0; i < keys.size(); i++) {
                final Keyboard.Key key = keys.get(i);
                // The key's codes are joined and parsed into one int that picks the case; the
                // control keys listed first keep their codes.
                final int primaryCode = Integer.parseInt(join(key.codes));
                switch (primaryCode) {
                    case '\n':
                    case Keyboard.KEYCODE_SHIFT:
                    case PolstarKeyboardView.CODE_DELETE:
                    case Keyboard.KEYCODE_DONE:
                    case PolstarKeyboardView.CODE_CLOSE:
                    case -104:
                        break;
                    case PolstarKeyboardView.CODE_SYMBOL_MODE:
                        setKeyLabel(symbolsOn ? keyboardOrder.get(0) : R.xml.kb_symbols, key);
                        break;
                    case ' ':
                        // For language code 10 the space key stays enabled only while kb_zhuyiu is
                        // first in keyboardOrder and composedText contains a space, and it is then
                        // relabeled one_sound. For other languages it stays enabled whenever
                        // composedText contains a space.
                        if (appServices.getDbFinder().GetLangCode() == 10) {
                            if (keyboardOrder.get(0) == R.xml.kb_zhuyiu && containsText(hanZiList, " ")) {
                                key.label = context.getResources().getString(R.string.one_sound);
                                continue;
                            }
                        } else if (containsText(hanZiList, " ")) {
                            continue;
                        }
                        key.codes[0] = 0;
                        break;
                    default:
                        if (containsText(hanZiList, (String) key.label)) {
                            continue;
                        }
                        key.codes[0] = 0;
                }
            }
        }
        // The keyboard is shown whether or not it was filtered, and candidate paging restarts at
        // page 0.
        keyboardView.setKeyboard(keyboard);
        hasPendingInput = false;
        candidatePage = 0;
    }
    /**
     * Shows the given candidates after the entries already in the list, or clears the candidate view.
     */
    protected void setCandidates(String[] content, List<CharSequence> list) {
        if (content != null) {
            Collections.addAll(list, content);
            candidateView.setCandidates(list, true, true, true);
        } else if (candidateView != null){
            candidateView.clearCandidates();
        }
    }

    /**
     * composedText comes from startWithText. onCommit ignores its text argument and refreshes the
     * candidates and edit text only when composedText is non-empty.
     */
    public void setPointerText(WCharPointer pointer) {
        composedText = polnavInput.startWithText(pointer);
        onCommit(pointer.getString());
    }

    @Override
    public void onCharKey(final int primaryCode, int[] keyCodes) {
        List<CharSequence> list = new ArrayList<CharSequence>();
        // toUpperCaseKey converts the key before handleKey, which returns the next composedText.
        composedText = polnavInput.handleKey(toUpperCaseKey(primaryCode));
        if (inputVariable.directInput) {
            if (primaryCode == PolstarKeyboardView.CODE_DELETE) {
                deleteChar();
            } else {
                editText.appendText(Character.toString((char) primaryCode));
            }

            showKeyboard(savedKeyboardId, savedKeyboardMode, false);
        } else {
            // Slot 0 ends as the last space-separated token of getSuffix that does not start with
            // &&, or stays empty; e.g. suffix '&&ni&& hao ma' gives 'ma'. The words follow it, and
            // onBackspace redraws the edit text.
            list.add("");
            final String head = polnavInput.getSuffix();
            for (final String hanzi : head.split(" ")) {
                if (hanzi.indexOf("&&") != 0) {
                    list.set(0, hanzi);
                }
            }
            setCandidates(polnavInput.getWords(), list);

            onBackspace();
        }
    }

    @Override
    public void onCommit(String text) {
        if (composedText == null || composedText.isEmpty()) {
            return;
        }
        List<CharSequence> list = new ArrayList<CharSequence>();
        String[] strings = polnavInput.getWords();
        // The empty leading entry is added only when words exist, so candidate index 0 never maps
        // to a word in onCandidateSelected.
        if (strings != null) {
            list.add("");
        }
        setCandidates(strings, list);
        onBackspace();
    }

    @Override
    public void init() {
        composedText = polnavInput.startInput();
        super.init();
    }

    @Override
    public void onTextEdited() {
        // The list is rebuilt, led by a single space, only when a candidate past the leading entry
        // is selected.
        if (candidateView.getSelectedIndex() <= 0) { /* no selection */
            return;
        }
        String[] strings = polnavInput.getWords();
        List<CharSequence> list = new ArrayList<CharSequence>();
        list.add(Character.toString(' '));

        setCandidates(strings, list);
    }

    /**
     * Rewrites the whole edit text from getSuffix: every && is dropped, and span offsets are
     * computed from the space-split tokens, with tokens that start with && in black and the rest
     * in gray.
     */
    @Override
    public void onBackspace() {
        String head = polnavInput.getSuffix();
        final String[] hanZiList = head.split(" ");
        int offset = 0;
        int spaceCount = 1;
        int langCode = ((MobileApplication) context.getApplication()).getAppServices().getDbFinder().GetLangCode();
        // these languages are shown without separating spaces
        if (langCode == 10 || langCode == 11) {
            spaceCount = 0;
            head = head.replace(" ", "");
        }

        SpannableString charSequence = new SpannableString(head.replace("&&", ""));
        for (String hanzi : hanZiList) {
            // A marked token is expected to carry && at both ends, four characters that are not
            // displayed. Example with spaces: suffix '&&ni&& hao' shows 'ni hao'; '&&ni&&' spans
            // 6-4=2 at 0..2 in black, offset moves to 3, and 'hao' is gray at 3..6. With codes 10
            // or 11 no space is counted, so 'hao' sits at 2..5.
            int span = hanzi.length();
            if (hanzi.indexOf("&&") == 0) {
                span -= 4;
                charSequence.setSpan(new ForegroundColorSpan(Color.BLACK), offset, offset+span, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                charSequence.setSpan(new ForegroundColorSpan(Color.GRAY), offset, offset+span, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            offset += span + spaceCount;
        }
        Editable editable = editText.getEditable();

        editable.replace(0, editable.length(), charSequence, 0, charSequence.length());
    }

    @Override
    public void setCandidateState(int state) {
        // The keyboard's visibility always follows state; while candidatesHidden is set, the
        // popup, the candidate view and candidateState are left unchanged.
        keyboardView.setVisibility(state);

        if (candidatesHidden) {
            return;
        }
        showPopup(handwritingMode && state == View.VISIBLE);
        if (candidateView != null) {
            CharSequence editTextValue = editText.getEditable();

            // Candidates show only when state is VISIBLE, the edit text is non-empty and the
            // candidate view has content; anything else hides them.
            if (state == View.VISIBLE && editTextValue.length() > 0 && candidateView.getContentSize() > 0) {
                candidateView.setVisibility(View.VISIBLE);
            } else {
                candidateView.setVisibility(View.GONE);
            }
        }
        candidateState = state;
    }

    @Override
    public void onSpaceKey() {
        // Space goes through the normal key path with no key code array.
        onCharKey(' ', null);
    }

    @Override
    public void onCandidateSelected(int index) {
        // Index 0 is the leading entry and is ignored. In handwriting mode the position comes from
        // matching the selected string in getWords, with no leading-entry offset; a string not
        // found shows an error dialog and hides the candidates.
        if (index > 0) {
            if (handwritingMode) {
                String[] strings = polnavInput.getWords();
                String s = candidateView.getSelectedString();
                index = -1;
                for (int j = 0; j < strings.length; j++) {
                    if (s.equals(strings[j])) {
                        index = j;
                        break;
                    }
                }
                if (index == -1) {
                    String strErr = "'"+ s +"':" + context.getResources().getString(R.string.query_is_no_consistent);
                    DialogHelper.showOneButtonTextDialog(context, "", strErr);
                    candidateView.setVisibility(View.GONE);
                } else {
                    composedText = polnavInput.selectToken(index);
                }
            } else {
                // Otherwise the leading entry shifts positions by one: candidate 3 selects token
                // 2.
                composedText = polnavInput.selectToken(index - 1);
            }
        }
    }


}
