/*
 * Shows nearby parking lots as clickable icons over the map, below an action bar, with a popup for
 * one lot's details. updatePoiList drives it: loadPois builds the lot list from
 * ParkingLotManager's search results and the map controller, addPoiViews inflates one icon per lot
 * in the same order, and fitMapToPois zooms the map to the lots, the car and the query point. Each
 * dispatchDraw then moves the icons to the lots' current screen positions, and availability
 * updates from ParkingLotManager change the icons and refresh the popup. clearPoiState runs on
 * both activate and deactivate: it drops both lists, stops the update listener and applies the
 * saved POI display config again, so the next updatePoiList starts fresh.
 */
package com.dorritec.polnav.mobile.map.layer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.javacpp.DoublePointer;
import com.googlecode.javacpp.IntPointer;
import com.markupartist.android.widget.ActionBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.ParkingLotManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.views.NearbyParkingPoiView;

import app.parking.ParkingPoiInfo;

import java.util.ArrayList;

import listeners.LayerListener;

/**
 * 周边停车场地图图层. 
 *
 */
public class NearbyParkingViewLayer extends BasicLayer implements LayerListener {
	/** 动作条高度 */
	protected int actionbarHeight = 0;
	
	/** 附近停车场信息 */
	ArrayList<ParkingPoiInfo> parkingPois = null; 
	
	/** 标注View */
	protected ArrayList<View> poiViews = null;
	
	/** 汽车图标 */
	private final ImageView carImageView = (ImageView)this.findViewById(R.id.map_view_car_image_view);
	/** 动作条 */
	private final ActionBar actionBar = (ActionBar)this.findViewById(R.id.map_view_actionbar);
	/** 动作条布局 */
	private final View actionBarLayout = this.findViewById(R.id.map_view_actionbar_layout);
	/** 停车场图标容器 */
	private final RelativeLayout parkingIconLayout = (RelativeLayout)this.findViewById(R.id.map_view_parking_icon_layout);

	/**
	 * Config looked up under "display_all_poi" before a cloud search hides map POIs; clearPoiState
	 * applies it again when it is non-null.
	 */
	private Config quickConfig = null;
	
	/**
	 * Callbacks for the popup's three buttons; PoiPopupActions implements them for the lot last
	 * clicked.
	 */
	interface PopupListener {
		/** 导航动作 */
		void onNavigate();
		
		/** 关闭按钮 */
		void onDismiss();
		
		/** 收藏按钮 */
		void onFavorite();
	}
	
