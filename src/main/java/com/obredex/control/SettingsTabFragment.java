/*
 * Builds the settings menu as a sectioned list and opens a detail fragment for the row tapped.
 * Each time the fragment starts, a fresh adapter is filled from three menu resources in a fixed
 * order, weather, general and collections, each under its own header. fillSection turns every item
 * of a menu resource into an element holding its title, icon and item id. onItemClick maps the
 * clicked row's view id to a settings fragment, and setNewFragment swaps it into the shared
 * content container on the back stack.
 */
package com.obredex.control;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.androidquery.AQuery;
import com.obredex.control.adapters.SettingsAdapter;
import com.obredex.control.adapters.SettingsAdapterElement;
import com.obredex.wtfweather.R;
import com.rennevia.actionbar.SimpleMenu;

import java.util.ArrayList;

/**
 * The Class SettingsTabFragment.
 */
public class SettingsTabFragment extends Fragment implements AdapterView.OnItemClickListener {
    
    /** The adapter. */
    private SettingsAdapter adapter;
    
    /** The aq. */
    private AQuery aq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.ac_settings, null);
        aq = new AQuery(v);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is rebuilt in onStart rather than reused, so returning to this fragment, for
        // example via Back from a sub-fragment, starts from an empty list. The three fillSection
        // calls do not add sections twice.
        adapter = new SettingsAdapter();
        fillSection(R.menu.settings_weather, R.string.sts_header_weather);
        fillSection(R.menu.settings_general, R.string.sts_header_general);
        fillSection(R.menu.settings_collections, R.string.sts_header_collections);
        aq.id(R.id.list).adapter(adapter).itemClicked(this);
    }

    /**
     * Fill section.
     * 
     * @param resoueseMenuId
     *            the resouese menu id
     * @param headerStringId
     *            the header string id
     */
    private void fillSection(int resoueseMenuId, int headerStringId) {
        final ArrayList<SettingsAdapterElement> elements = new ArrayList<SettingsAdapterElement>();
        final MenuInflater m = new MenuInflater(getActivity());
        final SimpleMenu menu = new SimpleMenu(getActivity());
        // The menu XML is inflated into a SimpleMenu only to read its items. Each item's title,
        // icon and id become one list element, in the order the menu declares them.
        m.inflate(resoueseMenuId, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            elements.add(new SettingsAdapterElement(item.getTitle().toString(), item.getIcon(), item.getItemId()));
        }
        adapter.addSection(getResources().getString(headerStringId), elements);

    }

    /**
     * Sets the new fragment.
     * 
     * @param fr
     *            the new new fragment
     */
    private void setNewFragment(Fragment fr) {
        // getSupportFragmentManager needs the host activity to be a support FragmentActivity. The
        // null check skips the transaction when no manager is returned.
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm != null) {
            final FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.settings_fragment_content, fr);
            // Adding the replacement to the back stack lets Back restore this list in place of the
            // detail fragment.
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatch uses the id of the clicked row's view, not the position or id arguments. Rows
        // with ids that match no case, such as section headers, do nothing.
        switch (view.getId()) {
            case R.id.st_it_collections:
                // start collections settings
                setNewFragment(new CollectionsSettingsFragment());
                break;
            case R.id.st_it_temps:
                // start temps settings
                setNewFragment(new TempsSettingsFragment());
                break;
            case R.id.st_it_model:
                // model settings
                setNewFragment(new ModelSettingsFragment());
                break;
            case R.id.st_it_color:
                // open color settings
                setNewFragment(new BackgroundSettingsFragment());
                break;
            case R.id.st_it_themes:
                setNewFragment(new ThemesSettingsFragment());
                break;
            case R.id.st_it_location:
                // open change location settings
                setNewFragment(new ChangeLocationsFragment());
                break;
        }
    }

}
