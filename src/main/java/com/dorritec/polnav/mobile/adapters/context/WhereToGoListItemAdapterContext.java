/*
 * Supplies the rows, row styling and click handling of a list screen to the adapter it is attached
 * to. onCreateView loads up to eight recent history records plus the saved home and office
 * favorites. The list shows home, office and favorites rows, then the records, then history and
 * coordinate rows at the end. A click either launches a map, periphery, keyword or coordinate
 * screen directly, or fills a Bundle and returns 1. A strip of ten category buttons opens
 * periphery searches, and onActivityResult reloads all data whenever a launched screen returns.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.dao.FavoriteDao;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.dao.RecordDao;
import com.dorritec.polnav.mobile.manager.AwsBackupManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.LoggerManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WhereToGoListItemAdapterContext
        extends BaseListItemAdapterContext {

    /**
     * Rows are laid out as home 0, office 1 and favorites 2, with history records from
     * recordOffset 3 onward, then the history and coordinate rows as the last two. historyIndex
     * and coordinateIndex move with the record count and are set by updateSpecialIndexes; until
     * then they hold -1, which matches no row.
     */
    private final int favoriteIndex = 2;
    private final int officeIndex = 1;
    private final int homeIndex = 0;
    private int historyIndex = -1;
    private int coordinateIndex = -1;
    /**
     * Counts the five rows that are not history records, so the row count is records plus five.
     * With 8 records that is 13 rows: records at 3 to 10, history at 11 and coordinate at 12.
     */
    private final int fixedItemCount = 5;
    private final int recordOffset = 3;
    /**
     * Position of the last clicked row. It is set by handleItemClick and read by getRecordType,
     * and stays -1 until the first click.
     */
    private int selectedPosition = -1;

    private RecordDao recordDao = null;
    private FavoriteDao favoriteDao = null;
    private PoiItem homeItem = null;
    private PoiItem officeItem = null;
    /**
     * Record behind a history row. Both bindItemView and handleItemClick write it, so it holds the
     * record from whichever of the two last ran for a record row.
     */
    PoiMarker selectedRecord = null;
    /**
     * Newest history records, loaded in onCreateView and again in onActivityResult. The field is
     * null before onCreateView, so getCount2 and bindItemView must not run earlier.
     */
    private List<PoiMarker> records = null;

    private final IntPointer intPointerOne = new IntPointer();
    private final IntPointer intPointerTwo = new IntPointer();

    /**
     * Static entry point that forwards to the private launchKeywordSearch of the given instance. A
     * null or empty keyword opens the search screen with no prefilled text.
     */
    static void searchWithKeyword(WhereToGoListItemAdapterContext whereToGoListItemAdapterContext, String searchKeyword) {
        whereToGoListItemAdapterContext.launchKeywordSearch(searchKeyword);
    }

    /**
     * Tapping the search field does not type into it. It opens the keyword search screen with an
     * empty input, because the keyword passed is null.
     */
    private final View.OnClickListener keywordSearchListener = v -> {
        LoggerManager.getInstance().pushTagAndLog("KeywordSearch");

        searchWithKeyword(this, null);
    };

    /**
     * Starts speech recognition with request code 1012, which onActivityResult matches to run a
     * keyword search on the first recognized phrase. If no activity can handle the intent, a short
     * toast reports that speech input is unsupported.
     */
    private final View.OnClickListener voiceSearchListener = v -> {
        Intent intent = appContext.createSpeechIntent();

        try {
            adapter.getActivity().startActivityForResult(intent, 1012);
        } catch (ActivityNotFoundException e) {
            ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), R.string.input_keyword_not_support_recognize_speech, Toast.LENGTH_SHORT);
        }
    };

    /**
     * Returns the history record for a place, creating one if none matches. The lookup keys are
     * name, type, rank, longitude (flag) and latitude (level). They must stay in step with the
     * setters below: name to Address, type to Index, rank to Weight, flag to SortOrder, level to
     * Priority. If they drift apart, a saved place is not found again and duplicates appear.
     */
    private PoiMarker findOrCreateRecord(PoiItem poiItem) {
        // Takes the DAO from appContext rather than the recordDao field, the same call
        // onCreateView uses to fill that field.
        RecordDao recordDao = appContext.getRecordDao();
        PoiMarker poiMarker = recordDao.queryBuilder()
                .where(
                        RecordDao.Properties.name.eq(poiItem.getName()),
                        RecordDao.Properties.type.eq(poiItem.getType()),
                        RecordDao.Properties.subCategoryEnum.eq(poiItem.getRank()),
                        RecordDao.Properties.longitude.eq(poiItem.getFlag()),
                        RecordDao.Properties.latitude.eq(poiItem.getLevel())
                ).limit(1).unique();

        // Reached when no stored record matches all five keys.
        if (poiMarker == null) {
            // With fewer than 1000 stored records a new entity is built with status 2. At 1000 or
            // more, the record with the oldest recordTime is taken instead, given status 3, and
            // every field below is overwritten with this place.
            if (recordDao.count() < 1000) {
                // create new instance
                poiMarker = new PoiMarker();
                poiMarker.setStatus(2);
            } else {
                poiMarker = recordDao.queryBuilder()
                        .orderAsc(RecordDao.Properties.recordTime)
                        .limit(1)
                        .unique();
                poiMarker.setStatus(3);
            }
            // Copies the place into the entity. Several values land under different names, such as
            // subtitle into Name and memo into Phone, and level goes into both Priority and Level.
            poiMarker.setAddress(poiItem.getName());
            poiMarker.setIndex(poiItem.getType());
            poiMarker.setSortOrder(poiItem.getFlag());
            poiMarker.setPriority(poiItem.getLevel());
            poiMarker.setLevel(poiItem.getLevel());
            poiMarker.setScore(poiItem.getScore());
            poiMarker.setSummary(poiItem.getTitle());
            poiMarker.setName(poiItem.getSubtitle());
            poiMarker.setProvider(poiItem.getPhone());
            poiMarker.setLabel(poiItem.getLabel());
            poiMarker.setIconName(poiItem.getCategory());
            poiMarker.setImageUrl(poiItem.getIcon());
            poiMarker.setPhone(poiItem.getMemo());
            poiMarker.setAlias(poiItem.getAlias());
            poiMarker.setTag(poiItem.getExtra());
            poiMarker.setDescription(poiItem.getFileName());
            poiMarker.setRating(poiItem.getDistance());
            poiMarker.setWeight(poiItem.getRank());
            poiMarker.setOpeningHours(poiItem.getNote());
            poiMarker.setGroupId(poiItem.getTimestamp());

            // insert
            appContext.saveHistory(poiMarker);
        } else {
            // A matching record keeps its data. Only its status becomes 0 and its update time is
            // refreshed before it is written back.
            poiMarker.setStatus(0);
            poiMarker.setUpdatedAt(new Date());
            recordDao.update(poiMarker);
        }

        return poiMarker;
    }

    /**
     * Opens the full-text POI search screen with periphery category 0 and free_keyboard set. The
     * keyword is added as search_bar_input only when it is non-empty, so null and an empty string
     * behave the same.
     */
    private void launchKeywordSearch(String searchKeyword) {

        final Bundle argBundle = new Bundle();
        argBundle.putInt("PeripheryCategory", 0);
        argBundle.putBoolean("free_keyboard", true);
        if (searchKeyword != null && !searchKeyword.isEmpty()) {
            argBundle.putString("search_bar_input", searchKeyword);
        }
        appContext.fillCursorBundle(argBundle, 0);

        ActivityLauncher.getInstance().startActivityForTask(adapter.getActivity(), argBundle, ActivityLauncher.INTEREST_POI_FTS_CLASS_NAME);
    }


    /**
     * Loads the first favorite of type 9 into homeItem and the first of type 13 into officeItem.
     * Either stays null when no such favorite is saved, and bindItemView then draws that row
     * disabled. bindItemView uses the same two values to rename home and office history records.
     */
    private void loadHomeAndOffice() {
        homeItem = favoriteDao.queryBuilder()
                .where(FavoriteDao.Properties.type.eq(9))
                .limit(1).unique();

        officeItem = favoriteDao.queryBuilder()
                .where(FavoriteDao.Properties.type.eq(13))
                .limit(1).unique();
    }

    /**
     * Builds one square 60dp icon button for category index 0 to 9; at density 3.0 the side is
     * 180px and the margins work out to zero. Each index picks a fixed drawable and, on click, a
     * periphery search with its own title, type and subcategory. An index outside 0 to 9 gets no
     * image and does nothing when tapped.
     */
    private ImageButton createCategoryButton(final int categoryIndex) {
        final Context context = MobileApplication.getInstance().getAppContext();
        final float scale = context.getResources().getDisplayMetrics().density;

        int sideLen = (int) (60 * scale);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sideLen, sideLen);
        int margins = (int) (0 * scale);
        params.setMargins(margins, margins, margins, margins);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;

        ImageButton iconBtn = new ImageButton(context);
        iconBtn.setLayoutParams(params);
        iconBtn.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        switch (categoryIndex) {
            case 0:
                iconBtn.setImageResource(2131231928);
                break;
            case 1:
                iconBtn.setImageResource(2131231919);
                break;
            case 2:
                iconBtn.setImageResource(2131231910);
                break;
            case 3:
                iconBtn.setImageResource(2131231926);
                break;
            case 4:
                iconBtn.setImageResource(2131231932);
                break;
            case 5:
                iconBtn.setImageResource(2131231934);
                break;
            case 6:
                iconBtn.setImageResource(2131231914);
                break;
            case 7:
                iconBtn.setImageResource(2131231936);
                break;
            case 8:
                iconBtn.setImageResource(2131231904);
                break;
            case 9:
                iconBtn.setImageResource(2131231923);
                break;
        }
        iconBtn.setScaleType(ImageView.ScaleType.CENTER);
        // Every case passes true as the last argument, so these buttons always open the periphery
        // result screen rather than the plain periphery screen.
        iconBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (categoryIndex) {
                    case 0:
                        openPeripherySearch(R.string.parking_rest_area, 1,
                                appContext.getLastHexDigit(21), ListItemAdapterContext.peripheryResultContextName, true);
                        break;
                    case 1:
                        openPeripherySearch(R.string.gas_station, 1,
                                appContext.getLastHexDigit(25), ListItemAdapterContext.peripheryResultContextName, true);
                        break;
                    case 2:
                        openPeripherySearch(R.string.car_charging_station, 1,
                                appContext.getLastHexDigit(28), ListItemAdapterContext.peripheryResultContextName, true);
                        break;
                    case 3:
                        openPeripherySearch(R.string.motorcycle_charging_station, 1,
                                appContext.getLastHexDigit(29), ListItemAdapterContext.peripheryResultContextName, true);
                        break;
                    case 4:
                        openPeripherySearch(R.string.all_food_drink, 6,
                                appContext.getLastHexDigit(96), ListItemAdapterContext.peripheryResultContextName, true);
                        break;
                    case 5:
                        openPeripherySearch(R.string.all_shopping, 2,
                                appContext.getLastHexDigit(32), ListItemAdapterContext.peripheryResultContextName, true);
                        break;
                    case 6:
                        openPeripherySearch(R.string.all_emergency, 8,
                                appContext.getLastHexDigit(128), ListItemAdapterContext.peripheryResultContextName, true);
                        break;
                    case 7:
                        openPeripherySearch(R.string.all_tourism, 5,
                                appContext.getLastHexDigit(80), ListItemAdapterContext.peripheryResultContextName, true);
                        break;
                    case 8:
                        openPeripherySearch(R.string.automobil_dealer, 1,
                                appContext.getLastHexDigit(24), ListItemAdapterContext.peripheryResultContextName, true);
                        break;
                    case 9:
                        openPeripherySearch(R.string.all_lodging, 9,
                                appContext.getLastHexDigit(144), ListItemAdapterContext.peripheryResultContextName, true);
                        break;
                }
            }
        });

        return iconBtn;
    }

    /**
     * Sorts newest first by recordTime and skips records of type 15. At most 8 are kept, which
     * caps the list at 13 rows.
     */
    private void loadRecentRecords() {
        records = recordDao.queryBuilder()
                .where(RecordDao.Properties.type.notEq(15))
                // at most 8 records
                .limit(8)
                .orderDesc(RecordDao.Properties.recordTime)
                .list();
    }

    /**
     * Keeps the history and coordinate rows as the last two rows. With 3 records getCount2 is 8,
     * so history is 6 and coordinate is 7. With no records they are 3 and 4, right after
     * favorites.
     */
    private void updateSpecialIndexes() {
        historyIndex = getCount2() - 2;
        coordinateIndex = getCount2() - 1;
    }

    @Override
    public void onCreateView() {
        // The base setup runs first. The DAOs are then read from appContext, because both load
        // methods below query them.
        super.onCreateView();

        recordDao = appContext.getRecordDao();
        favoriteDao = appContext.getFavoriteDao();

        // load history
        loadRecentRecords();

        // load home & office
        loadHomeAndOffice();
    }

    @Override
    public void setActionButton(Button actionBtn) {
        // keep empty
    }

    @Override
    public void setSearchEditText(WhereToGoCleanEditText clearEditText) {

        // Makes the field act as a launcher rather than an input. Taps go to
        // keywordSearchListener, focus is turned off and the fullscreen editor is disabled, while
        // the voice button starts speech recognition.
        clearEditText.setVisibility(View.VISIBLE);

        // EditText
        clearEditText.setOnClickListener(keywordSearchListener);
        clearEditText.disableFullscreenEditor(adapter.getActivity());
        clearEditText.setEditTextFocus(false);

        // Speech recognition
        clearEditText.showVoiceButton();
        clearEditText.setOnClickListenerToVoiceBtn(voiceSearchListener);
        clearEditText.setEditTextHint(R.string.keyword_search);
    }

    @Override
    public void setScrollView(final HorizontalScrollView scrollView) {
        // Visibility serves as the guard: after the first call the view is visible, so a repeat
        // call returns before a second row of buttons is added.
        if (scrollView.isShown()) {
            return; // make sure we don't do it twice
        }
        scrollView.setVisibility(View.VISIBLE);

        final Context context = MobileApplication.getInstance().getAppContext();

        LinearLayout layout = new LinearLayout(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(params);
        scrollView.addView(layout);

        // Adds ten buttons, matching the ten cases in createCategoryButton and the count of 10
        // used by the indicator checks below.
        for (int i = 0; i < 10; i++) {
            ImageButton btn = createCategoryButton(i);
            layout.addView(btn);
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Uses the same 60dp as each button's side, so dividing a pixel offset by itemWidth gives
        // a count of whole buttons.
        final int itemWidth = (int) (60 * metrics.density);

        final ImageView leftBound = (ImageView) adapter.getActivity().findViewById(R.id.periphery_horizontal_scroll_left_bound_view);
        final ImageView rightBound = (ImageView) adapter.getActivity().findViewById(R.id.periphery_horizontal_scroll_right_bound_view);
        leftBound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // scroll 100dp to the left
                final int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, metrics);
                // At density 3.0 the 100dp step is 300px, about one and two thirds buttons; the
                // right-hand listener below scrolls the same distance the other way.
                scrollView.smoothScrollBy(offset, 0);
            }
        });
        rightBound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // scroll 100dp to the right
                final int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, metrics);
                scrollView.smoothScrollBy(offset, 0);
            }
        });

        // Recomputes both indicators on every scroll. The left one shows once scrollX reaches at
        // least one itemWidth, so a whole button is off the left edge. The right one shows while
        // the right screen edge, counted in whole buttons, is below 10.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {

                    public void onScrollChanged() {
                        int scrollX = scrollView.getScrollX();
                        // The screen width stands in for the visible span. Example: density 3.0
                        // gives itemWidth 180. On a 1080px screen right is 6 at scrollX 0, and the
                        // right indicator hides once scrollX reaches 720, where right becomes 10.
                        int left = scrollX / itemWidth;
                        int right = (scrollX + metrics.widthPixels) / itemWidth;

                        if (leftBound != null) {
                            if(left > 0) {
                                leftBound.setVisibility(View.VISIBLE);
                            } else {
                                leftBound.setVisibility(View.INVISIBLE);
                            }
                        }
                        if (rightBound != null) {
                            if(right < 10) {
                                rightBound.setVisibility(View.VISIBLE);
                            } else {
                                rightBound.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                });

        // show the correct indicators
        if (metrics.widthPixels / itemWidth < 10) {
            // Before any scroll only the right indicator is set. At 1080px with itemWidth 180 only
            // 6 buttons fit, so it is shown. The left indicator keeps the visibility the layout
            // gave it.
            rightBound.setVisibility(View.VISIBLE);
        } else {
            rightBound.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setImageView(ImageView imgView) {
        // keep empty
    }

    @Override
    public int getCount2() {
        // fixed rows plus the loaded history records
        if (records.size() <= 0) {
            // Both branches give records.size() plus 5; an empty list yields only the five fixed
            // rows.
            return fixedItemCount;
        } else {
            return records.size() + fixedItemCount;
        }
    }

    @Override
    public void setListLayout(LinearLayout listLayout_) {
        // keep empty
    }

    /**
     * Opens a periphery search with the given action bar title resource, category, subcategory and
     * list context name in the bundle. isResultContextAlive picks the result screen class when
     * true and the plain periphery screen otherwise.
     */
    public void openPeripherySearch(final int topActionBarStringResourceID, final int peripheryTypeValue, final int subCategoryValue, final String contextName, final boolean isResultContextAlive) {
        MobileApplication.getInstance().getAppContext();

        final Bundle argBundle = new Bundle();
        argBundle.putInt("TopActionBarId", topActionBarStringResourceID);
        argBundle.putInt("PeripheryCategory", peripheryTypeValue);
        argBundle.putInt("PeripherySubCategory", subCategoryValue);
        argBundle.putString("list_item_adapter_context_name", contextName);
        appContext.fillCursorBundle(argBundle, 0);

        // open periphery search
        if (isResultContextAlive) {
            ActivityLauncher.getInstance().startActivityForTask(adapter.getActivity(), argBundle, ActivityLauncher.PERIPHERY_RESULT_CLASS_NAME);
        } else {
            ActivityLauncher.getInstance().startActivityForTask(adapter.getActivity(), argBundle, ActivityLauncher.PERIPHERY_CLASS_NAME);
        }
    }

    @Override
    public void setTitleView(TextView titleView) {
        // keep empty
    }

    @Override
    public void setBottomBar(LinearLayout bottomBar) {
        bottomBar.setVisibility(View.VISIBLE);
    }

    @Override
    public String getRecordType() {
        // Fixed rows map to the periphery class name and history record rows map to the map class
        // name. The answer depends on selectedPosition from the last handleItemClick and on the
        // indexes from the last bind.
        if ( selectedPosition == homeIndex || selectedPosition == officeIndex || selectedPosition == coordinateIndex ||
                selectedPosition == favoriteIndex || selectedPosition == historyIndex) {
            return ActivityLauncher.PERIPHERY_CLASS_NAME;
        }

        return ActivityLauncher.POLNAV_MAP_CLASS_NAME;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // reload records, home and office
        loadRecentRecords();
        // These reloads run for every request code and result, cancelled ones included. Together
        // with notifyDataSetChanged they show changes made in the launched screen before the
        // switch handles the specific request.
        loadHomeAndOffice();
        adapter.notifyDataSetChanged();

        switch (requestCode) {
            case 1012:
                // Only a successful recognition continues. The first entry of EXTRA_RESULTS is
                // then used as the search keyword.
                if (resultCode != Activity.RESULT_OK) return;

                ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                launchKeywordSearch(text.get(0));
                break;
            case 1005:
                // Request 1005 only clears the current record in appContext. Any other code that
                // is not 1012 goes to the base class.
                appContext.clearCurrentRecord();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void selectItem(int position) {
        // keep empty
    }

    @Override
    public int handleItemClick(View v, View listLayout, int position, Bundle data) {

        // Modes 1 and 2 make the home and office rows open the map with a stored history record.
        // Any other mode closes this screen and leaves a pending flag on appContext instead.
        final int selectedMode = (ItineraryManager.getInstance().getSelectedMode());

        selectedPosition = position;
        if (homeIndex == position) {
            // home

            if (1 == selectedMode ||
                    2 == selectedMode) {
                // record
                PoiMarker poiMarker = findOrCreateRecord(homeItem);

                recordDao.update(poiMarker);

                AwsBackupManager.getInstance().markBackupComplete("History");
                AwsBackupManager.getInstance().markBackupComplete("Favorite");

                // The record id is put into the bundle as primary_key, together with the home
                // title for the map screen's action bar.
                data.putLong("primary_key", poiMarker.getId());

                ResourceHelper resourceHelper = ResourceHelper.getInstance();
                data.putString("map_action_bar_title", resourceHelper.getString(R.string.my_home));

                ActivityLauncher.getInstance().startActivityForTask(adapter.getActivity(), data, ActivityLauncher.POLNAV_MAP_CLASS_NAME);
            } else {
                adapter.getActivity().finish();
                // Nothing is launched from here. The activity is finished and goHomePending is set
                // on the shared appContext.
                appContext.goHomePending = true;
            }
        } else if (officeIndex == position) {
            // office

            if (1 == selectedMode ||
                    2 == selectedMode) {
                // record
                PoiMarker poiMarker = findOrCreateRecord(officeItem);

                recordDao.update(poiMarker);

                AwsBackupManager.getInstance().markBackupComplete("History");
                AwsBackupManager.getInstance().markBackupComplete("Favorite");

                data.putLong("primary_key", poiMarker.getId());

                ResourceHelper resourceHelper = ResourceHelper.getInstance();
                data.putString("map_action_bar_title", resourceHelper.getString(R.string.my_office));
                ActivityLauncher.getInstance().startActivityForTask(adapter.getActivity(), data, ActivityLauncher.POLNAV_MAP_CLASS_NAME);
            } else {
                adapter.getActivity().finish();
                // Same as the home branch, but the flag set is goOfficePending.
                appContext.goOfficePending = true;
            }
        } else if (favoriteIndex == position) {
            // The favorites and history rows only fill the bundle with a title and a list context
            // name, then return 1. This method launches nothing for them.
            data.putInt("TopActionBarId", R.string.my_favorite);
            data.putString("list_item_adapter_context_name", ListItemAdapterContext.favoriteContextName);

            return 1;

        } else if (historyIndex == position) {
            data.putInt("TopActionBarId", R.string.history);
            data.putString("list_item_adapter_context_name", ListItemAdapterContext.recordContextName);

            return 1;

        } else if (coordinateIndex == position) {
            ActivityLauncher.getInstance().startActivityByName(adapter.getActivity(), ActivityLauncher.COORDINATE_CLASS_NAME);
        } else {
            // default
            selectedRecord = records.get(position - recordOffset);

            // update record
            selectedRecord.setUpdatedAt(new Date());
            // Record rows map by position minus recordOffset, so position 5 is records.get(2), the
            // third newest record. Its refreshed update time is saved before its id goes into the
            // bundle.
            recordDao.update(selectedRecord);

            data.putLong("primary_key", selectedRecord.getId());

            ResourceHelper resourceHelper = ResourceHelper.getInstance();
            data.putString("map_action_bar_title", resourceHelper.getString(R.string.history));

            return 1;
        }

        // Reached after the home, office and coordinate rows, which launched or finished an
        // activity themselves.
        return 0;
    }

    @Override
    public void setFooter(LinearLayout footer) {
        // keep empty
    }

    @Override
    public void bindItemView(View view, int position) {
        ListItemView listItemView = (ListItemView) view;
        final Context context = MobileApplication.getInstance().getAppContext();

        // update indexes
        updateSpecialIndexes();

        // Indexes are recomputed just before, so the history and coordinate rows track the current
        // record count. Styling is reset to defaults on every bind, so a reused view does not keep
        // another row's colors, detail label or accessory.
        listItemView.setBackground(R.drawable.list_item_background_selector_2021);
        listItemView.setTextLabelTypeface(Typeface.DEFAULT_BOLD);
        listItemView.setTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.where_to_go_blue));
        listItemView.setDetailTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.where_to_go_record_light_grey));
        listItemView.setDetailTextLabelVisiable(View.GONE);
        listItemView.setAccessoryDetailTextLabelImage(null);
        listItemView.setAccessoryDetailTextLabelVisiable(View.GONE);

        Drawable drawable;
        boolean enabled = true;

        if (homeIndex == position) {
            drawable = context.getResources().getDrawable(2131231921);

            // Home's title depends on the itinerary mode, as in handleItemClick. Modes 1 and 2
            // show the my-home text, and other modes show the go-home text.
            final int selectedMode = (ItineraryManager.getInstance().getSelectedMode());
            if (1 == selectedMode ||
                    2 == selectedMode) {
                listItemView.setTextLabelString(ResourceHelper.getInstance().getString(R.string.my_home));
            } else {
                listItemView.setTextLabelString(ResourceHelper.getInstance().getString(R.string.go_home));
            }

            listItemView.setDetailTextLabelVisiable(View.VISIBLE);
            // Without a saved home, the row shows a prompt to save one and is drawn disabled.
            if (homeItem == null) {
                listItemView.setDetailTextLabelString(ResourceHelper.getInstance().getString(R.string.save_home_msg));
                enabled = false;
            } else {
                listItemView.setDetailTextLabelString(homeItem.getStartAddress());
            }
        } else if (officeIndex == position) {
            drawable = context.getResources().getDrawable(2131231911);
            listItemView.setTextLabelString(ResourceHelper.getInstance().getString(R.string.my_office));

            listItemView.setDetailTextLabelVisiable(View.VISIBLE);
            if (officeItem == null) {
                listItemView.setDetailTextLabelString(ResourceHelper.getInstance().getString(R.string.save_office_msg));
                enabled = false;
            } else {
                listItemView.setDetailTextLabelString(officeItem.getStartAddress());
            }
        } else if (favoriteIndex == position) {
            drawable = context.getResources().getDrawable(2131231916);
            listItemView.setTextLabelString(ResourceHelper.getInstance().getString(R.string.my_favorite));
        } else if (historyIndex == position) {
            drawable = context.getResources().getDrawable(2131231920);
            listItemView.setTextLabelString(ResourceHelper.getInstance().getString(R.string.history));
        } else if (coordinateIndex == position) {
            drawable = context.getResources().getDrawable(2131231912);
            listItemView.setTextLabelString(ResourceHelper.getInstance().getString(R.string.coordinate));
        } else {

            String address;

            // default
            selectedRecord = records.get(position - recordOffset);

            // we have to rename home, office using string from resource.
            PoiMarker selectedItem = records.get(position - recordOffset);
            address = selectedItem.getAddress();

            // Index values 9 and 13 are the favorite types that loadHomeAndOffice uses for home
            // and office. Such records therefore show the localized names instead of their stored
            // address.
            if (selectedItem.getIndex() == 9) {
                address = ResourceHelper.getInstance().getString(R.string.my_home);
            } else if (selectedItem.getIndex() == 13) {
                address = ResourceHelper.getInstance().getString(R.string.my_office);
            } else if (selectedItem.getIndex() == 5) {
                // For index 5, a title that is exactly the raw pair is replaced by
                // appContext.formatCoordinatePair. For example, sortOrder 121 and priority 25 give
                // "121 , 25". Locale.US keeps ASCII digits whatever the device locale, and any
                // other title is kept.
                String label = String.format(Locale.US, "%d , %d",
                        selectedItem.getSortOrder(),
                        selectedItem.getPriority());
                if (selectedItem.getAddress().contentEquals(label)) {
                    // the title is exactly the raw coordinate
                    address = appContext.formatCoordinatePair(selectedItem.getSortOrder(),
                            selectedItem.getPriority());
                }
            }

            drawable = context.getResources().getDrawable(2131231930);

            listItemView.setTextLabelString(address);
            listItemView.setTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.where_to_go_record_grey));

            listItemView.setDetailTextLabelVisiable(View.VISIBLE);
            // The detail line shows the record's name field, which findOrCreateRecord fills from
            // the place's subtitle.
            listItemView.setDetailTextLabelString(selectedItem.getName());
            listItemView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        }

        listItemView.setEnabled(enabled);
        listItemView.setEnableItemView(enabled);

        // Alpha goes back to 255 on every bind, then to 128 for disabled rows. This way an enabled
        // row never keeps the faded look from an earlier bind.
        drawable.setAlpha(255);
        if (!enabled) {
            listItemView.setTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.where_to_go_blue_transparent));
            listItemView.setDetailTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.where_to_go_record_light_grey_transparent));
            drawable.setAlpha(128);
        }
        listItemView.setTextLogoImage(drawable);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same single view type.
        return 0;
    }
}
