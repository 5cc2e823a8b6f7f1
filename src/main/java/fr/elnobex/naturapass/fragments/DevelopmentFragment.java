/*
 * Shows a fixed notice layout where real content would go; the view is inflated without being
 * attached, so the container adds it itself.
 */
package fr.elnobex.naturapass.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.elnobex.naturapass.R;

/**
 * A part still in development (the statistics tab of a live's summary): a notice.
 */
public class DevelopmentFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_development, container, false);
    }
}
