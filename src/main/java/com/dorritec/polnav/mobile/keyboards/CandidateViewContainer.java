/*
 * Wraps a CandidateView with left and right scroll arrows, and forwards candidate lists, selection
 * queries, text size and the input method to it. bindViews must run after the children exist.
 * Until it has found the candidate view, every forwarding method does nothing and the getters
 * return 0, -1 or an empty string. Touching an arrow scrolls the candidate strip. Each layout
 * request recomputes which arrow parents to show from the strip's scroll position and content
 * width.
 */
package com.dorritec.polnav.mobile.keyboards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dorritec.polnav.mobile.R;

import java.util.List;

public class CandidateViewContainer extends LinearLayout implements View.OnTouchListener {
    private CandidateView candidateView;
    public static final String TAG = "CandidateView";
    private View leftParent;
    private View rightParent;
    private View rightArrow;
    private View leftArrow;

    public CandidateViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clearCandidates() {
        if (candidateView != null) {
            candidateView.clear();
        }
    }

    /**
     * Looks the children up only on the first call. Later calls keep the views already found and
     * only clear the candidates.
     */
    public void bindViews(){
        if(candidateView == null) {
            leftParent = findViewById(R.id.candidate_left_parent);
            leftArrow = findViewById(R.id.candidate_left);
            if (leftArrow != null) {
                leftArrow.setOnTouchListener(this);
            }

            rightParent = findViewById(R.id.candidate_right_parent);
            rightArrow = findViewById(R.id.candidate_right);
            if (rightArrow != null) {
                rightArrow.setOnTouchListener(this);
            }

            candidateView = (CandidateView) findViewById(R.id.candidates);
        }
        else{
            candidateView.clear();
        }
    }

    public void setCandidates(List<CharSequence> candidates, boolean left, boolean listPopup, boolean editable){
        if (candidateView != null) {
            candidateView.setSuggestions(candidates, left, listPopup, editable);
        }
    }

    public int getContentSize() {
        if (candidateView != null) {
            return candidateView.getContentSize();
        }

        return 0;
    }

    public int getSelectedIndex() {
        if (candidateView != null) {
            return candidateView.getmSelectedIndex();
        }

        return -1;
    }

    public String getSelectedString() {
        if (candidateView != null) {
            CharSequence seq = candidateView.getSelectedString();
            if (seq != null) {
                return seq.toString();
            }
        }

        return "";
    }

    @Override
    public boolean onTouch(View v, MotionEvent me) {
        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            if (v == rightArrow) {
                candidateView.scrollNext();
            } else if (v == leftArrow) {
                candidateView.scrollPrev();
            }
        } else if (me.getAction() == MotionEvent.ACTION_UP) {
        }

        return false;
    }

    @Override
    public void requestLayout() {
        if (candidateView != null) {
            int width = candidateView.getWidth();
            int contentWidth = candidateView.computeHorizontalScrollRange();
            int scrollX = candidateView.getmScrollX();
            boolean l = scrollX > 0;
            boolean r = scrollX + width < contentWidth;
            if (leftParent != null) {
                leftParent.setVisibility(l ? View.VISIBLE : View.GONE);
            }
            if (rightParent != null) {
                rightParent.setVisibility(r ? View.VISIBLE : View.GONE);
            }
        }

        super.requestLayout();
    }

    public void setInputMethod(InputMethod inputMethod) {
        if (candidateView != null) {
            candidateView.setInputMethod(inputMethod);
        }
    }

    public void setTextSize(float size) {
        if (candidateView != null) {
            candidateView.setTextSize(size);
        }
    }

    public CandidateView getCandidate() {
        return candidateView;
    }
}
