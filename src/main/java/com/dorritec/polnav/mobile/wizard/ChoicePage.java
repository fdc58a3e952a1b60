package com.dorritec.polnav.mobile.wizard;

import androidx.fragment.app.Fragment;

import com.dorritec.android.wizardpager.wizard.model.Page;
import com.dorritec.android.wizardpager.wizard.model.WizardItem;
import com.dorritec.android.wizardpager.wizard.model.WizardModel;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.quickdialog.ElementOptionItem;

import java.util.List;

/**
 * A wizard step that picks one of an element's children. The chosen value is an option item's
 * optionValue, or else the child's key; it is handed on with the element it belongs to.
 */
public class ChoicePage extends Page {

    static final String SELECTED = "selected";

    private final Element element;
    private final List<Element> choices;

    public ChoicePage(WizardModel model, String key, Element element, List<Element> choices) {
        super(model, key);
        this.element = element;
        this.choices = choices;
    }

    public List<Element> getChoices() {
        return choices;
    }

    static String valueOf(Element choice) {
        return choice instanceof ElementOptionItem ? ((ElementOptionItem) choice).getOptionValue() : choice.getKey();
    }

    @Override
    public boolean isCompleted() {
        return data.getString(SELECTED) != null;
    }

    @Override
    public Fragment createFragment() {
        return ChoiceFragment.create(getKey());
    }

    @Override
    public void collectItems(List<WizardItem> items) {
        String selected = data.getString(SELECTED);
        if (selected != null) {
            items.add(new WizardItem(getKey(), selected, element));
        }
    }
}
