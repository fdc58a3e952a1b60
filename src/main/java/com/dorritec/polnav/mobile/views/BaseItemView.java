/*
 * Provides the shared base for list row views. Each subclass inflates its own layout in
 * initLayout, and this class then looks up the common root layout and applies indentation,
 * enabling and click dispatch to it. createItemView maps a VIEW_TYPE constant to a concrete
 * subclass, so callers build rows by type number. An adapter gives each row its position and
 * itself through setPosition and setListItemAdapter, and clicks are forwarded to that adapter with
 * the stored position. reset returns a recycled row to unindented and enabled before it is filled
 * again.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.app.MobileApplication;

/**
 * 
 * 基本的列表项视图
 * 
 */
public abstract class BaseItemView extends LinearLayout implements View.OnClickListener {

    /**
     * ListItemView
     */
    public final static int VIEW_TYPE_0 = 0;

    /**
     * SwitchItemView
     */
    public final static int VIEW_TYPE_1 = 1;

    /**
     * TextTextItemView
     */
    public final static int VIEW_TYPE_2 = 2;

    /**
     * SeekBarItemView
     */
    public final static int VIEW_TYPE_3 = 3;

    /**
     * TextItemView
     */
    public final static int VIEW_TYPE_4 = 4;

    /**
     * ImageTextItemView
     */
    public final static int VIEW_TYPE_5 = 5;

    /**
     * ImageImageTextItemView
     */
    public final static int VIEW_TYPE_6 = 6;

    /**
     * ProgressListItemView
     */
    public final static int VIEW_TYPE_7 = 7;

    /**
     * TextMultiItemView
     */
    public final static int VIEW_TYPE_8 = 8;

    /**
     * InstalledItemView
     */
    public final static int VIEW_TYPE_9 = 9;

    /**
     * MapInfoDetailView
     */
    public final static int VIEW_TYPE_10 = 10;

    /**
     * PurchaseItemView
     */
    public final static int VIEW_TYPE_11 = 11;

    /**
     * 
     * CheckBoxTextItemView
     */
    public final static int VIEW_TYPE_12 = 12;

    /**
     * 
     * EventListItemView 事件项
     */
    public final static int VIEW_TYPE_13 = 13;

    /**
     * 
     * RadioListItemView
     */
    public final static int VIEW_TYPE_14 = 14;

    /**
     * 
     * HighwayEventItemView
     */
    public final static int VIEW_TYPE_15 = 15;

    /**
     * 
     * DirectionItemView
     */
    public final static int VIEW_TYPE_16 = 16;

    /**
     * 
     * HighwayItemView
     */
    public final static int VIEW_TYPE_17 = 17;

    public final static int VIEW_TYPE_18 = 18;

    /**
     * Root of the row's content. It stays null when the inflated layout has no
     * item_view_root_layout; setIndented then does nothing, and setEnableItemView only enables
     * this view.
     */
    protected LinearLayout rootLayout = null;

    /**
     * Row index sent with every dispatched action; it is whatever setPosition last stored, and 0
     * until then.
     */
    protected int position;

    /**
     * Receiver of click actions; while it is null, onClick does nothing.
     */
    protected ContextListAdapter listItemAdapter = null;

    /**
     * Left padding in pixels for indented rows, taken from R.dimen.indent_size and rounded to
     * whole pixels.
     */
    private final int indentSize;

    public BaseItemView(Context context) {
        super(context);

        // initLayout runs inside this constructor, before any subclass field initializers, so a
        // field a subclass assigns there must have no initializer of its own, or that initializer
        // would overwrite it once this constructor returns.
        initLayout(context);

        // Looked up only after initLayout has inflated the subclass layout, and this replaces any
        // root a subclass assigned there.
        rootLayout = (LinearLayout) findViewById(R.id.item_view_root_layout);

        if (rootLayout != null) {
            MobileApplication.getInstance().initItemLayout(rootLayout);
        }

        indentSize = getResources().getDimensionPixelSize(R.dimen.indent_size);
    }

