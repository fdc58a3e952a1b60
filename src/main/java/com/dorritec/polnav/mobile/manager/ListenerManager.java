/*
 * Keeps five registries of listener objects and passes each event to every listener in the
 * matching list. Audio start and end call acquire and release, top-layer redraw calls onRefresh,
 * guidable calls onFinished2, the freeway-route result calls onResult, calculation finish calls
 * isCancelled and reaching the destination calls onProgress with the id. Registering a listener
 * already in its list does nothing, and so does removing one that is absent.
 */
package com.dorritec.polnav.mobile.manager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerManager {
	private final static String TAG = ListenerManager.class.getSimpleName();

	private static ListenerManager uniqueInstance = null;
	/**
	 * Copy-on-write lists let a listener add or remove itself from inside a callback; each loop
	 * walks a snapshot, so such a change takes effect at the next notification.
	 */
	private final List<FinishListener> guidableListenerLists = new CopyOnWriteArrayList<FinishListener>();
	private final List<DownloadCallback> routeListenerLists = new CopyOnWriteArrayList<DownloadCallback>();
	private final List<ManagerCallback> audioPlayListenerLists = new CopyOnWriteArrayList<ManagerCallback>();
	private final List<BooleanListener> hasRouteOnFreewayListenerLists = new CopyOnWriteArrayList<BooleanListener>();
	private final List<RefreshListener> uiTopLayerUpdateListener = new CopyOnWriteArrayList<RefreshListener>();

	private ListenerManager() {
		super();
	}

	public static ListenerManager getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new ListenerManager();
		}
		return uniqueInstance;
	}

	public void notifyAudioPlayEnd() {
		for (ManagerCallback listener : audioPlayListenerLists) {
			listener.release();
		}
	}

	public void notifyAudioPlayStart() {
		for (ManagerCallback listener : audioPlayListenerLists) {
			listener.acquire();
		}
	}

	public void notifyDrawTopLayer() {
		// With no listeners registered there is nothing to refresh.
		if (uiTopLayerUpdateListener.size() < 1) {
			return;
		}

		for (RefreshListener listener : uiTopLayerUpdateListener) {
			listener.onRefresh();
		}
	}

	public void notifyGuidable() {
		for (FinishListener listener : guidableListenerLists) {
			listener.onFinished2();
		}
	}

	public void notifyHasRouteOnFreeway(boolean hasRoute) {
		for (BooleanListener listener : hasRouteOnFreewayListenerLists) {
			listener.onResult(hasRoute);
		}
	}

	public void notifyOnCalculateFinish() {
		for (DownloadCallback listener : routeListenerLists) {
			// The value returned by isCancelled is not used.
			listener.isCancelled();
		}
	}

	public void notifyOnReachDestination(int id) {
		for (DownloadCallback listener : routeListenerLists) {
			listener.onProgress(id);
		}
	}


	public void putAudioPlayListener(ManagerCallback listener) {
		// contains compares with equals, so a listener equal to one already registered is also
		// skipped.
		if (!audioPlayListenerLists.contains(listener)) {
			audioPlayListenerLists.add(listener);
		}
	}

	public void putGuidaleListener(FinishListener guidableListener) {
		if (!guidableListenerLists.contains(guidableListener)) {
			guidableListenerLists.add(guidableListener);
		}
	}

	public void putHasRouteOnFreewayListener(BooleanListener listener) {
		if (!hasRouteOnFreewayListenerLists.contains(listener)) {
			hasRouteOnFreewayListenerLists.add(listener);
		}
	}

	public void putRouteListener(DownloadCallback routeListener) {
		if (!routeListenerLists.contains(routeListener)) {
			routeListenerLists.add(routeListener);
		}
	}


	public void putUiTopLayerUpdateListener(RefreshListener listener) {
		if (!uiTopLayerUpdateListener.contains(listener)) {
			uiTopLayerUpdateListener.add(listener);
		}
	}

	public void removeAudioPlayListener(ManagerCallback listener) {
		audioPlayListenerLists.remove(listener);
	}

	public void removeGuidaleListener(FinishListener guidableListener) {
		guidableListenerLists.remove(guidableListener);
	}

	public void removeHasRouteOnFreewayListener(BooleanListener listener) {
		hasRouteOnFreewayListenerLists.remove(listener);
	}

	public void removeRouteListener(DownloadCallback routeListener) {
		routeListenerLists.remove(routeListener);
	}

	public void removeUiTopLayerUpdateListener(RefreshListener listener) {
		uiTopLayerUpdateListener.remove(listener);
	}

}
