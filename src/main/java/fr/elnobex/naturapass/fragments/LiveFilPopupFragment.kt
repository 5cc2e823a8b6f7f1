/*
 * Shows one lounge's live feed in a popup list. onCreate reads the lounge id from the arguments
 * set by newInstance and builds the adapter, so it must run before onViewCreated. onViewCreated
 * attaches the adapter and starts GetLiveFil from offset 0, passing this fragment as the
 * LiveGetObject callback. When onCompleted gets items, they are added to the shared list, sorted
 * oldest first and handed to the adapter; if none arrive, a message is shown instead.
 */
package fr.elnobex.naturapass.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fr.elnobex.naturapass.R
import fr.elnobex.naturapass.bean.MapItem
import fr.elnobex.naturapass.common.AddressLoader
import fr.elnobex.naturapass.common.task.GetLiveFil
import fr.elnobex.naturapass.common.task.LiveGetObject
import android.support.v7.widget.RecyclerView
import android.widget.TextView

@SuppressLint("ValidFragment")
class LiveFilPopupFragment : BaseFragment(), LiveFilView, LiveGetObject{

    /**
     * This is read once, when the fragment object is built, and the layout manager in
     * onViewCreated uses that captured value.
     */
    private val context = mActivity
    private val list = mutableListOf<MapItem>()
    private var isLoading: Boolean = false
    /**
     * -1 means no lounge, and loading is then skipped; bundle.getInt returns 0, not -1, when the
     * key is absent.
     */
    private var loungesID:Int = -1
    private lateinit var addressLoader: AddressLoader
    private lateinit var liveStatPopupAdapter: LiveFilPopupAdapter
    /**
     * This is looked up on every access, and the !! throws if it is used while the fragment has no
     * view.
     */
    private val discussionRecyclerView get() = view!!.findViewById<RecyclerView>(R.id.discussionRecyclerView)
    private val tv_loading_title get() = view?.findViewById<TextView>(R.id.tv_loading_title)


    companion object {
        fun newInstance(loungeID: Int): LiveFilPopupFragment {
            val fragment = LiveFilPopupFragment()
            val bundle = Bundle()
            bundle.putInt("loungeID", loungeID)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("test","on create")
        super.onCreate(savedInstanceState)
        addressLoader = AddressLoader(mActivity)
        liveStatPopupAdapter = LiveFilPopupAdapter(mActivity, addressLoader)
        val bundle = this.arguments!!
        loungesID = bundle.getInt("loungeID")

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_live_stat_popup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("test","fil frag")
        discussionRecyclerView.adapter = liveStatPopupAdapter
        discussionRecyclerView.layoutManager = LinearLayoutManager(context)
        showProgressDialog(true)
        isLoading = true
        if(loungesID != -1) {
            list.clear()
            GetLiveFil(
                true,
                this,
                mActivity,
                0,
                loungesID.toString()
            ).execute()
        }
    }

    /**
     * Uses the current list size as the offset, so with 20 items loaded the next request starts at
     * offset 20.
     */
    private fun reloadData() {
        showProgressDialog(true)
        GetLiveFil(
            false,
            this,
            mActivity,
            list.size,
            "5002"
        ).execute()
    }

    /**
     * Appends rather than replaces, then re-sorts the whole list, so items delivered twice appear
     * twice.
     */
    override fun update(list: List<MapItem>) {
        this.list.addAll(list)
        this.list.sortWith(CompareObjects())
        for (item in this.list){
            Log.d("item",item.createDate)

        }
        liveStatPopupAdapter.submitList(this.list)
    }

    override fun onCompleted(list: List<MapItem>) {
        showProgressDialog(false)
        isLoading = false

        if (list.size > 0) {
            tv_loading_title?.visibility = View.GONE
            update(list)
        } else {
            tv_loading_title?.text = "Il n'y a eu aucune publication ou discussion dans cet évènement"
        }
    }
}
