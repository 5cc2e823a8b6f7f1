/*
 * Shows one lounge's live summary as a large dialog with four tabs, each of which swaps a child
 * fragment into a single content container. onCreate reads the lounge from the fragment arguments,
 * starts a SetLiveShowResume task and adds the lounge id to a "/"-separated preference list.
 * onViewCreated removes the title and background, then initializeView wires the clicks and
 * highlights a tab; onResume sizes the window. The previousView field holds the highlighted tab,
 * and onClick uses it both to ignore reselection and to reset the old tab's background.
 */
package fr.elnobex.naturapass.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import fr.elnobex.naturapass.R
import fr.elnobex.naturapass.activity.MainActivity
import fr.elnobex.naturapass.bean.MesLounges
import fr.elnobex.naturapass.common.PreferenceUtils
import fr.elnobex.naturapass.common.task.SetLiveShowResume
import fr.elnobex.naturapass.common.task.SetLiveShown
import fr.elnobex.naturapass.fragments.DevelopmentFragment
import fr.elnobex.naturapass.fragments.HuntingBoardFragment
import fr.elnobex.naturapass.fragments.LiveFilPopupFragment
import fr.elnobex.naturapass.fragments.MapPopupFragment

class SummaryNaturaLiveDialog : DialogFragment(), View.OnClickListener, SetLiveShown {

