package com.dorritec.polnav.mobile.wizard;

import android.content.Context;

import com.dorritec.android.wizardpager.wizard.model.Page;
import com.dorritec.android.wizardpager.wizard.model.WizardModel;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.quickdialog.ElementGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The first-install wizard's steps: the voice language (the options of the Configuration layout's
 * voice_language element) and the free map to download (the items of the PurchaseFreeMap layout).
 * WizardActivity queues both step keys for download when the wizard finishes.
 */
public class MobileWizardModel extends WizardModel {

    public MobileWizardModel(Context context) {
        super(context);
    }

    @Override
    protected List<Page> onNewPageList() {
        List<Page> pages = new ArrayList<Page>();
        ConfigManager configManager = ConfigManager.getInstance();

        Element voice = configManager.getRoot(ConfigManager.CONFIGURATION_PAGE).findElement("voice_language");
        if (voice instanceof ElementGroup) {
            pages.add(new ChoicePage(this, "voice_language", voice, ((ElementGroup) voice).getElements()).setRequired(true));
        }

        ElementGroup freeMaps = null;
        try {
            freeMaps = configManager.getRoot(ConfigManager.PURCHASE_FREE_MAP_PAGE);
        } catch (NullPointerException e) {
            // the PurchaseFreeMap layout was not loaded: the wizard has no map step
        }
        if (freeMaps != null) {
            pages.add(new ChoicePage(this, "purchase_free_map", freeMaps, freeMaps.getElements()));
        }
        return pages;
    }
}
