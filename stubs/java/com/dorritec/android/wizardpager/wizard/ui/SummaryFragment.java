/*
 * Stand-in for the wizard pager library's UI (outside code, not served by any registry), written
 * from this project's callers: the wizard's last step, listing the choices of every page; tapping
 * one asks the host to go back and edit that page. Its views are built in code.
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

import java.util.ArrayList;
import java.util.List;

public class SummaryFragment extends Fragment {

    public interface Callbacks {
        WizardModel getWizardModel();

        void editPage(String key);
    }

    private Callbacks callbacks;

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
        Context context = inflater.getContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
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
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(list);
        return scrollView;
    }
}
