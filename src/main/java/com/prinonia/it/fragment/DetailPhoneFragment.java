package com.prinonia.it.fragment;

/**
 * Phone layout of a title: overview, seasons (shows) and see also one under another.
 */
public class DetailPhoneFragment extends DetailFragment {

    public static DetailPhoneFragment newInstance() {
        return new DetailPhoneFragment();
    }

    /**
     * Returns true, so this layout shows every page at once, one under another.
     */
    @Override
    protected boolean showsAllPages() {
        return true;
    }
}