    /**
     * Set only in onCreate, from the "lounges" argument that newInstance puts in the bundle.
     */
    private lateinit var lounges: MesLounges
    /**
     * The tab view that currently has the tab_live_selected background. It is assigned in
     * initializeView, before any tab can be clicked.
     */
    private lateinit var previousView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both non-null assertions throw if the dialog was built without newInstance, so the
        // argument is a precondition for creating it.
        lounges = arguments!!.getParcelable("lounges")!!
        updatePreferences()
    }

    fun updatePreferences() {
        // Passes this dialog as the SetLiveShown callback; onCompleted receives the result.
        SetLiveShowResume(this, context as MainActivity, lounges.getLoungeId()).execute()
        // "/"-separated list of lounge ids whose summary was already shown
        val list = PreferenceUtils.getString("lounge_id_show_resume", "", context)
        if (list.isNotEmpty()) {
            // Matches whole ids after splitting, so id 12 is not found in "112". With list "5/12",
            // id 12 returns without saving, while id 7 saves "5/12/7".
            val array = list.split("/")
            for (item in array) {
                if (item == lounges.getLoungeId().toString()) {
                    return
                }
            }
            PreferenceUtils.saveString(
                    "lounge_id_show_resume",
                    "$list/${lounges.getLoungeId()}",
                    context
            )
        } else {
            // The first id is stored with no leading "/", so a later split yields only ids and no
            // empty item.
            PreferenceUtils.saveString(
                    "lounge_id_show_resume",
                    lounges.getLoungeId().toString(),
                    context
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.popup_live_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Drops the dialog's title bar and makes its window background transparent, so only the
        // inflated layout is visible.
        dialog?.window?.run {
            this.requestFeature(Window.FEATURE_NO_TITLE)
        }
        dialog?.window?.run {
            this.setBackgroundDrawableResource(android.R.color.transparent)
        }
        initializeView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the size is set again each time the dialog comes back. Passing
        // 100 reaches the percentage branch, which means full screen height, not one of the 0 or 1
        // codes.
        setSizeforDialog(90, 100)
    }

    private fun initializeView() {
        (view?.findViewById(R.id.live_name_label) as TextView).text = lounges.getLoungeName()
        (view?.findViewById(R.id.liveTablePopup) as RelativeLayout).setOnClickListener(this)
        (view?.findViewById(R.id.liveFilPopup) as RelativeLayout).setOnClickListener(this)
        (view?.findViewById(R.id.liveMapPopup) as RelativeLayout).setOnClickListener(this)
        (view?.findViewById(R.id.liveStatPopup) as RelativeLayout).setOnClickListener(this)
        (view?.findViewById(R.id.dismissPopupLiveSummary) as ImageView).setOnClickListener(this)
        // Highlights the tab matching the child restored after recreation, or the Fil tab to
        // match the LiveFilPopupFragment added below.
        val restored = childFragmentManager.findFragmentById(R.id.live_summary_content)
        // Picks the tab whose child fragment type is already in the container. It falls back to
        // the Fil tab when nothing was restored.
        previousView = view?.findViewById(when (restored) {
            is HuntingBoardFragment -> R.id.liveTablePopup
            is DevelopmentFragment -> R.id.liveStatPopup
            is MapPopupFragment -> R.id.liveMapPopup
            else -> R.id.liveFilPopup
        }) as View
        previousView.setBackgroundResource(R.drawable.tab_live_selected)
        // Uses add, not replace, because the container starts empty when nothing was restored.
        // Later tab switches use replace so only one child fragment is shown.
        if (restored == null) {
            val transaction = childFragmentManager.beginTransaction()
            transaction
                    .add(
                            (view?.findViewById(R.id.live_summary_content) as FrameLayout).id,
                            LiveFilPopupFragment.newInstance(lounges.getLoungeId())
                    ).commit()
        }
    }

    override fun onClick(v: View?) {
        when {
            // Every tab branch follows the same order: highlight the clicked tab, reset the
            // previous tab, store the clicked tab, then replace the content. If the reset came
            // after the store, the old tab would stay highlighted.
            view?.findViewById<View>(R.id.liveTablePopup) == v -> {
                // A click on the tab that is already selected does nothing, so its fragment is not
                // recreated.
                if (previousView != view?.findViewById(R.id.liveTablePopup)) {
                    (view?.findViewById(R.id.liveTablePopup) as RelativeLayout).setBackgroundResource(R.drawable.tab_live_selected)
                    previousView.setBackgroundResource(R.drawable.tab_live)
                    previousView = view?.findViewById(R.id.liveTablePopup)!!

                    val transaction = childFragmentManager.beginTransaction()
                    transaction
                            .replace(
                                    (view?.findViewById(R.id.live_summary_content) as FrameLayout).id,
                                    HuntingBoardFragment()
                            ).commit()
                }
            }
            // Statistics tab: shows a DevelopmentFragment, which is created without the lounge id.
            view?.findViewById<View>(R.id.liveStatPopup) == v -> {
                if (previousView != view?.findViewById(R.id.liveStatPopup)) {
                    (view?.findViewById(R.id.liveStatPopup) as RelativeLayout).setBackgroundResource(R.drawable.tab_live_selected)
                    previousView.setBackgroundResource(R.drawable.tab_live)
                    previousView = view?.findViewById(R.id.liveStatPopup)!!

                    val transaction = childFragmentManager.beginTransaction()
                    transaction
                            .replace(
                                    (view?.findViewById(R.id.live_summary_content) as FrameLayout).id,
                                    DevelopmentFragment()
                            ).commit()
                }
            }
            // Fil tab: shows a new LiveFilPopupFragment for this lounge, even though one was added
            // at start.
            view?.findViewById<View>(R.id.liveFilPopup) == v -> {
                if (previousView != view?.findViewById(R.id.liveFilPopup)) {
                    (view?.findViewById(R.id.liveFilPopup) as RelativeLayout).setBackgroundResource(R.drawable.tab_live_selected)
                    previousView.setBackgroundResource(R.drawable.tab_live)
                    previousView = view?.findViewById(R.id.liveFilPopup)!!

                    val transaction = childFragmentManager.beginTransaction()
                    transaction
                            .replace(
                                    (view?.findViewById(R.id.live_summary_content) as FrameLayout).id,
                                    LiveFilPopupFragment.newInstance(lounges.getLoungeId())
                            ).commit()
                }
            }
            // Map tab: passes the lounge id, as the Fil tab does.
            view?.findViewById<View>(R.id.liveMapPopup) == v -> {
                if (previousView != view?.findViewById(R.id.liveMapPopup)) {
                    (view?.findViewById(R.id.liveMapPopup) as RelativeLayout).setBackgroundResource(R.drawable.tab_live_selected)
                    previousView.setBackgroundResource(R.drawable.tab_live)
                    previousView = view?.findViewById(R.id.liveMapPopup)!!
                    val transaction = childFragmentManager.beginTransaction()
                    transaction
                            .replace(
                                    (view?.findViewById(R.id.live_summary_content) as FrameLayout).id,
                                    MapPopupFragment.newInstance(lounges.getLoungeId())
                            ).commit()
                }
            }
            // The close icon dismisses the whole dialog and its child fragments.
            view?.findViewById<View>(R.id.dismissPopupLiveSummary) == v -> dismiss()

        }
    }

    /**
     * Uses add rather than replace, so the LiveFilPopupFragment from its no-argument constructor
     * stacks over any child already in the container.
     */
    private fun navigateTo(page: Int) {
        Log.d("test", "navigate")
        val transaction = childFragmentManager.beginTransaction()
        transaction
                .add((view?.findViewById(R.id.live_summary_content) as FrameLayout).id, LiveFilPopupFragment()).commit()
    }

    /**
     * Width is always a percentage of the display width. percentHeight 0 gives MATCH_PARENT, 1
     * gives WRAP_CONTENT, and any other value is a percentage of the display height. Integer
     * division truncates: a width of 1079 px at 90 gives 97110 / 100 = 971.
     */
    fun setSizeforDialog(percentWidth: Int, percentHeight: Int) {

        val displaymetrics = DisplayMetrics()
        (context as MainActivity).windowManager.defaultDisplay.getMetrics(displaymetrics)
        val width = displaymetrics.widthPixels * percentWidth / 100

        val lp = WindowManager.LayoutParams()
        val window = dialog?.window
        // Copies the window's current attributes first, so only the width and height change and
        // the other settings stay as they were.
        lp.copyFrom(window?.attributes)
        lp.width = width


        when (percentHeight) {
            0 -> {
                lp.height = WindowManager.LayoutParams.MATCH_PARENT
            }
            1 -> {
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            else -> {
                lp.height = displaymetrics.heightPixels * percentHeight / 100
            }
        }
        // The new size takes effect only when the attributes are assigned back to the window.
        dialog?.window?.attributes = lp
    }

    /**
     * Callback for the SetLiveShowResume task started in updatePreferences. The result is not
     * used.
     */
    override fun onCompleted(result: Boolean?) {

    }

    companion object {
        /**
         * The only shown way to supply the "lounges" argument. Arguments are kept when the
         * fragment is recreated, so onCreate can read the lounge again.
         */
        fun newInstance(lounges: MesLounges): SummaryNaturaLiveDialog {
            val fragment = SummaryNaturaLiveDialog()
            val bundle = Bundle()
            bundle.putParcelable("lounges", lounges)
            fragment.arguments = bundle
            return fragment
        }
    }

}