    /**
     * A factory method for creating list item views
     */
    public static BaseItemView createItemView(int type, Context context) {
        // A new view is returned for every value, never null.
        BaseItemView itemView = null;

        switch (type) {
            case VIEW_TYPE_0:
                itemView = new ListItemView(context);
                break;
            case VIEW_TYPE_1:
                itemView = new SwitchItemView(context);
                break;
            case VIEW_TYPE_2:
                itemView = new TextTextItemView(context);
                break;
            case VIEW_TYPE_3:
                itemView = new SeekBarItemView(context);
                break;
            case VIEW_TYPE_4:
                itemView = new TextItemView(context);
                break;
            case VIEW_TYPE_5:
                itemView = new ImageTextItemView(context);
                break;
            case VIEW_TYPE_6:
                itemView = new ImageImageTextItemView(context);
                break;
            case VIEW_TYPE_7:
                itemView = new ProgressListItemView(context);
                break;
            case VIEW_TYPE_8:
                itemView = new TextMultiItemView(context);
                break;
            case VIEW_TYPE_9:
                itemView = new InstalledItemView(context);
                break;
            case VIEW_TYPE_10:
                itemView = new MapInfoDetailView(context);
                break;
            case VIEW_TYPE_11:
                itemView = new PurchaseItemView(context);
                break;
            case VIEW_TYPE_12:
                itemView = new CheckBoxTextItemView(context);
                break;
            case VIEW_TYPE_13:
                itemView = new EventListItemView(context);
                break;
            case VIEW_TYPE_14:
                itemView = new RadioListItemView(context);
                break;
            case VIEW_TYPE_15:
                itemView = new HighwayEventItemView(context);
                break;
            case VIEW_TYPE_16:
                itemView = new DirectionItemView(context);
                break;
            case VIEW_TYPE_17:
                itemView = new HighwayItemView(context);
                break;
            // Any other value, VIEW_TYPE_18 and negative numbers included, falls back to a plain
            // row; for example, createItemView(18, ctx) gives a ListItemView.
            default:
                itemView = new ListItemView(context);
                break;
        }

        return itemView;
    }

    protected abstract void initLayout(Context context);

    public int getPosition() {
        return position;
    }

    public LinearLayout getRootLayout() {
        return rootLayout;
    }

    /**
     * Clears indentation before enabling, so a recycled row starts flush left and clickable;
     * InstalledItemView calls this first and then clears its own widgets.
     */
    public void reset() {
        // 取消缩进显示
        setIndented(false);
        // 设置为可用
        setEnableItemView(true);
    }

    /**
     * Replaces all four paddings, so any top, right or bottom padding on the root is lost; for
     * example, indentSize 24 gives padding (24, 0, 0, 0).
     */
    public void setIndented(boolean indented) {
        if (rootLayout != null) {
            if (indented) {
                rootLayout.setPadding(indentSize, 0, 0, 0);
            } else {
                rootLayout.setPadding(0, 0, 0, 0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (listItemAdapter != null) {
            // A fresh empty Bundle is made for each click; the first argument is passed as null,
            // and v is the view that was clicked.
            Bundle extraData = new Bundle();
            listItemAdapter.dispatchItemAction(null, this, v, position, extraData);
        }
    }

    /**
     * Only direct children of the root are enabled or disabled; views nested deeper keep their own
     * state.
     */
    public void setEnableItemView(boolean enable) {
        this.setEnabled(enable);

        if (rootLayout != null) {
            this.rootLayout.setEnabled(enable);

            int childCount = this.rootLayout.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View view = this.rootLayout.getChildAt(i);
                view.setEnabled(enable);
            }
        }
    }

    public void setListItemAdapter(ContextListAdapter listItemAdapter) {
        this.listItemAdapter = listItemAdapter;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
