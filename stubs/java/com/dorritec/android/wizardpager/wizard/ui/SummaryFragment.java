/*
 * Stand-in for the wizard pager library's UI (outside code, not served by any registry), written
 * from this project's callers: the wizard's last step, listing the current choices of every page
 * (listed again whenever a page changes); tapping one asks the host to go back and edit that page.
 * Its views are built in code.
 */
package com.dorritec.android.wizardpager.wizard.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorritec.android.wizardpager.wizard.model.Page;
import com.dorritec.android.wizardpager.wizard.model.WizardItem;
import com.dorritec.android.wizardpager.wizard.model.WizardModel;
import com.dorritec.android.wizardpager.wizard.model.WizardModelListener;

import java.util.ArrayList;
import java.util.List;

public class SummaryFragment extends Fragment implements WizardModelListener {

    public interface Callbacks {
        WizardModel getWizardModel();

        void editPage(String key);
    }

    private Callbacks callbacks;
    private LinearLayout list;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        callbacks.getWizardModel().addListener(this);
        onPagesChanged();
        ScrollView scrollView = new ScrollView(inflater.getContext());
        scrollView.addView(list);
        return scrollView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        callbacks.getWizardModel().removeListener(this);
    }

    @Override
    public void onPageChanged(Page page) {
        onPagesChanged();
    }

    @Override
    public void onPagesChanged() {
        Context context = list.getContext();
        list.removeAllViews();
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        for (final Page page : callbacks.getWizardModel().getPages()) {
            List<WizardItem> items = new ArrayList<>();
            page.collectItems(items);
            for (WizardItem item : items) {
                TextView row = new TextView(context);
                row.setText(item.getKey() + ": " + item.getValue());
                row.setPadding(padding, padding, padding, padding);
                row.setOnClickListener(v -> callbacks.editPage(page.getKey()));
                list.addView(row);
            }
        }
    }
}
