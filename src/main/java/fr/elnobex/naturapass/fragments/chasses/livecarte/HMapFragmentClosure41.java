package fr.elnobex.naturapass.fragments.chasses.livecarte;

/**
 * Scrolls the fragment's list to its last item.
 */
class HMapFragmentClosure41 implements Runnable {

    final HMapFragment fragment;

    HMapFragmentClosure41(HMapFragment f) {
        fragment = f;
    }

    @Override
    public void run() {
        // With an empty adapter this selects -1.
        fragment.listView.setSelection(fragment.adapter.getCount() - 1);
    }
}
