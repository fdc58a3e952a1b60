/*
 * Adapts a ListItemAdapterContext to Android's BaseAdapter: the row count, view types and item
 * binding are delegated to the context, and items and ids are just their positions. The
 * constructor registers the adapter with the context. Clicks go through dispatchItemAction, where
 * the context's return code decides whether to launch an activity, finish the host activity or
 * refresh the list.
 */
package com.dorritec.polnav.mobile.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.markupartist.android.widget.ActionBar;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.views.BaseItemView;

public class ContextListAdapter extends BaseAdapter {

	protected final Context context;
	protected final Activity activity;
	protected final ListItemAdapterContext adapterContext;
	protected final Bundle arguments;

	/**
	 * Fields are set before setListAdapter(this), so the context can call the getters during
	 * registration. The arguments Bundle is read only once, here.
	 */
	public ContextListAdapter(Context context, Activity activity, ListItemAdapterContext adapterContext) {
		this.context = context;
		this.activity = activity;
		this.adapterContext = adapterContext;
		this.arguments = adapterContext.getArguments();
		adapterContext.setListAdapter(this);
	}

	public ListItemAdapterContext getAdapterContext() {
		return adapterContext;
	}

	public Context getContext() {
		return context;
	}

	public Activity getActivity() {
		return activity;
	}

	@Override
	public Integer getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return (long) position;
	}

	public void onItemRangeChanged(int startPosition, int count) {
		adapterContext.onItemRangeChanged(startPosition, count);
	}

	public void onItemRemoved(int position) {
		adapterContext.onItemRemoved(position);
	}

	public void onItemClick(View view, int position) {
		dispatchItemAction(null, view, null, position, new Bundle());
	}

	public void onItemClickWithBar(ActionBar actionBar, View view, int position) {
		dispatchItemAction(actionBar, view, null, position, new Bundle());
	}

	@Override
	public int getCount() {
		return adapterContext.getCount2();
	}

	@Override
	public int getItemViewType(int position) {
		return adapterContext.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views must be BaseItemView instances; a new one is created from the view type
		// at this position. Adapter and position are set on every call because a recycled view may
		// have shown another row.
		BaseItemView itemView = (BaseItemView) convertView;
		if (itemView == null) {
			itemView = BaseItemView.createItemView(adapterContext.getItemViewType(position), context);
		}
		itemView.setListItemAdapter(this);
		itemView.setPosition(position);
		adapterContext.bindItemView(itemView, position);
		return itemView;
	}

	@Override
	public int getViewTypeCount() {
		return adapterContext.getViewTypeCount();
	}

	/**
	 * clickedView must be non-null, and a disabled one is ignored. The context fills the bundle,
	 * which is handed to ActivityLauncher for code 1. Code 2 finishes the host, code 3 redraws the
	 * list, and any other value does nothing.
	 */
	public void dispatchItemAction(ActionBar actionBar, View clickedView, View secondView, int position, Bundle bundle) {
		if (!clickedView.isEnabled()) {
			return;
		}
		int result = adapterContext.handleItemClick(clickedView, secondView, position, bundle);
		if (result == 1) {
			if (actionBar != null) {
				actionBar.setProgressBarVisibility(0);
			}
			ActivityLauncher.getInstance().startActivityForTask(activity, bundle, adapterContext.getRecordType());
		} else if (result == 2) {
			if (activity != null) {
				activity.finish();
			}
		} else if (result == 3) {
			notifyDataSetChanged();
		}
	}
}