	/**
	 * Full-screen popup showing one ParkingPoiInfo; its button handlers stay fixed and forward
	 * each click to whatever PopupListener is set at click time, so swapping the listener needs no
	 * rewiring of the view.
	 */
	public static class ParkingPopup extends PopupWindow {
		private PopupListener listener = null;
		private NearbyParkingPoiView contentView = null;
		private ParkingPoiInfo poi = null;
		private Context context = null;
		/**
		 * Each of the three button handlers does nothing while no PopupListener is set.
		 */
		private final OnClickListener favoriteClickListener = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if( listener != null) {
					listener.onFavorite();
				}
			}
		};
		
		private final OnClickListener navigateClickListener = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if( listener != null) {
					listener.onNavigate();
				}
			}
		};
		
		private final OnClickListener dismissClickListener = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if( listener != null ) {
					listener.onDismiss();
				}
			}
		};
		
		/**
		 * Sizes the window to match its parent, makes it focusable and drops the background; the
		 * content view gets the three forwarding handlers.
		 */
		@SuppressWarnings("deprecation")
		public ParkingPopup(Context context) {
			super(context);
			this.context = context;
			this.setBackgroundDrawable(null);
			this.setFocusable(true);
			this.setClippingEnabled(false);
			this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

			contentView = new NearbyParkingPoiView(context);
			contentView.setClickListeners(favoriteClickListener, navigateClickListener, dismissClickListener);
			this.setContentView(contentView);
		}

		/**
		 * setPoi must have run first, since a null poi fails on the first line; the navigate
		 * button is enabled only when the lot has a display position.
		 */
		public void refreshContent() {
			contentView.setTitle(this.poi.getDisplayName());
			contentView.setFavoriteSelected(this.poi.isFavorite());
			contentView.setNaviButtonEnabled(this.poi.hasDisplayPosition());
			contentView.setDescription(this.poi.getInfoText());
		}

		/**
		 * 重新创建内容视图.
		 */
		@SuppressWarnings("deprecation")
		public void rebuild() {
			this.setFocusable(true);
			this.setBackgroundDrawable(null);
			this.setClippingEnabled(false);
			this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

			// A fresh NearbyParkingPoiView starts without handlers or data, so it has to be wired
			// and filled again from the same poi.
			contentView = new NearbyParkingPoiView(context);
			contentView.setClickListeners(favoriteClickListener, navigateClickListener, dismissClickListener);
			this.setContentView(contentView);

			refreshContent();
		}
		
		/**
		 * PoiClickListener sets a new listener on each icon click.
		 */
		public void setListener(PopupListener listener) {
			this.listener = listener;
		}
		
		/**
		 * Stores the lot and refreshes the view at once.
		 */
		public void setPoi(ParkingPoiInfo poi) {
			this.poi = poi;
			refreshContent();
		}
	}
	
	/**
	 * Created by PoiClickListener on the first icon click and reused afterwards; null until then.
	 */
	ParkingPopup parkingPopup = null;
	
	/**
	 * Read by PoiPopupActions.onFavorite: true makes it ask for a name in a dialog, false saves
	 * under the marker's current address.
	 */
	protected boolean shouldAskFavoriteName() {
		return true;
	}
	
	/**
	 * Home and back actions both forward to onBackPressed and differ only in their drawable.
	 */
	protected ActionBar.Action homeAction = new ActionBar.Action() {
		
		@Override
		public void performAction(View view) {
			activity.onBackPressed();
		}
		
		@Override
		public int getDrawable() {
			return R.drawable.actionbar_home_selector;
		}
		
		@Override
		public int getBackgroundResId() {
			return 0;
		}
	};
	
	protected ActionBar.Action backAction = new ActionBar.Action() {
		
		@Override
		public void performAction(View view) {
			activity.onBackPressed();
		}
		
		@Override
		public int getDrawable() {
			return R.drawable.actionbar_back_selector;
		}
		
		@Override
		public int getBackgroundResId() {
			return 0;
		}
	};
	
	/**
	 * Called only from the Activity constructor; layers built through the View constructors leave
	 * the action bar unset.
	 */
	protected void initActionBar() {
		actionBar.setBackAction(backAction);
		actionBar.setHomeAction(homeAction);
		actionBar.setGoHomeAction(activity);
		actionBar.setTitle(R.string.nearby_parking_title);
	}
	
	@SuppressWarnings("deprecation")
	private void initCompassView() {
		compassView = (ImageView)this.findViewById(R.id.map_view_compass_image);
	}
	
	/**
	 * One listener serves every icon; it finds the lot through the list position stored as each
	 * view's tag.
	 */
	private final OnClickListener poiClickListener = new PoiClickListener(this);

	/** 查询点的坐标参数 */
	private Bundle pointExtras = new Bundle();
	
	/**
	 * 填充POI店信息.
 	 */
	private void loadPois() {
		// Builds the list only once; later calls keep it until clearPoiState sets it back to null.
		if( null == parkingPois ) {
			parkingPois = new ArrayList<ParkingPoiInfo>();
			
			// Bundle.getInt returns 0 for a missing key, so without extras from a cloud search the
			// query point is (0, 0).
			int x = pointExtras.getInt("point_longtitude");  
			int y = pointExtras.getInt("point_latitude");
			
			// The list follows the SparseArray's ascending key order and each key goes into the
			// ParkingPoiInfo as its index, while the icon views later use the list position
			// instead.
			SparseArray<Polnav6.sdkPOIId> result = ParkingLotManager.getInstance().getSearchResults();
			final int size = result.size();  
			for( int i = 0; i < size; i++ ) {
				int index = result.keyAt(i);
				Polnav6.sdkPOIId poiId = result.valueAt(i);
				IntPointer px = new IntPointer();
				IntPointer py = new IntPointer();
				// GetPoiPt writes the lot's display coordinates into the two pointers read right
				// after.
				mainController.getDbFinder().GetPoiPt(poiId, px, py);
				
				int displayX = px.get();
				int displayY = py.get();
				String name = mainController.getPoiDisplayName(poiId);
				String phone = mainController.getPoiPhoneNumber(poiId);
				
				int tel0 = 0;
				int tel1 = 0;
				// The phone string must hold at least three parts split on '&', with integers in
				// the first two and the number in the third; for example "1&0&123" gives tel0 1,
				// tel1 0 and phone "123".
				if( phone != null ) {
					String[] parts = phone.split("&");
					phone = parts[2];
					tel0 = Integer.valueOf(parts[0]);
					tel1 = Integer.valueOf(parts[1]);
				}
				
				String note = mainController.getParkingLotName(poiId);
				
				String address = mainController.getFullAddress(poiId);
				// Distance is measured from the query point, not from the car.
				String distance = mainController.getDistanceText(x, y, displayX, displayY);

				boolean isFavorite = mainController.isFavorite(poiId);
				
				ParkingPoiInfo poi = new ParkingPoiInfo(activity, index, poiId, phone, name, displayX, displayY, tel0, tel1, note, address, distance, isFavorite);
				
				parkingPois.add(poi);
			}
			
			// Applies availability already known to the manager, so icons show counts before the
			// next onParkingLotDetailsUpdated.
			ParkingLotManager.ParkingLotMap lots = ParkingLotManager.getInstance().getLots();
			if( lots != null && lots.size() != 0 ) {
				for( ParkingPoiInfo poi : parkingPois ) {
					ParkingPoiInfo found = lots.findLot(poi.getPoiId());
					if( null == found ) {
						continue;
					}
					
					poi.updateParkingInfo(found.getParkingInfo());
				}
			}
			
		}
	}
	
	/**
	 * 更新POI标注的图标.
	 * @param poiView 标注的View
	 * @param avail 停车场可停车数，如果是负数，代表没有查询到信息
	 */
	private void updatePoiIcon(View poiView, int avail) {
		ImageView iconImage = (ImageView)poiView.findViewById(R.id.nearby_parking_poi_icon_image);
		TextView textView = (TextView)poiView.findViewById(R.id.nearby_parking_poi_icon_avail);
		// A negative count only swaps the background and leaves the text as it was; zero and
		// positive counts each get their own background and show the count, so 5 becomes "(5)".
		if( avail < 0 ) {
			iconImage.setBackgroundResource(2131231653);
		} else {
			if( avail == 0 ) {
				iconImage.setBackgroundResource(2131231654);
			} else {
				iconImage.setBackgroundResource(2131231652);
			}
			
			textView.setText(String.format("(%d)", avail));
		}
	}
	
	/**
	 * Read from resources once; fitMapToPois and updatePoiPositions subtract it from screenHeight.
	 */
	protected void initActionbarHeight() {
		actionbarHeight = this.getResources().getDimensionPixelSize(R.dimen.actionbar_height);
	}
	
	/**
	 * 构造函数.
	 * @param context 应用程序环境变量
	 */
	public NearbyParkingViewLayer(Context context) {
		this(context, null);
	}
	
	public NearbyParkingViewLayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * The View-style constructors skip the three init calls, so actionbarHeight stays 0 for layers
	 * made this way.
	 */
	public NearbyParkingViewLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Field initializers such as the findViewById lookups run after super returns, so the init
	 * calls below see them set.
	 */
	public NearbyParkingViewLayer(Activity activity, int paddingBottom, boolean cacheBoxView) {
		super(activity, paddingBottom);
		
		initActionBar();
		initCompassView();
		initActionbarHeight();
	}
	
	/**
	 * 初始化界面.
	 */
	@SuppressWarnings("deprecation")
	protected void addPoiViews() {
		// Runs only while poiViews is null and needs parkingPois loaded; the tag i on each view is
		// its position in parkingPois, which PoiClickListener and updatePoiPositions rely on.
		if( null == poiViews ) {
			poiViews = new ArrayList<View>();

			LayoutInflater inflater = LayoutInflater.from(activity);
			final int size = parkingPois.size();
			for( int i = 0; i < size; i++ ) {
				View view = inflater.inflate(R.layout.nearby_parking_poi_icon, null, false);
				view.setTag(i);
				view.setOnClickListener(poiClickListener);
				parkingIconLayout.addView(view);
				// Icons start with any availability loadPois already copied in from the manager.
				updatePoiIcon(view, parkingPois.get(i).getAvailable());
				poiViews.add(view);
			}
		}
	}
	
	/**
	 * 调整地图视野以适应所显示的停车场.
	 */
	public void fitMapToPois() {
		// Without a loaded list the map is left as it is.
		if( parkingPois == null ) {
			return;
		}
		
		final int sx = 0;
		final int sy = 0;
		final int width = screenWidth;
		final int height = screenHeight - actionbarHeight;
		
		// The map area is the full width and the screen height minus the action bar, e.g. 1920 -
		// 96 = 1824 pixels.
		mainController.setMapPosition(sx, sy, width, height);
		
		final int poiSize = parkingPois.size();
		// Two extra slots follow the lots: index poiSize holds the car and poiSize + 1 the query
		// point, so 3 lots give arrays of 5 with the car at 3 and the query point at 4.
		final int size = poiSize + 2;
		IntPointer xList = new IntPointer(size);
		IntPointer yList = new IntPointer(size);
		for( int i = 0; i < poiSize; i++ ) {
			ParkingPoiInfo poi = parkingPois.get(i);
			int x = poi.getDisplayLongitude();
			int y = poi.getDisplayLatitude();
			xList.put(i, x);
			yList.put(i, y);
		}
		
		// 将起始点的坐标插入
		int x = pointExtras.getInt("point_longtitude");
		int y = pointExtras.getInt("point_latitude");
		xList.put(poiSize + 1, x);
		yList.put(poiSize + 1, y);
		
		// 将车位置插入
		IntPointer xPos = new IntPointer();
		IntPointer yPos = new IntPointer();
		mainController.getNaviEngine().GetCurrentCarPos(xPos, yPos);
		xList.put(poiSize, xPos.get());
		yList.put(poiSize, yPos.get());
		
		DoublePointer scale = new DoublePointer();
		IntPointer centerX = new IntPointer();
		IntPointer centerY = new IntPointer();
		// All size points are passed, so the fit covers every lot plus the car and the query
		// point.
		mainController.getRoutePlanner().GetBestFitMap(xList, yList, size, centerX, centerY, scale, true);
		
		mainController.redraw();
	}
	
	@Override
	public void onParkingLotsUpdated() {
		
	}
	
	/**
	 * 更新停车场列表.
	 * @param extras 查询点的坐标参数
	 * @param cloudSearch 为true时注册监听器并隐藏POI图标
	 */
	public void updatePoiList(final Bundle extras, boolean cloudSearch) {
		// Only a cloud search registers for lot updates, hides map POIs and takes new extras;
		// otherwise the earlier query point and state are reused.
		if( cloudSearch ) {
			// 启用停车场监听器
			ParkingLotManager.getInstance().addListener(this);
			// 隐藏POI图标
			quickConfig = mainController.findConfig("display_all_poi");
			mainController.getConfigManager().SetPOIShowOnMap(false);
			
			if( extras != null ) {
				this.pointExtras = extras;
			}
		}

		// Order matters: addPoiViews reads parkingPois by position, so the list must exist before
		// the icons are built.
		loadPois();
		addPoiViews();
		fitMapToPois();
	}
	
	public void refreshCarIcon() {
		refreshCarImage(carImageView);
	}
	
	/**
	 * 更新所有POI位置的屏幕坐标.
	 */
	public void updatePoiPositions() {
		// Expects poiViews to hold one view per lot in the same order, as addPoiViews builds it.
		if( this.parkingPois != null ) {
			final int size = parkingPois.size();
			for( int i = 0; i < size; i++ ) {
				ParkingPoiInfo poi = parkingPois.get(i);
				int x = poi.getDisplayLongitude();
				int y = poi.getDisplayLatitude();
				
				// World2Dev writes the lot's screen position into carX and carY, which serve here
				// as output pointers.
				mainController.getMapViewPanel().World2Dev(x, y, this.carX, this.carY);

				View view = poiViews.get(i);

				Display display = activity.getWindowManager().getDefaultDisplay();
				Point point = new Point();
				display.getSize(point);
				// Measuring against the display size gives the width and height needed to place
				// the icon.
				view.measure(point.x, point.y);

				int wid = view.getMeasuredWidth();
				int hei = view.getMeasuredHeight();

				// Centers the icon horizontally on the point.
				x = carX.get() - wid / 2;

				// Puts the icon's bottom edge at screenHeight - carY - actionbarHeight; with 1000,
				// 300, 50 and 80 the top is 1000 - 350 - 80 = 570 and the bottom 620.
				y = screenHeight - (carY.get() + hei) - this.actionbarHeight;
				view.setVisibility(VISIBLE);
				view.setX(x);
				view.setY(y);
			}
		}
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		// While the map is locked, car, icons and compass keep their last positions and only the
		// children are drawn.
		if( mainController.getCommonConfigures().isMapLocked() ) {
			super.dispatchDraw(canvas);
			return;
		}
		
		// Otherwise each frame moves car, icons and compass to match the current map before
		// drawing.
		refreshCarIcon();
		
		updatePoiPositions();
		updateCompass();
		
		super.dispatchDraw(canvas);
	}
	
	@Override
	public void onActivate() {
		// Both activating and deactivating reset the layer, so it shows no lots until
		// updatePoiList runs again.
		clearPoiState();
	}
	
	@Override
	public void onDeactivate() {
		clearPoiState();
	}
	
	private void clearPoiState() {
		mainController.restoreMapCenter();
		
		if( poiViews != null ) {
			for( View view : poiViews ) {
				view.setVisibility(GONE);
				if( parkingIconLayout != null ) {
					parkingIconLayout.removeView(view);
				}
			}

			poiViews.clear();
			// Nulling rather than only clearing lets addPoiViews build the icons again on the next
			// updatePoiList.
			poiViews = null;
		}
		
		if( parkingPois != null ) {
			parkingPois.clear();
			parkingPois = null;
		}
		
		// 停用停车场监听器
		ParkingLotManager.getInstance().removeListener(this);
		if( this.quickConfig != null ) {
			mainController.applyConfig(quickConfig);
		}
	}

	public int getActionbarHeight() {
		return actionbarHeight;
	}
	
	/**
	 * It is reached only from popup actions, which exist only after an icon click created
	 * parkingPopup; the chosen text becomes the marker's address before the favorite is stored.
	 */
	void saveFavorite(PoiMarker marker,	ParkingPoiInfo poi, String name) {
		marker.setAddress(name);
		mainController.findOrCreateFavorite(marker);
		poi.setFavorite(true);
		parkingPopup.refreshContent();
		ToastManager.getInstance().showResToastWithDuration(activity, R.string.had_add_to_favorite, Toast.LENGTH_SHORT);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.parkingPopup != null) {
			// A showing popup ignores a new content view, so it is closed for the rebuild and shown
			// again.
			boolean showing = this.parkingPopup.isShowing();
			this.parkingPopup.dismiss();
			this.parkingPopup.rebuild();
			if (showing)
				this.parkingPopup.showAtLocation(this, Gravity.CENTER, 0, 0);
		}
	}

	@Override
	public void onParkingLotDetailsUpdated() {
		// Lot updates may arrive off the UI thread, so icons and popup are changed only on it.
		// Lots with no match keep their current state; a layer cleared since the post has none.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ParkingLotManager.ParkingLotMap lots = ParkingLotManager.getInstance().getLots();
				if( null == lots || lots.size() == 0 || null == parkingPois ) {
					// 没有停车场信息
					return;
				}
				
				final int size = parkingPois.size();
				for( int i = 0; i < size; i++ ) {
					ParkingPoiInfo poi = parkingPois.get(i);
					ParkingPoiInfo found = lots.findLot(poi.getPoiId());
					if( null == found ) {
						continue;
					}
					
					poi.updateParkingInfo(found.getParkingInfo());
					
					// poiViews shares parkingPois's order, so position i picks this lot's icon.
					View view = poiViews.get(i);
					int avail = poi.getAvailable();
					updatePoiIcon(view, avail);
				}

				// The popup may show one of the lots just updated, so it is refilled.
				if (parkingPopup != null) {
					parkingPopup.refreshContent();
				}
			}
		});
	}
}
