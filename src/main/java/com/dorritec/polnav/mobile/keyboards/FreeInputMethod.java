/*
 * Runs a free-text input method on top of InputMethod. On the pinyin and zhuyiu layouts each key
 * goes to the freeInput engine, and applyKeyboard disables every letter key that is not in the
 * engine's returned string. Typed letters collect in pendingLetters and the engine's tokens fill
 * the candidate strip. Picking a candidate backs the engine out and stores the choice, which
 * onBackspace then writes into the text. On other layouts passThrough is set and keys go to
 * kbActionListener. candidateMode decides whether the choice is appended or replaces the text's
 * tail.
 */
package com.dorritec.polnav.mobile.keyboards;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.text.Editable;
import android.view.View;

import com.dorritec.polnav.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FreeInputMethod extends InputMethod {
    public FreeInputMethod(Activity host, InputVariable vars) {
        super(host, vars);

    }

    public FreeInputMethod(Activity host, InputVariable vars, PolstarKeyboardView keyView, CandidateViewContainer candidateView) {
        super(host, vars, keyView, candidateView);
    }

    /** Characters the free-text engine allows next; null when keys pass straight through. */
    private String resultBuffer;
    /**
     * Letters typed since the last flush; their count is how many keycode 8 presses are sent to
     * the engine when a candidate is picked.
     */
    List<String> pendingLetters = new ArrayList<>();
    /**
     * Chosen text waiting for onBackspace to write it; empty means there is nothing to write.
     */
    String pendingCandidate = "";
    /**
     * Set while a list from showCandidates is shown; onCharKey clears it on every key.
     */
    boolean candidateMode = false;

    /**
     * Appends the engine's tokens after any letters already in list and shows the result. Display
     * is skipped only when list is empty and the engine's only token is "(X)".
     */
    private void addCandidates(String[] candidates, List<CharSequence> list) {

        boolean showText = !((list.size() <= 0) && (candidates.length <=1 && candidates[0].equals("(X)")));

        if ( candidates != null && showText) {
            Collections.addAll(list, candidates);
            this.candidateView.setCandidates(list, true, true, true);
        }
    }

    @Override
    public void toggleSymbols() {
        super.toggleSymbols();

        if (keyboardOrder.get(0) == R.xml.kb_pinyin && !symbolsOn) {
            resultBuffer = freeInput.startInput();
            int layout = symbolsOn ? R.xml.kb_symbols : specialAlphabetOn ? R.xml.kb_special_alphabet : keyboardOrder.get(0);
            int modeId = (uppercase) ? R.id.mode_shift : R.id.mode_normal;
            showKeyboard(layout, modeId,false);
        }
    }

    @Override
    public void onCommit(String input) {
        onBackspace();
    }

    @Override
    public void onBackspace() {
        if(this.editText == null)
        {
            return;
        }

        Editable editText = this.editText.getEditable();
        String newText = editText.toString();

        //邊打邊游標前進的處理
        if(!pendingCandidate.isEmpty() && !candidateMode)
        {
            newText += pendingCandidate;
            pendingLetters.clear();
            pendingCandidate = "";
        }
        else if(!pendingCandidate.isEmpty() && candidateMode)
        {
            String remain = pendingCandidate;
            int ind = -1;

            while( (ind = newText.lastIndexOf(remain)) == -1){
                remain = remain.substring(0, remain.length() - 1);
            }

            if(ind != -1) //找到替換內容了
            {
                newText = newText.substring(0, ind) + pendingCandidate; //砍掉後面的，把候選的取代上去
            }
            pendingLetters.clear();
            pendingCandidate = "";
        }

        // The whole buffer is replaced only when the text actually changed.
        if (!newText.equals(editText.toString())) {
            editText.replace(0, editText.length(), newText, 0, newText.length());
        }

        showKeyboard(keyboardId, keyboardMode, false);
    }

    @Override
    public void onCandidateSelected(int index) {
        if (index == -1) {
            return;
        }

        if (index > 0 && !candidateMode) {
            if (handwritingMode) {
                pendingCandidate = candidateView.getSelectedString();
            } else {
                pendingCandidate = freeInput.getTokenAt(index - 1);
            }

            // 把拼字區的每一碼都倒退掉
            int size = pendingLetters.size();
            while (size > 0) {
                size--;
                resultBuffer = freeInput.handleKey(8);
            }
            candidateView.clearCandidates();
        }

        if (candidateMode) {
            pendingCandidate = candidateView.getSelectedString();
            int size = pendingLetters.size();
            while (size > 0) {
                size--;
                resultBuffer = freeInput.handleKey(8);
            }
            candidateView.clearCandidates();
        }
    }

    @Override
    public void showKeyboard(int layoutId, int modeId, boolean reload) {
        if (layoutId != R.xml.kb_zhuyiu && layoutId != R.xml.kb_pinyin) {
            resultBuffer = null;
            inputVariable.passThrough = true;
            if (candidateView != null) {
                candidateView.setVisibility(View.GONE);
            }
        } else {
            inputVariable.passThrough = false;
            if (candidateView != null) {
                if (candidateView.getContentSize() > 0) {
                    candidateView.setVisibility(View.VISIBLE);
                } else {
                    candidateView.setVisibility(View.GONE);
                }
            }
        }

        super.showKeyboard(layoutId, modeId, reload);
    }

    @Override
    public void onSpaceKey() {
        if(keyboardOrder.get(0) == R.xml.kb_zhuyiu && !candidateMode && pendingLetters != null && pendingLetters.size() > 0)
        {
            onCharKey(32, null);
        }
        else  //正常空白符輸入用
        {
            Editable str = editText.getEditable();
            String content = str.toString();

            content += " ";
            str.replace(0, str.length(), content, 0, content.length());
        }
    }


    @Override
    public void onCharKey(int keycode, int[] keycodes){
        List<CharSequence> temp = new ArrayList<>();

        candidateMode = false; // 變回浮動選單模式，
        // 所以任何鍵都是，對最下方文字修改後再重新選單

        if(inputVariable.passThrough) //是原始的 InputMethod
        {
            if (kbActionListener != null) {
                // 將上位的相關動作轉交給 KBActionListener 執行
                kbActionListener.onKey(keycode, keycodes);
            }

            showKeyboard(keyboardId, keyboardMode,false);
            return;
        }

        //處理按到倒退的狀況
        if(keycode == 8)
        {
            if(pendingLetters.size() > 0)
            {

                pendingLetters = pendingLetters.subList(0, pendingLetters.size() - 1); //把最後一碼拿掉

                //倒退1碼送進去

                resultBuffer = freeInput.handleKey(keycode);

                //送完倒退後，剛剛清單的話，把最後一個音塞進候選清單
                if(pendingLetters.size() > 0)
                {
                    // Example: pending [n, i] becomes [n], so "n" heads the rebuilt list ahead of
                    // the engine's tokens.
                    CharSequence[] seq = pendingLetters.toArray(new CharSequence[pendingLetters.size()]);
                    temp.add(seq[pendingLetters.size() - 1]);
                }
                else    //剛剛整個清單拿空了，所以直接把候選清單也回復成空的
                {
                    candidateView.clearCandidates(); // 把清單清空
                }
            }
            else    //輸入法中的拼音已經沒有後續了，直接送一個倒退進去，同步更新文字螢幕的內容
            {

                // With no letters pending, the last character of the text is removed directly. An
                // empty text returns early and skips the list refresh below.
                Editable editText = this.editText.getEditable();
                String newText = editText.toString();
                if (newText.isEmpty())
                    return;

                candidateView.clearCandidates();
                newText = newText.substring(0, newText.length() - 1);

                editText.replace(0, editText.length(), newText, 0, newText.length());
            }
        }
        else    //不是倒退，就當作一般文字存在拼字區最後面
        {
            // The letter is kept both for later backspace counts and as the first list entry.
            pendingLetters.add( String.valueOf((char)keycode));

            resultBuffer = freeInput.handleKey(keycode); //輸入結果會存在resultBuffer最後方，最後再送進螢幕文字內

            //送去給候選字區
            temp.add(Character.toString ((char) keycode));
        }

        // Runs after both branches. The trailing onBackspace flushes any pendingCandidate and
        // redraws the current layout.
        addCandidates(freeInput.getAllTokens(), temp); //把可用的文字塞進候選
        onBackspace();
    }

    @Override
    public void init() {
        // The engine is started before the base class initialises, so resultBuffer already holds
        // the engine's starting set.
        resultBuffer = freeInput.startInput();

        super.init();
    }

    @Override
    public void nextKeyboard() {
        // After switching, if the first layout is pinyin, the engine restarts and the layout is
        // reloaded in normal mode.
        super.nextKeyboard();

        if (keyboardOrder.get(0) == R.xml.kb_pinyin) {
            resultBuffer = freeInput.startInput();
            showKeyboard(keyboardOrder.get(0), R.id.mode_normal, true);
        }
    }

    @Override
    public void onTextEdited() {
    }

    @Override
    public void setCandidateState(int state) {
        if (keyboardView != null) {
            keyboardView.setVisibility(state);
        }

        showPopup(handwritingMode && state == View.VISIBLE);

        if ( candidateView != null ) {
            if ( state == View.VISIBLE && candidateView.getContentSize() > 0) {
                candidateView.setVisibility(View.VISIBLE);
            }
            else {
                candidateView.setVisibility(View.GONE);
            }
        }

        candidateState = state;
    }

    @Override
    public void applyKeyboard(PolstarKeyboard keyboard) {
        if (resultBuffer != null) {
            String temp = resultBuffer;
            char[] cc = temp.toCharArray();
            ArrayList<String> cp = new ArrayList<>();

            for (char c : cc) {
                cp.add(String.valueOf(c));
            }

            List<Keyboard.Key> allKeys = keyboard.getKeys(); //取得鍵盤上的所有的鍵
            for(int i = 0; i < allKeys.size(); i++)
            {
                Keyboard.Key key = allKeys.get(i);
                int code = Integer.parseInt(join(key.codes));
                if(code == 10 || code == -1 || code == 8 || code == -4
                        || code == -100 || code == -101 || code == -104)
                {
                    //不處理

                }
                else if(code == 32)
                {
                    // Space is handled only on zhuyiu with letters pending outside candidate mode.
                    // If resultBuffer lacks a space the key is disabled; otherwise it gets the
                    // one_sound label.
                    if(keyboardOrder.get(0) == R.xml.kb_zhuyiu && !candidateMode)
                    {
                        if(pendingLetters != null && pendingLetters.size() > 0)
                        {
                            if(containsText(cp, " ") == false)
                                key.codes[0] = 0;   //鍵盤上的內容，被清空，且無法按
                            else
                                key.label = context.getResources().getString(R.string.one_sound);
                        }


                    }
                }
                else
                {
                    if(containsText(cp, ((String) key.label)) == false ) //如果有字串不在候選清單內，就設為null鍵
                    {
                        key.codes[0] = 0;
                    }

                }

            }
        }
        else {
            // With no buffer, the engine is restarted, the strip is cleared and no key is
            // disabled.
            freeInput.startInput();

            if (candidateView != null) {
                candidateView.clearCandidates();
            }
        }

        //還原特殊符號鍵
        List<Keyboard.Key> keys = keyboard.getKeys();
        // The key with code -101 is relabelled from keyboardOrder.get(0) while symbols are on, and
        // from the symbols layout otherwise.
        for (int i = 0; i < keys.size(); i++) {
            Keyboard.Key key = keys.get(i);
            int keyCode = Integer.parseInt(join(key.codes));
            if (keyCode == -101) {
                setKeyLabel(symbolsOn ? keyboardOrder.get(0) : R.xml.kb_symbols, key);
            }
        }

        keyboardView.setKeyboard(keyboard);
    }

    public void clearCandidateList() {
        candidateView.clearCandidates();
    }

    /**
     * Removes every '[', ']', ',' and space, so "[a, b]" becomes "ab".
     */
    public String stripBrackets(String input) {
        String newtext = input.replace("[", "");
        newtext = newtext.replace("]", "");
        newtext = newtext.replace(",", "");
        newtext = newtext.replace(" ", "");

        return newtext;
    }

    /**
     * A null or empty list only leaves candidate mode and leaves the strip unchanged. A non-empty
     * list enters candidate mode, so the next pick replaces the text's tail instead of appending.
     */
    public void showCandidates(List<CharSequence> list) {

        if (list == null || list.isEmpty()) {
            candidateMode = false;
        }
        else
        {
            candidateMode = true;
            candidateView.setCandidates(list, true, true, true);
        }
    }
}
