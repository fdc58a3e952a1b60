/*
 * Backs a list where the user picks which installed maps to use, keeping the choice as a
 * comma-separated string in the "select_map" entry of the "Configuration" configs. onCreateView
 * loads the rows from MapSelectionManager, seeds an empty selection with every allowed map, and
 * then adds the main map of each selected sub map. A click whose row handler returns 3 runs the
 * cascade in handleItemChecked, which keeps a main map and its sub maps consistent.
 * updateSelectedMaps is the one place that rewrites the string after that. The toolbar's Next
 * action hands the stored list back to the calling activity as RESULT_OK and finishes it.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.MapSelectionManager;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.quickdialog.ElementSelectMapItem;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.BaseItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;
import toolbar.ToolBarAction;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SelectMapListItemAdapterContext extends BaseListItemAdapterContext {

    /**
     * Rows shown by the list. It stays empty until onCreateView replaces it, so count, view type
     * and binding see no rows before then. Adapter positions index this list directly.
     */
    private List<ElementSelectMapItem> mapItems = new ArrayList<ElementSelectMapItem>();

    /**
     * Looked up once at construction and may be null, in which case initDefaultMapList and
     * updateSelectedMaps do nothing. Its value is edited in place through setValue.
     */
    private final Config mapConfig;

    private final ConfigManager configManager = ConfigManager.getInstance();

    /**
     * Toolbar button that ends the screen by returning the select_map entries as the
     * "selected_map_list" string-list extra.
     */
    private class NextAction extends ToolBarAction {
        // Splits a comma separated value into its parts
        private ArrayList<String> parseCommaList(String value) {
            ArrayList<String> list = new ArrayList<String>();
            // StringTokenizer drops empty parts, so "A,,B" gives [A, B] and an empty value gives
            // an empty list.
            StringTokenizer tokens = new StringTokenizer(value, ",");
            while (tokens.hasMoreTokens()) {
                list.add(tokens.nextToken());
            }
            return list;
        }

        @Override
        public int getDrawable() {
            return 0;
        }

        @Override
        public void performAction(View v) {
            Intent intent = new Intent();
            // Looked up again here instead of using mapConfig. If it is missing, the result is
            // still RESULT_OK, only without the extra.
            Config c = SelectMapListItemAdapterContext.this.configManager.findConfig("Configuration", "select_map");
            if (c != null) {
                intent.putStringArrayListExtra("selected_map_list", parseCommaList(c.getValue()));
            }

            // adapter is inherited from the base context. Finishing its activity delivers the
            // intent to the activity that started it for a result.
            Activity parentActivity = adapter.getActivity();
            parentActivity.setResult(Activity.RESULT_OK, intent);
            parentActivity.finish();
        }

        @Override
        public String getText() {
            return ResourceHelper.getInstance().getString(R.string.next);
        }

        @Override
        public int getBackgroundResId() {
            return 0;
        }
    }

    public SelectMapListItemAdapterContext() {
        mapConfig = this.configManager.findConfig("Configuration", "select_map");
    }


    /**
     * Joins names with commas: [A, B, C] gives "A,B,C" and an empty list gives "".
     */
    private String joinCommaSeparated(ArrayList<String> mapNames) {
        StringBuilder builder = new StringBuilder();
        for (String mapName : mapNames) {
            if (builder.length() == 0) { // 起始判断
                builder.append(mapName);
            } else {
                builder.append(",").append(mapName);
            }
        }
        return builder.toString();
    }

    // Fills an empty map selection with the allowed maps
    private void initDefaultMapList() {
        // Does nothing when the config is missing or already holds a selection, so a saved choice
        // is never overwritten.
        if (mapConfig == null) return;

        if (!mapConfig.getValue().isEmpty()) return;

        // With no stored value every allowed map becomes selected: allowed [A, B] stores "A,B".
        ArrayList<String> installedMapList = MapSelectionManager.getInstance().getAllowedMaps();
        String defaultMapList = joinCommaSeparated(installedMapList);

        mapConfig.setValue(defaultMapList);

        // Marks and refreshes the config the same way updateSelectedMaps does after a change.
        mapConfig.setDirtyState(3);
        ConfigManager.getInstance().getConfigs("Configuration").refresh();
    }

    /**
     * Makes sure the main map of every selected sub map is stored. It runs after
     * initDefaultMapList, so it extends the seeded or saved value.
     */
    private void addCheckedItems() {
        String previousFullName = null;
        for (ElementSelectMapItem item : mapItems) {
            if (null == item) continue;

            if (item.isSelected() && item.isSubMap()) {
                String mapFullName = item.getMainMapName();

                // Skipping only consecutive repeats is enough, because updateSelectedMaps ignores
                // a name already present. For sub maps of A, A, B, A this makes three calls, not
                // four.
                if (null != previousFullName // minimize the execution times of updateSelectedMaps
                        && null != mapFullName
                        && mapFullName.equals(previousFullName)) {
                    continue;
                }

                updateSelectedMaps(mapFullName, true);

                previousFullName = mapFullName;
            }
        }
    }

    /**
     * Adds (checked) or removes (unchecked) one name in the stored list and writes the joined
     * result back. "A,B" with C checked becomes "A,B,C"; with B unchecked it becomes "A". The
     * order of other entries is kept, a name already present is not added again, and remove drops
     * only the first match.
     */
    private void updateSelectedMaps(String mapFullName, boolean checked) {
        if (mapConfig == null) return;

        String originMapList = mapConfig.getValue();
        StringBuilder builder = new StringBuilder();
        List<String> mapItems = new ArrayList<String>();
        StringTokenizer tokens = new StringTokenizer(originMapList, ",");
        while (tokens.hasMoreTokens()) {
            mapItems.add(tokens.nextToken());
        }

        if (checked) {
            if (!mapItems.contains(mapFullName)) {
                mapItems.add(mapFullName);
            }
        } else {
            if (mapItems.contains(mapFullName)) {
                mapItems.remove(mapFullName);
            }
        }

        int size = mapItems.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                String mapName = mapItems.get(i);
                if (0 == i) {
                    builder.append(mapName);
                } else {
                    builder.append(",").append(mapName);
                }
            }
        }

        // Writes, marks dirty and refreshes only when the string changed, so a call that changes
        // nothing triggers no refresh.
        if (!originMapList.equals(builder.toString())) {
            mapConfig.setValue(builder.toString());
            mapConfig.setDirtyState(3);
            ConfigManager.getInstance().getConfigs("Configuration").refresh();
        }
    }

    /**
     * Cascades one click onto related rows, using each row's isSelected state to decide.
     * Unchecking a main map removes it and every selected row under it; checking a main map
     * changes nothing here. Checking a sub map adds its main map if that row is not selected.
     * Unchecking a sub map removes the main map only when the main map is selected and no other
     * selected row shares it.
     */
    private void handleItemChecked(ElementSelectMapItem item) {
        boolean isMainMap = item.isMainMap();
        boolean isSubMap = item.isSubMap();
        String full_name = item.getName();
        String parent_full_name = item.getMainMapName();
        boolean checked = item.isChecked();
        if (isMainMap) {
            if (checked) { } else {
                for (ElementSelectMapItem e : mapItems) {
                    if (null == e) continue;
                    
                    String name = e.getName();
                    String parent_name = e.getMainMapName();
                    if ((null != full_name && null != name && full_name.equals(name)) ||
                            (null != full_name && null != name && full_name.equals(parent_name))) {
                        if (e.isSelected()) {
                            updateSelectedMaps(name, false);
                        }
                    }
                }
            }
        } else if (isSubMap) { // 需要更新父节点
            if (checked) {
                for (ElementSelectMapItem e : mapItems) {
                    if (null == e) continue;

                    String name = e.getName();
                    if (null != name && null != parent_full_name && name.equals(parent_full_name)) {
                        if (!e.isSelected()) {
                            updateSelectedMaps(parent_full_name, true);
                        }
                        // Only the first row named like the main map is considered.
                        break;
                    }
                }
            } else { // 如果子节点全不选中，则需要取消父节点选中
                boolean parentExist = false, siblingCheck = false;
                for (ElementSelectMapItem e : mapItems) {
                    if (null == e) continue;

                    if (e.isSelected()) {
                        String name = e.getName();
                        String parent_name = e.getMainMapName(); // 父节点和兄弟节点具有相同的parent_name
                        
                        // The main map row is tested first, so it is never counted as a sibling. A
                        // selected sibling ends the scan, because then the main map must stay
                        // selected.
                        if (null != name && null != parent_full_name && name.equals(parent_full_name)) {
                            parentExist = true;
                        } else if (null != parent_name && null != parent_full_name && parent_full_name.equals(parent_name)) {
                            siblingCheck = true;
                            break;
                        }
                    }
                }

                if (parentExist && !siblingCheck) {
                    updateSelectedMaps(parent_full_name, false);
                }

            }
        }
    }
    
    @Override
    public void onCreateView() {
        super.onCreateView();
        // Rows are loaded before the two config steps that follow.
        this.mapItems = MapSelectionManager.getInstance().getInstalledItems();
        initDefaultMapList();
        addCheckedItems();
    }

    @Override
    public void setListLayout(LinearLayout lytListLayout) {
    }

    @Override
    public void setTitleView(TextView txvTitle) {
    }

    @Override
    public void setActionButton(Button btnRight) {
    }

    @Override
    public void setSearchEditText(WhereToGoCleanEditText etxChar) {
    }

    @Override
    public void setScrollView(HorizontalScrollView sclView) {
    }

    @Override
    public void setImageView(ImageView imgTop) {
    }

    @Override
    public void setBottomBar(LinearLayout lytBottomBar) {
    }

    @Override
    public void setToolBar(ToolBar toolbar) {
        // The toolbar is the only view this context fills; the other layout setters here leave
        // their views untouched.
        toolbar.addAction(new NextAction());
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void selectItem(int position) {
    }

    @Override
    public void setFooter(LinearLayout lytFooter) {
    }

    @Override
    public int getCount2() {
        return this.mapItems.size();
    }


    @Override
    public int getItemViewType(int position) {
        // The view type comes from the row itself.
        return this.mapItems.get(position).getViewType();
    }


    @Override
    public void bindItemView(View view, int position) {
        BaseItemView itemView = (BaseItemView) view;
        Element e = this.mapItems.get(position);
        e.bindView(itemView);
    }

    /**
     * The row handles the click first, and its result goes back to the caller unchanged. Only a
     * result of 3 also triggers the main/sub map cascade.
     */
    @Override
    public int handleItemClick(View parentView, View view, int position, Bundle arg3) {
        ElementSelectMapItem item = this.mapItems.get(position);
        int result = item.handleClick(adapter, parentView, view, position, arg3);

        if (3 == result) {
            handleItemChecked(item);
        }

        return result;
    }
}
