/*
 * Takes a phone number typed into a clearable text field and feeds it digit by digit to the
 * database finder's phone input. A reflectively created list adapter context supplies the list
 * items and, when able, the action bar. Each accepted text change restarts the phone input with
 * the whole string, then refreshes the list. Enter, or a search, checks the input and the finder's
 * match count. onCreate must create the adapter before the list view is set up, because
 * initListView attaches it.
 */
package com.dorritec.polnav.mobile.activities.itinerary;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.googlecode.javacpp.IntPointer;
import com.markupartist.android.widget.ActionBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.BasicActivity;
import com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.keyboards.FreeInputMethod;
import com.dorritec.polnav.mobile.keyboards.InputMethod;
import com.dorritec.polnav.mobile.keyboards.InputVariable;
import com.dorritec.polnav.mobile.keyboards.freeinputs.FreeInput;
import com.dorritec.polnav.mobile.views.CleanEditText;

import d.a.a.e;

public class PhoneNumberActivity extends BasicActivity {

    public static final String TAG = "PhoneNumberActivity";
    protected CleanEditText editText;
    Polnav6.CDbFinder dbFinder;
    ListView listView;
    InputMethod inputMethod;
    ContextListAdapter adapter;
    Bundle args;
    public PhoneNumberActivity(){
    }
    protected IntPointer phoneInputPointer = new IntPointer();
    ActionBarAndMenuCallbacks listItemAdapter = null;
    private ListItemAdapterContext adapterContext;
    /**
     * Builds the class name from the "list_item_adapter_context_name" extra. For example
     * "PhoneNumber" yields
     * com.dorritec.polnav.mobile.adapters.context.PhoneNumberListItemAdapterContext. Reflection
     * failures are only printed, leaving adapter null.
     */
    private void initAdapterContext(){
        try {
            adapterContext
                    = (ListItemAdapterContext) Class.forName("com.dorritec.polnav.mobile.adapters.context."+args.getString("list_item_adapter_context_name")+"ListItemAdapterContext").newInstance();
            adapterContext.setArguments(args);
            adapterContext.setAppContext(navEngine);
            adapter = new ContextListAdapter(this, this, adapterContext);
            // Only contexts that are ActionBarAndMenuCallbacks configure the action bar;
            // otherwise setActionBar does nothing.
            if (adapterContext instanceof ActionBarAndMenuCallbacks) {
                listItemAdapter = (ActionBarAndMenuCallbacks) adapterContext;
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void setActionBar(ActionBar actionBar) {
        if (listItemAdapter != null) {
            listItemAdapter.setActionBar(actionBar);
        }
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Text with any non-digit is wiped and a hint is shown. Wiping fires this watcher again
        // with an empty string, which passes isDigitsOnly and only refreshes the list.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!isDigitsOnly(s.toString())) {
                editText.setEditTextInputValue("");
                Toast.makeText(PhoneNumberActivity.this, R.string.hint_input_phone_number, Toast.LENGTH_SHORT).show();
            }else if ((s.length() > 0) && isDigitsOnly(s.toString())) {
                feedPhoneInput(s.toString());
                adapter.notifyDataSetChanged();
            } else if (s.length() <= 0) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * The watcher is added before any text is entered, so every edit goes through the digit check.
     */
    private void initEditText(){
        editText = (CleanEditText)findViewById(R.id.phone_number_activity_clean_edit_text);
        editText.addTextWatcher(textWatcher);
        editText.setTextHint(R.string.hint_input_phone_number);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            adapter.onItemClickWithBar(actionBar, view, position);
        }
    };
    /**
     * Action items go to the inherited performActionItem.
     */
    @Override
    protected void onActionItem(e data){
        performActionItem(data);
    }
    /**
     * Any action item click clears the input, whatever its view id or position.
     */
    @Override
    protected void onActionItemClick(e data, int viewId, int position){
        clearInput();
    }
    public void initListView(){
        initEditText();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setFocusable(true);
        // Any change in scroll state hides the soft keyboard from the focused view, if there is
        // one.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusedView = getCurrentFocus();
                if (focusedView != null) {
                    inputMgr.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        });
    }
    /**
     * Clearing the text also triggers the watcher, which refreshes the list a second time.
     */
    public void clearInput(){
        editText.setEditTextInputValue("");
        adapter.notifyDataSetChanged();
    }

    /**
     * An empty string returns true. Character.isDigit also accepts non-ASCII Unicode digits.
     */
    public boolean isDigitsOnly(String str) {
        final int len = str.length();
        for (int i = len-1; i >=0 ; i--) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }
    public void startPhoneInput() {
        dbFinder.Poi_StartPhoneInput(phoneInputPointer);
    }

    /**
     * Restarts the finder's phone input and feeds a 0 before the characters, so each call re-feeds
     * the whole string rather than only the newest digit. For "123" the finder receives 0, '1',
     * '2', '3'.
     */
    public void feedPhoneInput(String input) {
        startPhoneInput();

        IntPointer stringPtr = null;

        stringPtr = dbFinder.Poi_PhoneInput(0, phoneInputPointer);

        if (input.length() > 0) {
            for (int i = 0; i < input.length(); i++) {
                char ch = input.charAt(i);

                stringPtr = dbFinder.Poi_PhoneInput(ch, phoneInputPointer);
                String test = dbFinder.Poi_GetPhoneInputKeyArray().getString();

                AppLogger.debug("PhoneNumberActivity", "PhoneNumber number = "
                        + phoneInputPointer.get() + ", String = " + stringPtr.getString()
                        + "\nPoi_GetPhoneInputKeyArray = " + test);
            }
        }

        return;
    }

    /**
     * Only the key-up of Enter runs the search and is consumed; its key-down and all other keys go
     * to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            searchPhoneNumber();
            return true;
        }else{
            return super.dispatchKeyEvent(event);
        }
    }
    /**
     * Empty input shows the number hint. Non-empty input with a phone match count of zero or below
     * shows "no data".
     */
    public void searchPhoneNumber() {
        Bundle bundle = new Bundle();
        bundle.putString("list_item_adapter_context_name", "PhoneNumber");
        bundle.putInt("TopActionBarId", R.string.phonenum);
        if(editText.getEditTextInputValue().length() > 0){
            if(dbFinder.Poi_GetPhoneInputObjCount() <= 0){
                Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();

                return;
            }
        }else{
            Toast.makeText(this, R.string.hint_input_number, Toast.LENGTH_SHORT).show();
            return;
        }

    }
    /**
     * Setup happens only on a fresh start with the app ready. The extras must hold the adapter
     * context name and a title id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && application.isReady()) {
            args = this.getIntent().getExtras();
            initAdapterContext();
            setContentView(R.layout.phone_number_activity);
            setTitleResource(args.getInt("TopActionBarId"));
            dbFinder = navEngine.getDbFinder();
            listView = (ListView)findViewById(R.id.phone_number_activity_listview);
            initListView();
            // The number keyboard is created with a listener whose callbacks do nothing.
            InputVariable variable = new InputVariable(null, FreeInput.numberClassName, true);
            inputMethod = new FreeInputMethod(PhoneNumberActivity.this, variable);
            inputMethod.setKbActionListener(new ActionListener());
        }
    }

    public class ActionListener implements InputVariable.KBActionListener {

        @Override
        public void onKey(int action, int[] data) {

        }

        @Override
        public void onDone() {

        }
    }

}
