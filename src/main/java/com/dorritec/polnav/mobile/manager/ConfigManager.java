/*
 * Keeps one process-wide registry of page layouts. Each layout is an ElementPair of a page name
 * and an ElementRoot that Simple XML parses from an asset named after the page. The load methods
 * only build pairs, so a caller must pass them to addPair before the lookup methods can find them,
 * first by page name and then by element or config key. normalizeCategories is a separate helper
 * that rewrites a comma-separated category list.
 */
package com.dorritec.polnav.mobile.manager;

import android.content.Context;

import com.dorritec.polnav.mobile.dao.DbConfigDao;
import com.dorritec.polnav.mobile.dao.DbConfigList;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.quickdialog.Configs;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.quickdialog.ElementGroup;
import com.dorritec.polnav.mobile.quickdialog.ElementPair;
import com.dorritec.polnav.mobile.quickdialog.ElementRoot;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ConfigManager {
    public static final String ROOT_PAGE = "Root";
    public static final String PURCHASE_FREE_MAP_PAGE = "PurchaseFreeMap";
    public static final String PURCHASE_PAGE = "Purchase";
    public static final String PURCHASED_PAGE = "Purchased";
    public static final String CONFIGURATION_PAGE = "Configuration";

    private static ConfigManager instance = null;

    private final Serializer serializer = new Persister();

    /**
     * Keyed by page name, such as ROOT_PAGE or CONFIGURATION_PAGE, and filled only through
     * addPair.
     */
    private HashMap<String, ElementPair> pairs = null;

    private Config config = null;

    private ConfigManager() {
        pairs = new HashMap<String, ElementPair>();
    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * A pair whose name is already present replaces the earlier pair.
     */
    public void addPair(ElementPair pair) {
        pairs.put(pair.getName(), pair);
    }

    /**
     * Returns null when dao is null, or when opening or parsing ConfigurationLayout.xml throws.
     * Besides the layout, the pair carries a DbConfigList built on dao.
     */
    public ElementPair loadConfigurationPair(Context context, DbConfigDao dao) {
        if (dao == null) {
            return null;
        }
        try {
            InputStream is = context.getAssets().open("ConfigurationLayout.xml");
            ElementRoot root;
            try {
                root = serializer.read(ElementRoot.class, is);
            } finally {
                try { is.close(); } catch (Exception ignored) { }
            }
            DbConfigList dbConfigs = new DbConfigList(dao);
            return new ElementPair(CONFIGURATION_PAGE, root, dbConfigs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads layoutName + "Layout.xml" and names the pair layoutName, so "Root" gives
     * RootLayout.xml. Any failure prints the trace and returns null.
     */
    public ElementPair loadLayoutPair(Context context, String layoutName) {
        try {
            InputStream is = context.getAssets().open(layoutName + "Layout.xml");
            ElementRoot root;
            try {
                root = serializer.read(ElementRoot.class, is);
            } finally {
                try { is.close(); } catch (Exception ignored) { }
            }
            return new ElementPair(layoutName, root);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The only lookup here that accepts an unregistered page: it returns null instead of throwing.
     */
    public Config findConfig(String page, String key) {
        ElementPair pair = pairs.get(page);
        if (pair == null) {
            return null;
        }
        return pair.getConfigs().findByKey(key);
    }

    /**
     * Needs the CONFIGURATION_PAGE pair to be registered, otherwise pairs.get returns null and
     * this throws NullPointerException. A config that is found is cached and returned on later
     * calls even if the pair is replaced, while a null result is looked up again on the next call.
     */
    public Config getConfigMode() {
        if (config == null) {
            config = pairs.get(CONFIGURATION_PAGE).getConfigs().findByKey("config_mode");
        }
        return config;
    }

    public Configs getConfigs(String page) {
        return pairs.get(page).getConfigs();
    }

    /**
     * Returns null when the key resolves to an element that is not a group, or to nothing, because
     * instanceof is false for null.
     */
    public ElementGroup findElementGroup(String page, String key) {
        Element element = pairs.get(page).getElementRoot().findElement(key);
        if (element instanceof ElementGroup) {
            return (ElementGroup) element;
        }
        return null;
    }

    public ElementRoot getRoot(String page) {
        return pairs.get(page).getElementRoot();
    }

    /**
     * Drops every token that is exactly "camera", and appends "restaurant" when fewer than six
     * tokens remain and none of them is "restaurant". For "camera,park,food", camera is skipped
     * and [park, food] has size 2, so the result is "park,food,restaurant". An empty string yields
     * "restaurant". StringTokenizer skips empty tokens between commas, and the leading comma from
     * the join loop is stripped afterwards.
     */
    public String normalizeCategories(String category) {
        List<String> categories = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(category, ",");
        boolean missingRest = true;
        while (st.hasMoreTokens()) {
            String str = st.nextToken();
            if (str.equals("camera")) {
                // skip camera
                continue;
            } else {
                if (str.equals("restaurant")) {
                    missingRest = false;
                }
                categories.add(str);
            }
        }
        if (categories.size() < 6 && missingRest) {
            categories.add("restaurant"); // append restaurant
        }
        StringBuilder sb = new StringBuilder();
        for (String item : categories) {
            sb.append(",");
            sb.append(item);
        }
        String catString = sb.toString();
        if (categories.size() > 0 && catString.indexOf(",") == 0) {
            catString = catString.substring(1); // remove the first ","
        }
        return catString;
    }
}
