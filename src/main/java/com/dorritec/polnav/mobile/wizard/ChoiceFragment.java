/*
 * Builds a plain single-choice ListView for the wizard page whose key is in the fragment
 * arguments. It checks the value already stored in the page's data and writes a tapped choice back
 * there. The page object owns the selection; the list only mirrors it.
 */
package com.dorritec.polnav.mobile.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dorritec.android.wizardpager.wizard.ui.PageHost;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

/** Shows a ChoicePage's choices as a single-choice list; a tap stores the choice in the page. */
public class ChoiceFragment extends Fragment {

    private static final String ARG_KEY = "key";

    public static ChoiceFragment create(String key) {
        Bundle args = new Bundle();
        // Kept in the arguments so that a fragment recreated by the system can find its page
        // again.
        args.putString(ARG_KEY, key);
        ChoiceFragment fragment = new ChoiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity must implement PageHost.
        final ChoicePage page = (ChoicePage) ((PageHost) requireActivity()).findPage(requireArguments().getString(ARG_KEY));
        final List<Element> choices = page.getChoices();
        List<String> labels = new ArrayList<String>();
        // Labels stay in the order of choices, so a list position is also an index into choices.
        for (Element choice : choices) {
            labels.add(ResourceHelper.getInstance().getLocalizedString(choice.getName()));
        }

        ListView listView = new ListView(inflater.getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(inflater.getContext(),
                android.R.layout.simple_list_item_single_choice, labels));
        String selected = page.getData().getString(ChoicePage.SELECTED);
        // A null stored value matches nothing, which leaves the list unchecked.
        for (int i = 0; i < choices.size(); i++) {
            if (ChoicePage.valueOf(choices.get(i)).equals(selected)) {
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            page.getData().putString(ChoicePage.SELECTED, ChoicePage.valueOf(choices.get(position)));
            // Needed after the put, since writing to the data bundle alone notifies no one.
            page.notifyDataChanged();
        });
        return listView;
    }
}
