/*
 * Specializes the short-spell input method with a fixed keyboard pair, zhuyiu then alphabet,
 * without reading the language code. Choosing a positive candidate index commits the engine's
 * selected token, and each incoming candidate list loses its second element before display.
 */
package com.dorritec.polnav.mobile.keyboards;

import android.app.Activity;
import android.view.View;

import com.dorritec.polnav.mobile.R;

import java.util.Collections;
import java.util.List;

public class PolnavBPMInputMethod extends PolnavShortSpellInputMethod {

    public PolnavBPMInputMethod(Activity context, InputVariable variable, PolstarKeyboardView keyboardView, CandidateViewContainer candidateViewContainer) {
        super(context, variable, keyboardView, candidateViewContainer);
    }

    public PolnavBPMInputMethod(Activity context, InputVariable variable) {
        super(context, variable);
    }

    @Override
    public void onCandidateSelected(int index) {
        // An index past the content size, or index 0, does nothing. A positive index selects that
        // token and clears the list.
        if (index > candidateView.getContentSize()) {
            return;
        }
        if (index == 0) {
            return;
        }

        if (index > 0) {
            composedText = polnavInput.selectToken(index);
            candidateView.clearCandidates();
        }
    }

    @Override
    protected void setCandidates(String[] candidates, List<CharSequence> _candidates) {
        if (candidates != null) {
            Collections.addAll(_candidates, candidates);
            // Removes the element at position 1 of the combined list, so the list must hold at
            // least two entries at this point.
            _candidates.remove(1);
            candidateView.setCandidates(_candidates, true, true, true);
        } else if (candidateView != null) {
            candidateView.clearCandidates();
        }
    }

    @Override
    public void refreshSpelling() {
        // Restarts the engine's input and hides the candidate bar.
        composedText = polnavInput.startInput();
        candidateView.clearCandidates();
        candidateView.setVisibility(View.GONE);
    }

    @Override
    public void loadKeyboardOrder() {
        // Replaces the base logic without checking numberOnly, so languageCode is never updated by
        // this class.
        this.keyboardOrder.add(R.xml.kb_zhuyiu);
        this.keyboardOrder.add(R.xml.kb_alphabet);
    }

    @Override
    public void hideCandidates() {
        setCandidateState(View.GONE);
    }
}
