/*
 * The same screen as LikesAmisFragment, except that its built view is passed to
 * handleUnexpectedClick.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;

/**
 * The people who like a publication (LikesAmisFragment), laid over the wall that lists it (added,
 * not replacing it): touches stay on this screen.
 */
public class LikesAmisFragment2 extends LikesAmisFragment {

    public static LikesAmisFragment2 getInstance(String postId, MesGroupItem mesGroupItem, MesLounges mesLounges, int from) {
        LikesAmisFragment2 instance = new LikesAmisFragment2();
        // Only the arguments of a LikesAmisFragment built with the same values are kept, so both
        // classes read the same bundle layout.
        instance.setArguments(LikesAmisFragment.getInstance(postId, mesGroupItem, mesLounges, from).getArguments());
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Done after the parent has built the view, on its root.
        handleUnexpectedClick(view);
        return view;
    }
}
