/*
 * Selects the last row of an HMapFragment's listView, counting the adapter's rows when it runs
 * rather than when it was built.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

/**
 * Scrolls the fragment's list to its last item.
 */
class ScrollToLastItem implements Runnable {

    final HMapFragment fragment;

    ScrollToLastItem(HMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // With an empty adapter this selects -1.
        fragment.listView.setSelection(fragment.adapter.getCount() - 1);
    }
}
