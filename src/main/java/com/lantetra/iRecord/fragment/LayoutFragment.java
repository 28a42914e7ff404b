/*
 * Fragment base that takes a layout resource id, which the androidx Fragment inflates as its view.
 */
package com.lantetra.iRecord.fragment;

import androidx.fragment.app.Fragment;

public class LayoutFragment extends Fragment {

    public LayoutFragment(int contentLayout) {
        super(contentLayout);

    }
}
