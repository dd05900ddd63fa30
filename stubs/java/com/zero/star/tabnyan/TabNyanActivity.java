/*
 * Stand-in for the TabNyan tab library (not to be had here): a FragmentActivity with a row of tabs, with the
 * members that this project calls. The layout holds a horizontal LinearLayout @android:id/tabs; each tab's
 * indicator view goes there, and a tab that the user selects shows its fragment in the container given to setup.
 */
package com.zero.star.tabnyan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class TabNyanActivity extends FragmentActivity {
    private LinearLayout tabs;
    private int containerId;
    private TabHost.OnTabChangeListener listener;
    private final List<String> tags = new ArrayList<>();
    private final List<Class<?>> fragmentClasses = new ArrayList<>();
    private int currentTab = 0;

    public void setup(int containerId, TabHost.OnTabChangeListener listener) {
        this.containerId = containerId;
        this.listener = listener;
        tabs = findViewById(android.R.id.tabs);
    }

    public void addTab(String tag, View indicator, Class<?> fragmentClass) {
        int index = tags.size();
        tags.add(tag);
        fragmentClasses.add(fragmentClass);
        tabs.addView(indicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        indicator.setOnClickListener(v -> setCurrentTab(index));
    }

    public int getCurrentTab() {
        return currentTab;
    }

    private void setCurrentTab(int index) {
        if (index == currentTab) {
            return;
        }
        currentTab = index;
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, Fragment.instantiate(this, fragmentClasses.get(index).getName()), tags.get(index))
                .commit();
        if (listener != null) {
            listener.onTabChanged(tags.get(index));
        }
    }
}
