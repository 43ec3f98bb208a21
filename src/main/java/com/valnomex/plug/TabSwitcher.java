/*
 * Keeps the fragment at index i of the list visible while child i of the radio group is checked,
 * mapping each checked id back to its child position. Fragments are added only when first needed
 * and are afterwards just hidden or shown, so their views and state survive tab changes.
 */
package com.valnomex.plug;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Shows fragment i in the container while radio button i (child i of the group) is checked.
 * Each fragment is added the first time it is shown and hidden, not removed, afterwards.
 */
public class TabSwitcher implements RadioGroup.OnCheckedChangeListener {

	private FragmentActivity activity;
	private List<Fragment> fragments;
	private int containerId;
	private RadioGroup radioGroup;

	public TabSwitcher(FragmentActivity activity, List<Fragment> fragments, int containerId, RadioGroup radioGroup, int initialIndex) {
		this.activity = activity;
		this.fragments = fragments;
		this.containerId = containerId;
		this.radioGroup = radioGroup;
		radioGroup.setOnCheckedChangeListener(this);
		// The listener is registered first so that this check already runs showTab for the initial
		// tab.
		radioGroup.check(radioGroup.getChildAt(initialIndex).getId());
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		for (int i = 0; i < radioGroup.getChildCount(); i++) {
			if (radioGroup.getChildAt(i).getId() == checkedId) {
				showTab(i);
				return;
			}
		}
	}

	private void showTab(int index) {
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = fragments.get(i);
			if (i == index) {
				if (!fragment.isAdded()) {
					ft.add(containerId, fragment);
				}
				ft.show(fragment);
			} else if (fragment.isAdded()) {
				ft.hide(fragment);
			}
		}
		ft.commit();
		// Running the transaction at once means the chosen fragment's view exists when the click
		// returns, and callers that read getView right after a tab change depend on that.
		activity.getSupportFragmentManager().executePendingTransactions();
	}
}
