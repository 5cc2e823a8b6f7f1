/*
 * Gives the publication screen its own class. getInstance builds a PublicationFragment only to
 * borrow its arguments bundle and puts that bundle on a new PublierFragment, so both screens start
 * from identical arguments and share all behaviour.
 */
package fr.elnobex.naturapass.fragments.pubication;

import fr.elnobex.naturapass.bean.Publications;

/**
 * The publication screen as a hunt's or group's wall opens it straight on a photo or a video
 * (imageType 100 or 101), and as the edit menu opens it on a publication's text and media.
 */
public class PublierFragment extends PublicationFragment {

    public static PublierFragment getInstance(Publications publication, int from, int imageType) {
        PublierFragment fragment = new PublierFragment();
        fragment.setArguments(PublicationFragment.getInstance(publication, from, imageType).getArguments());
        return fragment;
    }
}
