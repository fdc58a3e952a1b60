/*
 * Variant of PolnavInputMethod that inserts the composer's pending text at the cursor instead of
 * replacing the whole edit text. After each key, the current spelling leads the candidate list and
 * the words follow. onBackspace takes the pending text from polnavInput and inserts it at the
 * selection start. Keys are filtered by composedText only on kb_zhuyiu. Hiding candidates,
 * switching keyboards or toggling symbols runs the base step and then selects the first word
 * through refreshSpelling.
 */
package com.dorritec.polnav.mobile.keyboards;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.text.Editable;
import android.view.View;

import com.dorritec.polnav.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class PolnavShortSpellInputMethod extends PolnavInputMethod {

    public PolnavShortSpellInputMethod(final Activity context, final InputVariable inputVariable) {
        super(context, inputVariable);
    }

    public PolnavShortSpellInputMethod(final Activity context, final InputVariable inputVariable, final PolstarKeyboardView inputView,
                                       final CandidateViewContainer candidateView) {
        super(context, inputVariable, inputView, candidateView);
    }

    @Override
    protected boolean consumeTouch() {
        return false;
    }

    /**
     * Same filtering as the parent, but letter keys are disabled only on kb_zhuyiu, and
     * hasPendingInput and candidatePage are not reset.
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
                        // With language code 10 the space key is disabled only on kb_zhuyiu, and
                        // only when composedText has no space and getSpelling is non-empty. A
                        // space in composedText keeps it enabled under the one_sound label, and an
                        // empty spelling also keeps it enabled.
                        if (appServices.getDbFinder().GetLangCode() == 10) {
                            if (keyboardId != R.xml.kb_zhuyiu) {
                                continue;
                            }
                            boolean found = containsText(hanZiList, " ");
                            String replacedText = polnavInput.getSpelling();
                            if (found) {
                                key.label = context.getResources().getString(R.string.one_sound);
                                continue;
                            }
                            if (replacedText == null || replacedText.isEmpty()) {
                                continue;
                            }
                        } else if (containsText(hanZiList, " ")) {
                            continue;
                        }
                        key.codes[0] = 0;
                        break;
                    default:
                        // Off kb_zhuyiu every other key keeps its code; on it, only keys whose
                        // label containsText finds in composedText do.
                        if (keyboardId != R.xml.kb_zhuyiu || containsText(hanZiList, (String) key.label)) {
                            continue;
                        }
                        key.codes[0] = 0;
                }
            }
        }
        keyboardView.setKeyboard(keyboard);
    }
    /**
     * Selects the first candidate and writes the result into the edit text.
     */
    public void refreshSpelling() {
        // Index 1 maps to token 0 in onCandidateSelected; with no candidates it is out of range
        // and ignored, yet onBackspace still inserts any pending text.
        onCandidateSelected(1);
        onBackspace();
    }

    @Override
    public void onCharKey(final int primaryCode, int[] keyCodes) {
        // Read before handleKey, so it tells whether a spelling was already in progress before
        // this key.
        final boolean negotiating = !polnavInput.getSpelling().isEmpty();
        List<CharSequence> list = new ArrayList<>();
        composedText = polnavInput.handleKey(primaryCode);
        // The spelling after this key leads the list, ahead of the words.
        list.add(polnavInput.getSpelling());
        setCandidates(polnavInput.getWords(), list);

        if(primaryCode == PolstarKeyboardView.CODE_DELETE) {
            // Delete removes an edit-text character only when no spelling was in progress;
            // otherwise handleKey alone applies it to the spelling.
            if(!negotiating) {
                deleteChar();
            }
        } else {
            // Any other key inserts whatever pending text the key produced.
            onBackspace();
        }
    }

    @Override
    public void onBackspace() {
        // Inserts pending text at the selection start and moves the cursor past it: 'abc' with
        // cursor 2 and pending 'xy' becomes 'abxyc' with cursor 4. The local editText is the
        // Editable and shadows the field, which is reached through this.editText.
        String restText = polnavInput.takePendingText();
        int fromIndex = editText.getSelectionStart();
        Editable editText = this.editText.getEditable();

        if (restText != null && !restText.isEmpty()) {
            editText.insert(fromIndex, restText);
            fromIndex += restText.length();
        }

        this.editText.setEditTextInputValue(editText.toString());
        this.editText.setEditTextSelection(fromIndex);
    }

    @Override
    public void setCandidateState(int state) { /* update both the keyboard view and candidate view visibility.*/
        if (keyboardView != null) {
            keyboardView.setVisibility(state);
        }
        if (candidateView != null) {
            // Unlike the parent, neither candidatesHidden nor the popup is consulted. Candidates
            // show only while state is VISIBLE, getTokenCount(300) is positive and the candidate
            // view has content.
            if (state == View.VISIBLE && polnavInput.getTokenCount(300) > 0 && candidateView.getContentSize() > 0) {
                candidateView.setVisibility(View.VISIBLE);
            } else {
                candidateView.setVisibility(View.GONE);
            }
        }

        candidateState = state;
    }

    @Override
    public void onCandidateSelected(int index) {
        // Indexes above the content size are ignored, and so is index 0, which holds the spelling;
        // with size 4, index 2 selects token 1 and then clears the candidates.
        if (index > candidateView.getContentSize()) {
            return;
        }
        if (index == 0) {
            return;
        }
        if (index > 0) {
            composedText = polnavInput.selectToken(index - 1);
            candidateView.clearCandidates();
        }
    }

    @Override
    public void hideCandidates() {

        // Each of these three hooks runs the base behavior first, then commits the first candidate
        // and pending text through refreshSpelling.
        super.hideCandidates();
        refreshSpelling();
    }

    @Override
    public void nextKeyboard() {
        super.nextKeyboard();
        refreshSpelling();
    }

    @Override
    public void toggleSymbols() {
        super.toggleSymbols();
        refreshSpelling();
    }

    @Override
    public void loadKeyboardOrder() {
        // Only language code 10 adds keyboards, kb_zhuyiu before kb_alphabet; other languages add
        // none, and the base loadKeyboardOrder is not called.
        if (appServices.getDbFinder().GetLangCode() == 10) {
            keyboardOrder.add(R.xml.kb_zhuyiu);
            keyboardOrder.add(R.xml.kb_alphabet);
        }
    }
}
