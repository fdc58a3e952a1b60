/*
 * Shows the current itinerary as a list: an editable name row, a section label row, then one row
 * per destination, with the last row marked as the end. Data comes from the ItineraryManager
 * singleton: onCreateView and refresh copy its current itinerary and destination list into fields,
 * and the bind and click methods read only those copies. The action bar gets an edit action that
 * is shown only while there are destinations, and the tool bar gets a load action that replaces
 * the working itinerary, asking first if the route was modified. The action button opens the
 * destination search and is restyled when a result comes back.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.googlecode.javacpp.IntPointer;
import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.Itinerary;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.keyboards.InputMethod;
import com.dorritec.polnav.mobile.keyboards.freeinputs.FreeInput;
import com.dorritec.polnav.mobile.manager.AwsBackupManager;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.BaseItemView;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.TextItemView;
import com.dorritec.polnav.mobile.views.TextTextItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import toolbar.ToolBarAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyItineraryDestinationListItemAdapterContext extends BaseListItemAdapterContext implements ActionBarAndMenuCallbacks{
	private static final int VIEW_TYPE_ITEM = 0;
	private static final int VIEW_TYPE_SECTION = 1;
	private static final int VIEW_TYPE_HEADER = 2;
	private Itinerary itinerary = null;
	@Override
	public void selectItem(int position) {
	}
	@Override
	public void setTitleView(TextView titleView) {
	}
	/**
	 * The tool bar is forced visible so the load action added here can be reached.
	 */
	@Override
	public void setToolBar(ToolBar toolBar) {
		toolBar.setVisibility(View.VISIBLE);
		toolBar.addAction(new LoadAction());
	}
	@Override
	public void setFooter(LinearLayout footerView) {
	}
	/**
	 * The row layout is fixed: position 0 is the name row, 1 is the label row, and 2 onward map to
	 * destinations.get(position - 2), so each view must already be of the matching class or the
	 * cast fails.
	 */
	@Override
	public void bindItemView(View view, int position) {
		BaseItemView baseItemView = (BaseItemView) view;
		if (position == 0) {
			TextTextItemView textTextItemView = (TextTextItemView) baseItemView;
			bindItineraryNameRow(textTextItemView);
		} else if (1 == position) {
			TextItemView textItemView = (TextItemView) baseItemView;
			textItemView.setTextLabelString(activity.getResources().getString(R.string.itinerary_context));
		} else if (2 <= position) {
			ListItemView listItemView = (ListItemView) baseItemView;
			bindDestinationRow(listItemView, position);
		}
	}
	private void bindAddDestinationRow(ListItemView listItemView) {
		listItemView.setTextLogoImageName(null);
		listItemView.setTextLabelImage(R.drawable.plus_3);
		listItemView.setTextLabel(R.string.itinerary_add_destination);
		listItemView.setDetailTextLabelString("");
		listItemView.setHeadCheckedBoxVisibility(View.GONE);
		listItemView.setDetailTextLabelVisiable(View.GONE);
		listItemView.setAccessoryDetailTextLabelVisiable(View.GONE);
		listItemView.setDetailTextLabelVisiable_1Visiable(View.GONE);
		listItemView.setAccessoryImageNameWithVisibility(null, View.GONE);
	}
	/**
	 * The row's caption is the itinerary_name string and its accessory text is the current
	 * itinerary's name, so itinerary must be loaded by onCreateView first.
	 */
	private void bindItineraryNameRow(TextTextItemView textTextItemView) {
		textTextItemView.setTextPadding(12, 0, 0, 0);
		textTextItemView.setAccessoryTextLabelImage(R.drawable.list_item_indicator_selector);
		textTextItemView.setTextLabelString(activity.getResources()
				.getString(R.string.itinerary_name));
		textTextItemView.setAccessoryTextLabelString(itinerary.getName());
	}
	/**
	 * Fills a destination row with a numbered or end icon, a display name, the start address, and
	 * a colour that reflects whether the route planner can reach the destination.
	 */
	private void bindDestinationRow(ListItemView listItemView, int position) {
		listItemView.setTextLabelImageName(null);
		listItemView.setAccessoryImageNameWithVisibility(null, View.GONE);
		// With no active route the second accessory detail text is cleared, so a recycled view
		// shows no stale value.
		if (!this.appContext.getRoutePlanner().HasRoute())
			listItemView.setAccessoryDetailTextLabel_1String(null);
		listItemView.setAccessoryTextLabelString("");
		listItemView.setAccessoryDetailTextLabelString("");
		// With 3 destinations getCount2 is 5, so positions 2 and 3 get icons numbered "1" and "2"
		// and position 4 gets the end icon.
		if (this.getCount2() - 1 == position)
			listItemView.setTextLogoImage(R.drawable.itinerary_destination_end_icon);
		else
			listItemView.setTextLogoImage(createNumberedIcon(ResourceHelper.getInstance().getDrawableByName("iti_waypoint"),Integer.toString(position-1)));
		// The two fixed rows above the destinations make the list index two less than the row
		// position.
		int index = position - 2;
		RouteItem routeItem = destinations.get(index);
		String name = routeItem.getName();
		//Define user Office, user Home
		if( routeItem.getIndex() == 9)
		{
			name = adapter.getActivity().getResources().getString(R.string.my_home);
		}
		else if( routeItem.getIndex() == 13)
		{
			name = adapter.getActivity().getResources().getString(R.string.my_office);
		}
		listItemView.setTextLabelString(name);
		listItemView.setDetailTextLabelString(routeItem.getStartAddress());
		int size = destinations.size();
		// A recycled row may still be grey from an unroutable destination, so it starts black.
		listItemView.setTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.black));
		listItemView.setDetailTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.black));
		// Each pass builds a coordinate feature from the item's level and score and asks the route
		// planner whether it can route there; a false answer turns both labels dark grey.
		for (int j = 0; j < size; j++) {
			RouteItem item = destinations.get(index);
			Polnav6.CSdkFeature fix = this.appContext.getDbFinder().CreateCoordinateFeature(item.getLevel(), item.getScore());
			// A one-int native buffer set to 0 is handed to CanRoute with the feature.
			IntPointer distanceRemain = new IntPointer(1).put(0);

			if (!this.appContext.getRoutePlanner().CanRoute( fix, distanceRemain))
			{
				listItemView.setTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.dark_grey));
				listItemView.setDetailTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.dark_grey));
			}
		}
	}
	/**
	 * Position 0 reports VIEW_TYPE_HEADER, position 1 reports 4, and every other position reports
	 * VIEW_TYPE_ITEM.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return VIEW_TYPE_HEADER;
		}
		if (position == 1) {
			return 4;
		}
		return VIEW_TYPE_ITEM;
	}
	@Override
	public int getCount2() {
		// The two fixed rows are always counted, so an empty destination list still yields 2 rows.
		int count = destinations.size() + 2;
		return count;
	}
	/**
	 * Must run before refresh, the bind methods and the click handlers, because they all use the
	 * manager, itinerary and destinations set here.
	 */
	@Override
	public void onCreateView() {
		super.onCreateView();
		activity = adapter.getActivity();
		itineraryManager = ItineraryManager.getInstance();
		itinerary = itineraryManager.getCurrentItinerary();
		destinations = itineraryManager.getDestinations();
	}
	@Override
	public String getRecordType() {
		return ActivityLauncher.POLNAV_MAP_CLASS_NAME;
	}
	@Override
	public void setImageView(ImageView imageView) {
	}
	@Override
	public void setScrollView(HorizontalScrollView pagerView) {
	}
	@Override
	public void setQuickAction(net.londatiga.android.QuickAction quickAction) {
	}
	/**
	 * Reloads the itinerary and destinations from the manager, redraws the list, then reshows or
	 * hides the edit action to match the new size.
	 */
	@Override
	public void refresh() {
		super.refresh();

		itinerary = itineraryManager.getCurrentItinerary();
		this.destinations = itineraryManager.getDestinations();
		this.adapter.notifyDataSetChanged();
		updateEditActionVisibility();

		// Each refresh puts the manager back into selected mode 0.
		ItineraryManager.getInstance().setSelectedMode(0);
	}
	@Override
	public void setBottomBar(LinearLayout address_result_bottombar) {
	}
	@Override
	public void setListLayout(LinearLayout detail_listLayout) {
	}
	/**
	 * Returns 1 after filling arguments for a destination row and 0 otherwise; the name row starts
	 * the rename screen itself with the free-input keyboard settings and still returns 0.
	 */
	@Override
	public int handleItemClick(View parent, View itemView, int position, Bundle arguments) {
		if (position == 0) {
			arguments.putInt("TopActionBarId", R.string.itinerary_name);
			arguments.putString("name", itinerary.getName());
			arguments.putString("polnav_search_type", "");
			arguments.putString("input_method_type", InputMethod.FREE_INPUT_METHOD_CLASS);
			arguments.putString("free_search_type", FreeInput.taiwanClassName);
			arguments.putBoolean("free_keyboard", true);
			ActivityLauncher.getInstance().startActivityForTask(adapter.getActivity(), arguments,
					ActivityLauncher.ITINERARY_MODIFY_NAME_CLASS_NAME);
		} else {
			// The size check keeps a click from calling get on an empty list.
			if (position >= 2 && destinations.size()>0) {
				// The destination is matched to a stored record, stamped with the current time and
				// written back, and the History backup is marked complete before its id is passed
				// on.
				PoiMarker poiMarker =
						itineraryManager.findOrCreateRecord(destinations.get(position - 2));
				poiMarker.setUpdatedAt(new Date());
				DatabaseManager.getInstance().getRecordDao().insertOrReplace(poiMarker);
				AwsBackupManager.getInstance().markBackupComplete("History");
				// Selected mode 4 is set before the caller acts on the returned 1.
				itineraryManager.setSelectedMode(4);
				arguments.putLong("primary_key", poiMarker.getId());
				String map_title = ResourceHelper.getInstance().getString(R.string.map_view_dest);
				arguments.putString("map_action_bar_title",map_title);

				return 1;
			}
		}
		return 0;
	}
	@Override
	public void setSearchEditText(WhereToGoCleanEditText searchEditText) {
	}
	/**
	 * Must precede refresh, because updateEditActionVisibility reads actionBar and editAction.
	 */
	@Override
	public void setActionBar(ActionBar actionBar) {
		this.actionBar = actionBar;
		this.editAction = new EditAction();
		actionBar.addAction(editAction);
		updateEditActionVisibility();
	}
	/**
	 * Opens the destination edit screen with the edit context name and the is_editing flag set.
	 */
	private class EditAction implements ActionBar.Action {
		@Override
		public void performAction(View view) {
			Bundle arguments = new Bundle();
			arguments.putInt("TopActionBarId", R.string.itinerary_edit);
			arguments.putString("list_item_adapter_context_name",
					ListItemAdapterContext.itineraryDestinationEditContextName);
			arguments.putBoolean("is_editing", true);
			ActivityLauncher.getInstance().startActivityForTask(activity, arguments,
					ActivityLauncher.ITINERARY_DESTINATION_EDIT_CLASS_NAME);
		}
		@Override
		public int getBackgroundResId() {
			return 0;
		}
		@Override
		public int getDrawable() {
			return R.drawable.edit_4;
		}
	}
	private class LoadAction extends ToolBarAction {
		@Override
		public String getText() {
			return activity.getResources().getString(R.string.itinerary_load);
		}
		@Override
		public int getBackgroundResId() {
			return 0;
		}
		@Override
		public int getDrawable() {
			return 0;
		}
		/**
		 * A modified route needs the user's confirmation before the load replaces it; otherwise
		 * the load runs at once.
		 */
		@Override
		public void performAction(View v) {
			if (itineraryManager.isRouteModified()) {
				showLoadConfirmation();
			} else {
				loadItinerary();
			}
		}
		/**
		 * Copies the listed destinations into the working itinerary, clears the itinerary flag,
		 * and feeds the working items to the route planner before the detail screen is shown.
		 */
		private void loadItinerary() {
			itineraryManager.replaceItineraryDestinations(destinations);
			itineraryManager.setItineraryFlag(false);
			itineraryManager.syncRoutePlanner(itineraryManager.getWorkingItinerary().getItems());
					Bundle arguments = new Bundle();
					arguments.putInt("TopActionBarId", R.string.itinerary_current);
					arguments.putString("list_item_adapter_context_name",
							ListItemAdapterContext.itineraryDestinationContextName);
					arguments.putBoolean("itinerary_from_load_page", true);
					// FLAG_ACTIVITY_CLEAR_TOP removes screens above an existing detail screen so
					// the loaded itinerary is shown on top.
					ActivityLauncher.getInstance().startActivityWithBundleAndFlags(activity, arguments,
							ActivityLauncher.ITINERARY_DETAIL_CLASS_NAME, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		private void showLoadConfirmation() {
			DialogHelper.showConfirmDialog(adapter.getActivity(), R.string.itinerary_load,
					R.string.itinerary_is_replace, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button loads; any other button leaves the
							// itinerary unchanged.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								loadItinerary();
							}
						}
					});
		}
	}
	/**
	 * Stores the button, wires its click to the destination search, and gives it its resting style
	 * at once.
	 */
	@Override
	public void setActionButton(Button sortButton) {
		Log.d(className, "setSortButton myitineraryDestlist" );
		this.sortButton = sortButton;
		this.sortButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(className, "setSortButton myitineraryDestlist click" );

				android.graphics.drawable.GradientDrawable shape =  new android.graphics.drawable.GradientDrawable();
				shape.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
				// The pressed background uses alpha 230, darker than the 192 set by
				// updateSortButton, and onActivityResult restores the lighter one.
				shape.setColor(Color.argb(230,26,62,144));
				// A radius of half the screen width is larger than the button's height, so the
				// ends are drawn fully rounded.
				shape.setCornerRadius(MyItineraryDestinationListItemAdapterContext.this.sortButton.getResources().getDisplayMetrics().widthPixels /2);
				MyItineraryDestinationListItemAdapterContext.this.sortButton.setBackground(shape);
				itineraryManager.setSelectedMode(2);

				Bundle arguments = new Bundle();
				arguments.putInt("TopActionBarId", R.string.home_where_you_go_n);
				arguments.putString("list_item_adapter_context_name", ListItemAdapterContext.whereToGoContextName);
				ActivityLauncher.getInstance().startActivityForTask(adapter.getActivity(),arguments,  ActivityLauncher.LIST_ITEM_CLASS_NAME);
			}
		});
		updateSortButton();
	}
	/**
	 * INVISIBLE rather than GONE keeps the action's space in the bar when the list is empty.
	 */
	private void updateEditActionVisibility() {
		if (this.destinations != null && this.destinations.size() > 0) {
			actionBar.setActionVisibility(editAction, View.VISIBLE);
		} else {
			actionBar.setActionVisibility(editAction, View.INVISIBLE);
		}
	}
	/**
	 * Resets the action button's text, colour and background whatever the request or result;
	 * setActionButton must already have stored the button.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		updateSortButton();
	}
	private void updateSortButton(){
		sortButton.setText(R.string.itinerary_add_destination_btn_simple);
		sortButton.setTextColor(Color.WHITE);
		android.graphics.drawable.GradientDrawable shape =  new android.graphics.drawable.GradientDrawable();
		shape.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
		shape.setColor(Color.argb(192,26,62,144));
		shape.setCornerRadius(sortButton.getResources().getDisplayMetrics().widthPixels /2);
		sortButton.setBackground(shape);
		sortButton.setVisibility(View.VISIBLE);
	}
	/**
	 * Draws the icon onto a new bitmap of its own intrinsic size and writes the number centred
	 * over it in bold black text.
	 */
	private Drawable createNumberedIcon(Drawable icon,String number) {
		int w = icon.getIntrinsicWidth(),h = icon.getIntrinsicHeight();
		// An icon that is not fully opaque gets an ARGB_8888 bitmap so its transparency survives;
		// an opaque one uses the smaller RGB_565.
		Bitmap canvasBitmap = Bitmap.createBitmap(w, h, icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		ShapeDrawable drawer = new ShapeDrawable();
		drawer.setShape(new RectShape());
		drawer.getPaint().setColor(Color.BLACK);
		drawer.getPaint().setFakeBoldText(true);
		// Integer division sets the text to a quarter of the icon height, so a 48-pixel icon gives
		// size 12.
		drawer.getPaint().setTextSize(h/4);
		drawer.getPaint().setTextAlign(Paint.Align.CENTER);
		Canvas ct = new Canvas(canvasBitmap);
		ct.drawColor(Color.TRANSPARENT);
		icon.setBounds(0, 0, w, h);
		icon.draw(ct);
		// Ascent is negative, so this sum is negative; with ascent -11 and descent 3 it is -8, and
		// a 48-pixel icon puts the baseline at 24 + 4 = 28, centring the glyphs vertically.
		float textHeight = drawer.getPaint().descent() + drawer.getPaint().ascent();
		ct.drawText(number, w/2, (h)/2-textHeight/2, drawer.getPaint());
		return new BitmapDrawable(this.adapter.getActivity().getResources(), canvasBitmap);
	}
	/**
	 * Starts as an empty list so counting works before onCreateView swaps in the manager's list.
	 */
	private List<RouteItem> destinations = new ArrayList<RouteItem>();
	private ItineraryManager itineraryManager = null;
	private EditAction editAction;
	private Activity activity;
	private ActionBar actionBar;
	private Button sortButton;
}
