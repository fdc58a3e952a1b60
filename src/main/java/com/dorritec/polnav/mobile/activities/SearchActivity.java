/*
 * Runs a configurable search screen: the list behavior comes from a SearchListItemAdapterContext
 * class and the keyboard from an InputMethod class, both named in the launching intent's extras
 * and built by reflection. onCreate builds the list context before the layout, then wires the
 * CleanEditText and the city button, then the input method, and only then passes the keyboard
 * input to the list context and attaches the adapter. Typed text goes from the TextWatcher through
 * onSearchTextChanged into the list context, and touch-scrolling the list hides the keyboard. The
 * city button follows the inherited countryNames list and the navEngine city keys.
 */
package com.dorritec.polnav.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.googlecode.javacpp.WCharPointer;
import com.markupartist.android.widget.ActionBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.SearchListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.SelectIntersectionStreetListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.keyboards.InputMethod;
import com.dorritec.polnav.mobile.keyboards.InputVariable;
import com.dorritec.polnav.mobile.keyboards.PolnavInputMethod;
import com.dorritec.polnav.mobile.keyboards.inputs.PolnavInput;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.views.CleanEditText;

import java.lang.reflect.InvocationTargetException;

public class SearchActivity
    extends BasicActivity
{
  private ContextListAdapter listAdapter;
  private Bundle intentExtras;
  private InputMethod inputMethod;
  /**
   * Assigned false in setupInputMethod; when true, text changes are also sent to setKeyboardText
   * and the clean button does not reinitialize the input method.
   */
  private boolean keyboardFixed;
  /**
   * Copied from the free_keyboard extra; when true the input method is not bound to the field and
   * its candidate strip is kept hidden.
   */
  private boolean freeKeyboard;
  /**
   * The list context itself, stored only when it also implements ActionBarAndMenuCallbacks; while
   * null, setActionBar and onSetupQuickActions do nothing.
   */
  private com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks actionBarContext = null;
  private SearchListItemAdapterContext listContext = null;
  private CleanEditText searchEditText = null;
  private Button selectCityButton = null;


  private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
  {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      listAdapter.onItemClick(view, position);
    }
  };

  private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
  {
    // Tracks whether a drag or fling is in progress, so the keyboard is hidden once per gesture
    // rather than on every state change.
    private boolean userScrolling = false;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
      switch (scrollState)
      {
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
        {
          // Only the first touch-scroll state of a gesture hides the candidates and keyboard; a
          // fling that turns back into dragging does not repeat it.
          if (!userScrolling)
          {
            inputMethod.setCandidateState(View.GONE);
            searchEditText.hideKeyboard();
          }
          userScrolling = true;
        }
        break;
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
        {
          // Resetting at idle lets the next drag hide the keyboard again.
          userScrolling = false;
        }
        break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
        {
          userScrolling = true;
        }
      }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {}
  };

  private final TextWatcher textWatcher = new TextWatcher()
  {
    @Override
    public void afterTextChanged(Editable e)
    {
      onSearchAfterTextChanged(e);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
      onSearchBeforeTextChanged(s, start, count, after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
      onSearchTextChanged(s, start, before, count);
    }
  };

  private final View.OnKeyListener keyListener = new View.OnKeyListener()
  {
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
      if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
      {
        searchEditText.hideKeyboard();
      }
      // Returning false leaves the Enter key to the view's normal handling after the keyboard is
      // hidden.
      return false;
    }
  };

  private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener()
  {
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
      if (searchEditText != null)
      {
        // A focus event from a view with a different id hides the keyboard; events for the search
        // field itself are ignored, whether focus is gained or lost.
        if (v.getId() != searchEditText.getId())
        {
          searchEditText.hideKeyboard();
        }
      }
    }
  };

  private final CleanEditText.OnKeyDoneListener doneListener = new CleanEditText.OnKeyDoneListener()
  {
    @Override
    public boolean onKeyDone()
    {
      // Both branches return false, so the done key keeps its default handling; the free-keyboard
      // case also hides the candidate strip.
      if (freeKeyboard)
      {
        inputMethod.setCandidateState(View.GONE);
        return false;
      }
      else
      {
        return false;
      }
    }
  };

  private void onSearchAfterTextChanged(Editable e)
  {

  }

  /**
   * 当EditText中的内容改变前，调用此方法
   * 
   * @param s 编辑框中原有的字符
   */
  private void onSearchBeforeTextChanged(CharSequence s, int start, int count, int after)
  {

  }

  /**
   * Shows the button only when index picks a "china" or "usa" entry of countryNames, labelled with
   * the string resource for the matching navEngine city key; an empty list or a negative index
   * hides it, and index must be below the list size because get is called unchecked. For example
   * index 1 in ["germany", "usa"] shows the button with the USA city text.
   */
  private void updateCitySelectButton(int index)
  {
    if (!countryNames.isEmpty() && index >= 0)
    {
      String country = countryNames.get(index);
      if ("china".equals(country))
      {
        selectCityButton.setVisibility(View.VISIBLE);
        ResourceHelper instance = ResourceHelper.getInstance();
        int id = instance.getStringId(navEngine.getChinaCityKey());
        selectCityButton.setText(id);
      }
      else if ("usa".equals(country))
      {
        selectCityButton.setVisibility(View.VISIBLE);
        ResourceHelper instance = ResourceHelper.getInstance();
        int id = instance.getStringId(navEngine.getUsaCityKey());
        selectCityButton.setText(id);
      }
      else
      {
        selectCityButton.setVisibility(View.GONE);
      }
    }
    else
    {
      selectCityButton.setVisibility(View.GONE);
    }
  }

  /**
   * 去掉字符串中的所有下划线
   */
  private String stripUnderlines(String str)
  {
    // Each pass asks for the first UnderlineSpan boundary in the builder and deletes the single
    // character there.
    SpannableStringBuilder nonUnderlineString = new SpannableStringBuilder(str);

    boolean hasUnderline = true;
    while (hasUnderline)
    {
      int nextSpanTransition = nonUnderlineString.nextSpanTransition(0,
          nonUnderlineString.length(), UnderlineSpan.class);

      // nextSpanTransition returns the limit, the text length, when no boundary remains, which
      // ends the loop.
      if (nextSpanTransition == nonUnderlineString.length())
      {
        hasUnderline = false;
      }
      else
      {
        nonUnderlineString.delete(nextSpanTransition, nextSpanTransition + 1);
      }
    }

    return nonUnderlineString.toString();
  }

  private final View.OnClickListener cleanClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // Reinitializes the input method only in the bound-keyboard mode, where neither
      // keyboardFixed nor freeKeyboard is set.
      if (!keyboardFixed)
      {
        if (!freeKeyboard)
          inputMethod.init();
      }
    }
  };

  private final View.OnClickListener selectCityClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // Opens the list screen in province-only selection mode with the country names as
      // province_list; FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance of
      // that screen.
      Bundle bundle = new Bundle();
      String className = ActivityLauncher.LIST_ITEM_CLASS_NAME;

      bundle.putInt("TopActionBarId", R.string.city_road_select_city);
      bundle.putString("list_item_adapter_context_name",
          ListItemAdapterContext.selectProvinceContextName);
      bundle.putStringArrayList("province_list", getCountryNames());
      bundle.putBoolean("only_select_province", true);

      navigator.startActivityWithBundleAndFlags(SearchActivity.this, bundle, className,
          Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
  };

  /**
   * Reads polnav_search_type, free_search_type and input_method_type from the extras.
   * hasPolnavInput is true only when polnav_search_type names the house-number, postcode or phone input.
   */
  private void setupInputMethod()
  {
    String polnavInputMethod = intentExtras.getString("polnav_search_type");
    String freeInputMethod = intentExtras.getString("free_search_type");
    boolean hasPolnavInput = false;
    if (polnavInputMethod != null)
    {
      if (polnavInputMethod.contentEquals(PolnavInput.houseNumberClassName)
          || polnavInputMethod.contentEquals(PolnavInput.postcodeClassName)
          || polnavInputMethod.contentEquals(PolnavInput.phoneClassName))
      {
        hasPolnavInput = true;
      }
    }
    InputVariable variable = new InputVariable(polnavInputMethod, freeInputMethod, hasPolnavInput);
    String inputMethodClassName = intentExtras.getString("input_method_type");

    // The caller names the input method class in the intent extras
    try
    {
      // Needs a public constructor taking (Activity, InputVariable); any reflection failure is
      // only printed and leaves inputMethod null, so the calls on it below and in onCreate throw
      // NullPointerException.
      inputMethod = (InputMethod) Class.forName(inputMethodClassName)
          .getConstructor(Activity.class, InputVariable.class).newInstance(this, variable);
    }
    catch (SecurityException e)
    {
      e.printStackTrace();
    }
    catch (NoSuchMethodException e)
    {
      e.printStackTrace();
    }
    catch (InstantiationException e)
    {
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
    catch (ClassNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (InvocationTargetException e)
    {
      e.printStackTrace();
    }

    if (inputMethod == null)
    {
      AppLogger.debug2(logTag, "InputMethod IS NULL");
    }

    intentExtras.getBoolean("free_keyboard");
    keyboardFixed = false;
    // Bundle.getBoolean yields false when the free_keyboard extra is absent.
    freeKeyboard = intentExtras.getBoolean("free_keyboard");
    // Three modes: fixed binds the input method with candidates hidden, free does not bind it and
    // only hides candidates, and the default binds it, listens for its done and close actions, and
    // gives the field IME focus.
    if (keyboardFixed)
    {
      inputMethod.bindEditText(searchEditText);
      inputMethod.setCandidatesHidden(keyboardFixed);
      searchEditText.setOnKeyDoneListener(doneListener);
      inputMethod.setCandidateState(View.GONE);
    }
    else if (freeKeyboard)
    {
      searchEditText.setOnKeyDoneListener(doneListener);
      inputMethod.setCandidateState(View.GONE);
    }
    else
    {
      inputMethod.bindEditText(searchEditText);
      inputMethod.setKbActionListener(new ActionListener());
      searchEditText.enableImeFocus(this);
    }

    // A non-empty FtsSearchAddress extra is preloaded into a PolnavInputMethod as a wide-character
    // pointer.
    if (inputMethod instanceof com.dorritec.polnav.mobile.keyboards.PolnavInputMethod)
    {
      String address = intentExtras.getString("FtsSearchAddress");
      if (address != null && !address.isEmpty())
      {
        WCharPointer wip = new WCharPointer(address);
        ((PolnavInputMethod) inputMethod).setPointerText(wip);
      }
    }
  }

  /**
   * Registered only in the default bound mode; key presses are ignored, done hands the input
   * method to the list context and hides candidates, close only hides candidates.
   */
  private class ActionListener
      implements InputVariable.KBActionListener
  {
    @Override
    public void onKey(int primaryCode, int[] keyCodes)
    {}

    @Override
    public void onDone()
    {
      listContext.showInputMethod(inputMethod);
      inputMethod.setCandidateState(View.GONE);
    }

    @Override
    public void onClose()
    {
      if (inputMethod != null)
      {
        inputMethod.setCandidateState(View.GONE);
      }
    }
  }

  /**
   * Runs on every edit: the list context first learns whether the field is empty, so "" sets
   * search pending to true, then receives the text after stripUnderlines, and the edit time is
   * recorded with setLastTouchTime.
   */
  private void onSearchTextChanged(CharSequence s, int start, int before, int count)
  {
    boolean bIsEmpty = (s.length() == 0) ? true : false;
    if (keyboardFixed)
    {
      listContext.setKeyboardText(stripUnderlines(s.toString()));
    }
    listContext.setSearchPending(bIsEmpty);
    listContext.onSearchTextChanged(stripUnderlines(s.toString()));
    setLastTouchTime(System.currentTimeMillis());
  }


  /**
   * The class named by list_item_adapter_context_name needs a public no-argument constructor and
   * must be a SearchListItemAdapterContext; arguments and the app context are set before the
   * adapter wraps it. Reflection failures are only printed, leaving listContext and listAdapter
   * null.
   */
  private void setupListContext()
  {
    try
    {
      listContext = (SearchListItemAdapterContext) Class
          .forName(intentExtras.getString("list_item_adapter_context_name"))
          .newInstance();
      listContext.setArguments(intentExtras);
      listContext.setAppContext(navEngine);
      listAdapter = new ContextListAdapter(this, this, listContext);

      if (listContext instanceof com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks)
      {
        actionBarContext = (com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks) listContext;
      }
      // An empty query fills the list before anything is typed.
      listContext.onSearchTextChanged("");
    }
    catch (InstantiationException e)
    {
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
    catch (ClassNotFoundException e)
    {
      e.printStackTrace();
    }
  }

  private void setupSearchHint()
  {
    // getInt returns 0 when search_bar_hint is absent, which selects the default hint.
    int stringId = intentExtras.getInt("search_bar_hint");
    if (stringId != 0)
    {
      searchEditText.setEditTextHint(stringId);
    }
    else
    {
      searchEditText.setEditTextHint(R.string.hint_default);
    }
  }

  @Override
  protected void setActionBar(ActionBar actionBar)
  {
    if (actionBarContext != null)
    {
      actionBarContext.setActionBar(actionBar);
    }
  }

  @Override
  protected void onSetupQuickActions(net.londatiga.android.QuickAction quickAction)
  {
    if (actionBarContext != null)
    {
      actionBarContext.setQuickAction(quickAction);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    AppLogger.info2(logTag, "onConfigurationChanged");
    super.onConfigurationChanged(newConfig);

    if (inputMethod == null)
    {
      return;
    }

    // Only the bound-keyboard mode restarts the input method's timer after a rotation or other
    // configuration change.
    if (!keyboardFixed && !freeKeyboard)
    {
      inputMethod.restartTimer();
    }


  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // A restored or uninitialized instance returns before any view or field is set up, and
    // onResume's null check then skips its work.
    if (savedInstanceState != null)
    {
      return;
    }

    if (!application.isInitialized())
    {
      return;
    }

    intentExtras = getIntent().getExtras();

    setupListContext();
    setContentView(R.layout.search_activity);

    // A top_action_bar_name string overrides a TopActionBarId resource, since it is applied
    // second.
    if (intentExtras.getInt("TopActionBarId") != 0)
    {
      setTitleResource(intentExtras.getInt("TopActionBarId"));
    }
    if (intentExtras.getString("top_action_bar_name") != null)
    {
      setTitleText(intentExtras.getString("top_action_bar_name"));
    }

    searchEditText = (CleanEditText) findViewById(R.id.search_activity_clean_edit_text);
    searchEditText.addTextWatcher(textWatcher);
    searchEditText.setOnKeyListener(keyListener);
    searchEditText.setOnFocusChangeListener(focusListener);
    searchEditText.setClickListenerToCleanButton(cleanClickListener);

    selectCityButton = (Button) findViewById(R.id.search_activity_select_city_button);
    selectCityButton.setOnClickListener(selectCityClickListener);
    // The quick action bar's selected index decides the initial city button state.
    updateCitySelectButton(quickActionBar.getSelectedIndex());

    // Runs after the edit text lookup because setupInputMethod binds to searchEditText; the
    // keyboard input reaches the list context before its onCreateView.
    setupInputMethod();
    listContext.setKeyboardInput(inputMethod.getPolnavInput());
    listContext.onCreateView();
    ListView listView = (ListView) findViewById(R.id.search_activity_result_listview);
    listView.setAdapter(listAdapter);
    listView.setOnItemClickListener(itemClickListener);
    listView.setOnScrollListener(scrollListener);

    setupSearchHint();

  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Any of these is null when onCreate returned early, in which case resuming does nothing more.
    if (searchEditText == null || inputMethod == null || listContext == null
        || selectCityButton == null)
    {
      return;
    }

    // Text left in the field is committed to the input method again.
    if (!searchEditText.getEditTextInputValue().isEmpty())
    {
      inputMethod.onCommit(searchEditText.getEditTextInputValue());
    }
    listContext.refresh();
    // Intersection-street lists keep both the candidate strip and the soft keyboard hidden.
    if (listContext instanceof SelectIntersectionStreetListItemAdapterContext)
    {
      inputMethod.setCandidateState(View.GONE);
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    // With countries loaded, the city label follows the country the database finder reports, and
    // the input method and field are reset, so a query committed just above is cleared on every
    // resume.
    if (!countryNames.isEmpty())
    {
      int ncountryid = navEngine.getDbFinder().GetCountryId();
      if (navEngine.getDbFinder().IsCountryChinaAt(ncountryid))
      {
        selectCityButton
            .setText(ResourceHelper.getInstance().getStringId(navEngine.getChinaCityKey()));
      }
      else if (navEngine.getDbFinder().IsCountryUSAAt(ncountryid))
      {
        selectCityButton
            .setText(ResourceHelper.getInstance().getStringId(navEngine.getUsaCityKey()));
      }

      inputMethod.init();
      searchEditText.setEditTextInputValue("");
    }
  }

  /**
   * Changing country updates the city button and resets the input method and the field.
   */
  @Override
  protected void onCountrySelected(net.londatiga.android.QuickAction quickAction, int countryIndex, int provinceIndex)
  {
    updateCitySelectButton(countryIndex);
    inputMethod.init();
    searchEditText.setEditTextInputValue("");
  }

}
