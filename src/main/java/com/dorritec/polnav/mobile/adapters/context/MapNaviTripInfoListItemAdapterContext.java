/*
 * Lists the turns of the route planned by the navigation engine, one row per turn-info entry.
 * bindItemView asks the route planner for the turn at the row index and fills native buffers, held
 * as fields, with its name, detail, direction flag, type, distance and time, then builds the row
 * text from them. The buffers are overwritten for every row, so their values must be read before
 * the next bind. While Android Auto reports a connection, rows get a dark style with an inverted
 * icon and taps are ignored; otherwise a tap opens the map focused on that turn.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.javacpp.BoolPointer;
import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.AppConstants;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.util.DrawableUtils;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;


public class MapNaviTripInfoListItemAdapterContext extends
		BaseListItemAdapterContext {
	/**
	 * Fixed capacities of 24 or 128 wide characters, allocated once and reused by every row bind.
	 */
	private final WCharPointer turnDist = new WCharPointer(24);
	private final WCharPointer turnDistUnit = new WCharPointer(24);
	private final WCharPointer turnName = new WCharPointer(128);
	private final WCharPointer turnDetail = new WCharPointer(128);
	private final BoolPointer towards = new BoolPointer(1);
	private final IntPointer turnType = new IntPointer();
	private final WCharPointer turnEta = new WCharPointer(24);
	private final WCharPointer turnEtaUnit = new WCharPointer(24);

	@Override
	public void setActionButton(Button actionButton) {

	}

	@Override
	public void setSearchEditText(WhereToGoCleanEditText searchEditText) {

	}

	@Override
	public void setScrollView(HorizontalScrollView scrollView) {

	}

	@Override
	public void setImageView(ImageView imageView) {

	}

	@Override
	public int getCount2() {
		// Asked of the engine on each call, so the count follows the current route.
		return appContext.getNaviEngine().GetRoutePlanner().GetTurnInfoCount();
	}

	@Override
	public void setListLayout(LinearLayout listLayout) {

	}

	public String getResourceUri(int drawableId) {
		// Builds an android.resource URI from the package of R and the numeric drawable id.
		return Uri.parse(
				"android.resource://" + R.class.getPackage().getName() + "/" + drawableId)
				.toString();
	}

	@Override
	public void setTitleView(TextView textView) {

	}

	@Override
	public void setBottomBar(LinearLayout bottomBar) {

	}

	@Override
	public void selectItem(int position) {

	}

	@Override
	public int handleItemClick(View parent, View view, int position,
			Bundle menuItem) {
		if(AndroidAutoManager.getInstance().isConnected2()) return 0;
		// Guards against an index past the planner's current turn count; out-of-range taps do
		// nothing.
		if (position < appContext.getNaviEngine().GetRoutePlanner().GetTurnInfoCount()) {
			// The zoom scale is set before the map starts, and the map receives the turn index to
			// display.
			appContext.setZoomScale((float) 0.2);
			ActivityLauncher activityLauncher = ActivityLauncher.getInstance();
			Bundle extras = new Bundle();
			extras.putBoolean("map_turn_display", true);
			extras.putInt("map_turn_display_index", position);
			activityLauncher.startPolnavMapActivity(adapter.getActivity(), extras);
		}
		return 0;
	}

	@Override
	public void setFooter(LinearLayout footer) {

	}

	@Override
	public void bindItemView(View parent, int position) {
		ListItemView itemView = (ListItemView) parent;
		Polnav6.sdkTurnInfoId nextTurnId = appContext.getNaviEngine().GetRoutePlanner().GetNextTurn(position);
		WCharPointer turnIconFilename = appContext.getNaviEngine().GetRoutePlanner().GetTurnSymbolFilename(nextTurnId, true, false);
		// Reset before each call because the same buffer is shared across rows.
		towards.put(false);
		appContext.getNaviEngine().GetRoutePlanner().GetTurnName(nextTurnId, turnName, turnDetail, towards, turnType);
		appContext.getNaviEngine().GetRoutePlanner().GetDistToTurn(nextTurnId, turnDist, turnDistUnit);
		appContext.getNaviEngine().GetRoutePlanner().GetTimeToTurn(nextTurnId, turnEta, turnEtaUnit);
		itemView.setTextLogoImageName(ResourceHelper.getInstance().getTurnIconName(
				turnIconFilename.getString()));
		String adjustRoadName = appContext.adjustRoadName(turnName);
		if (towards.get()) {
			itemView.setTextLabelString(ResourceHelper.getInstance().getString(R.string.towards) + " "
					+ adjustRoadName);
		} else {
			itemView.setTextLabelString(adjustRoadName);
		}
		// Types outside 1–5, including 0 or negative values, fall to the last branch and show the
		// localized detail alone. Types index signRouteResourceIds directly, so that array needs
		// at least six entries.
		if (turnType.get() == 5) {
			// type 5: sign text before the detail
			itemView.setDetailTextLabelString(
					ResourceHelper.getInstance().getString(AppConstants.signRouteResourceIds[5])
					+ " " + ResourceHelper.getInstance().getLocalizedString(turnDetail.getString()));
		} else if (turnType.get() > 0 && turnType.get() < 5) {
			// types 1-4: sign text after the detail
			itemView.setDetailTextLabelString(
					ResourceHelper.getInstance().getLocalizedString(turnDetail.getString()) + " "
					+ ResourceHelper.getInstance().getString(AppConstants.signRouteResourceIds[turnType.get()]));
		} else {
			itemView.setDetailTextLabelString(ResourceHelper.getInstance().getLocalizedString(turnDetail.getString()));
		}
		// Value and localized unit are joined with no space; the same applies to the time label
		// below.
		itemView.setAccessoryDetailTextLabel_1String(turnDist.getString() + ResourceHelper.getInstance().getLocalizedString(turnDistUnit.getString()));
		itemView.setAccessoryDetailTextLabelString(turnEta.getString() + ResourceHelper.getInstance().getLocalizedString(turnEtaUnit.getString()));

		if (AndroidAutoManager.getInstance().isConnected2()) {
			itemView.setBackgroundColor(Color.parseColor("#323232"));
	        itemView.setAccessoryDetailTextLabel_0Color(Color.parseColor("#ffffff"));
	        itemView.setDetailTextLabelColor(Color.parseColor("#ffffff"));
	        itemView.setTextLabelColor(Color.parseColor("#ffffff"));
	        itemView.setAccessoryDetailTextLabelColor(Color.parseColor("#ffffff"));
	        itemView.setAccessoryDetailTextLabel_1Color(Color.parseColor("#ffffff"));
	        
	        String filename = ResourceHelper.getInstance().getTurnIconName(turnIconFilename.getString());
	        // The cast requires a bitmap-backed drawable, or a ClassCastException is thrown. The
	        // icon's colours are inverted to suit the dark row background.
	        Drawable drawable = (Drawable)ResourceHelper.getInstance().getDrawableByName(filename);

	        Bitmap iconBitmap = ((BitmapDrawable) drawable).getBitmap();
	        iconBitmap = DrawableUtils.invertColors(iconBitmap);
	        itemView.setTextLogoImage(new BitmapDrawable(adapter.getActivity().getResources(), iconBitmap));
		}
	}

}
