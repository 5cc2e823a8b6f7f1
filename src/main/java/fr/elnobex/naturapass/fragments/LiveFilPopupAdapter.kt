/*
 * Shows a mixed list of live-hunt map items in a RecyclerView, drawing each one either as a chat
 * message or as a full publication card. Data enters through submitList, which swaps the whole
 * list and redraws every row. onBindViewHolder then routes each item by its type to bindChat or
 * bindPubli on the holder. Both bind methods fill the same inflated layout and differ only in
 * which of its sections they show or hide. The activity and the AddressLoader are passed from the
 * adapter into every holder, because the holder needs them for strings, user preferences, fragment
 * navigation and reverse geocoding.
 */
package fr.elnobex.naturapass.fragments

import android.graphics.Bitmap
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

import fr.elnobex.naturapass.R
import fr.elnobex.naturapass.activity.MainActivity
import fr.elnobex.naturapass.common.CommonMethods
import fr.elnobex.naturapass.common.AddressLoader
import fr.elnobex.naturapass.common.DateUtils
import fr.elnobex.naturapass.common.Logger
import fr.elnobex.naturapass.common.NPConstants
import fr.elnobex.naturapass.common.PreferenceManager
import fr.elnobex.naturapass.bean.MapItem
import fr.elnobex.naturapass.bean.Publications
import fr.elnobex.naturapass.services.BaseWebService

import org.apache.commons.lang.StringEscapeUtils

/**
 * The adapter owns the current list and creates holders; the holders do all of the per-item view
 * work.
 */
class LiveFilPopupAdapter(private val mActivity: MainActivity, private val addressLoader: AddressLoader) : RecyclerView.Adapter<LiveFilPopupAdapter.ItemHolder>() {
    /**
     * Starts empty, so getItemCount is 0 until submitList is called. It is replaced as a whole,
     * never changed in place.
     */
    private var liveHuntChatList = emptyList<MapItem>()

    /**
     * Holds one inflated single_chat_holder view. It looks up child views by id on every bind
     * instead of caching them.
     */
    class ItemHolder(v: View, private val mActivity: MainActivity, private val addressLoader: AddressLoader) : RecyclerView.ViewHolder(v) {
        private var view: View = v


        // Draws a discussion item as one of two bubbles. The item's discussion owner id is
        // compared, ignoring case, with the user id stored in PreferenceManager: a match gives the
        // "my" bubble, anything else gives the friend bubble with the sender's name.
        fun bindChat(mapItem: MapItem) {


            // The publication card is hidden and both bubbles are made visible first, so each
            // branch below only has to hide the bubble it does not use.
            view.findViewById<RelativeLayout>(R.id.list_item).visibility = View.GONE
            view.findViewById<RelativeLayout>(R.id.my_layout).visibility = View.VISIBLE
            view.findViewById<RelativeLayout>(R.id.friend_layout).visibility = View.VISIBLE

            //Desc
            if (mapItem.discussion?.ownerId.equals(PreferenceManager.getUserId(mActivity), ignoreCase = true)) {
                view.findViewById<RelativeLayout>(R.id.friend_layout).visibility = View.GONE
                view.findViewById<TextView>(R.id.my_desc_tv).text = CommonMethods.unescapeText(mapItem.discussion.content)
                try {
                    val date = mapItem.discussion.created
                    if (!TextUtils.isEmpty(date)) {
                        // The literal text "null" is treated like an empty date, so the time field
                        // is left as it was instead of failing in the parser.
                        if (date != "null") {
                            val d = DateUtils.sdf_input.parse(date)

                            val time = DateUtils.sdf_output.format(d)

                            view.findViewById<TextView>(R.id.my_time_tv).text = time
                        }
                    }

                } catch (e: Exception) {
                    // A date that fails to parse only loses the time label; the message text has
                    // already been set above.
                    e.printStackTrace()
                }


            } else {
                view.findViewById<RelativeLayout>(R.id.my_layout).visibility = View.GONE
                // The same unescaping is used here as in the "my" bubble, so both bubbles show the
                // content identically.
                view.findViewById<TextView>(R.id.desc_tv).text = CommonMethods.unescapeText(mapItem.discussion.content)
                view.findViewById<TextView>(R.id.name_tv).text = mapItem.userName
                try {
                    val date = mapItem.discussion.created


                    // This is the same empty and "null" guard as in the own-message branch,
                    // applied to the friend bubble's time field.
                    if (!TextUtils.isEmpty(date)) {
                        if (date != "null") {
                            val d = DateUtils.sdf_input.parse(date)
                            val time = DateUtils.sdf_output.format(d)
                            view.findViewById<TextView>(R.id.time_tv).text = time
                        }
                    }


                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }


        }


        // Draws a publication card: author, like summary, shortened description, avatar, media
        // thumbnail, date, geolocation, share scope, observation trees, report state and the go-to
        // button. Every section is set or hidden on each call.
        fun bindPubli(mapItem: MapItem) {

            val imageLoader = ImageLoader.getInstance()

            // The corner radius is half of choix_image_width_height, so an avatar of that square
            // size is drawn as a circle. The avatar_circle drawable stands in while loading, for
            // an empty URI and on failure.
            val options = DisplayImageOptions.Builder()
                    .displayer(
                            RoundedBitmapDisplayer(
                                    (mActivity.resources
                                            .getDimension(R.dimen.choix_image_width_height) / 2).toInt()))
                    .showImageOnLoading(R.drawable.avatar_circle)
                    .showImageForEmptyUri(R.drawable.avatar_circle)
                    .showImageOnFail(R.drawable.avatar_circle)
                    .cacheInMemory(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build()

            // These options are for the post media. They use a transparent placeholder and no
            // rounding, so nothing shows until the real image arrives.
            val options1 = DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.transparn)
                    .showImageForEmptyUri(R.drawable.transparn)
                    .showImageOnFail(R.drawable.transparn)
                    .cacheInMemory(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build()




            // The card is shown and both chat bubbles are hidden, which is the reverse of bindChat
            // on the same layout.
            view.findViewById<RelativeLayout>(R.id.list_item).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.setting_button).visibility = View.GONE
            view.findViewById<RelativeLayout>(R.id.my_layout).visibility = View.GONE
            view.findViewById<RelativeLayout>(R.id.friend_layout).visibility = View.GONE

            view.findViewById<TextView>(R.id.username_tv).setTextColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background))

            var fname = mapItem.publications.ownerFirstName
            val lname = mapItem.publications.ownerLastName
            val imageUrl = BaseWebService.getBaseImageUrl() + mapItem.publications.ownerProfilePicture

            // The like summary string is chosen by count, and likedUsers is passed as its first
            // argument. For example, likesCount 7 takes the first branch with 7 - 3 = 4 as the
            // second argument. A count of exactly 4 uses user_liked_publication_3, and 2 or 3 uses
            // user_liked_publication_2.
            if (mapItem.publications.likesCount > 0) {

                val html: Spanned?
                if (mapItem.publications.likesCount > 4) {

                    html = Html.fromHtml(mActivity.getString(R.string.user_liked_publication_4, mapItem.publications.likedUsers, mapItem.publications.likesCount - 3))

                } else if (mapItem.publications.likesCount == 4) {
                    html = Html.fromHtml(mActivity.getString(R.string.user_liked_publication_3, mapItem.publications.likedUsers))

                } else if (mapItem.publications.likesCount > 1) {
                    html = Html.fromHtml(mActivity.getString(R.string.user_liked_publication_2, mapItem.publications.likedUsers))
                } else {
                    html = Html.fromHtml(mActivity.getString(R.string.user_liked_publication_1, mapItem.publications.likedUsers))

                }


                view.findViewById<TextView>(R.id.txt_liked_users).text = html

            } else {

                // A count of zero or less gets a fixed string that takes no format arguments.
                view.findViewById<TextView>(R.id.txt_liked_users).setText(R.string.user_liked_publication_0)


            }



            view.findViewById<TextView>(R.id.total_likes_tv).text = mapItem.publications.likesCount.toString()
            view.findViewById<TextView>(R.id.total_comments_tv).text = mapItem.publications.totalcomments.toString()



            // The first name defaults to empty, so a card with only a last name reads " Smith" and
            // a card with neither shows an empty name.
            if (TextUtils.isEmpty(fname))
                fname = ""
            var name = fname
            if (!TextUtils.isEmpty(lname))
                name = "$name $lname"
            if (!TextUtils.isEmpty(name))
                view.findViewById<TextView>(R.id.username_tv).text = name
            else
                view.findViewById<TextView>(R.id.username_tv).text = ""


            // A null content leaves desc_tv_publi untouched.
            if (mapItem.publications.content != null) {


                var desc = mapItem.publications.content
                // Newlines become <br/> before unescaping, so the split below counts the original
                // lines. plainDesc is the same text with all tags removed.
                desc = desc.replace("\n".toRegex(), "<br/>")
                desc = CommonMethods.unescapeText(desc)
                val array = desc.split("<br/>").toTypedArray()
                val plainDesc = Html.fromHtml(desc).toString()
                // Preview limited to three lines or 110 characters
                if (array.size > 3) {
                    // For more than three lines, the first three are kept. For "a\nb\nc\nd" the
                    // preview is "a<br/>b<br/>c... ", which is 17 characters and so keeps its full
                    // form followed by the coloured "Voir plus" text.
                    var preview = array[0] + "<br/>" + array[1] + "<br/>" + array[2] + "... "
                    if (preview.length <= 110) {
                        preview = "$preview<font color='#8DBB1B'>Voir plus</font>"
                        view.findViewById<TextView>(R.id.desc_tv_publi).text = Html.fromHtml(preview)
                    } else {
                        // The 110-character cut here counts the raw HTML, tags included, so a long
                        // preview may be cut in the middle of a <br/> tag.
                        preview = preview.substring(0, 110)
                        preview = "$preview... <font color='#8DBB1B'>Voir plus</font>"
                        view.findViewById<TextView>(R.id.desc_tv_publi).text = Html.fromHtml(preview)
                    }
                } else {
                    // Up to three lines, the length test uses the tag-free text plainDesc, so 150
                    // plain characters are cut to 110 and followed by "... " and the coloured link
                    // text.
                    if (plainDesc.length > 110) {
                        var preview = plainDesc.substring(0, 110)
                        preview = "$preview... <font color='#8DBB1B'>Voir plus</font>"
                        view.findViewById<TextView>(R.id.desc_tv_publi).text = Html.fromHtml(preview)

                    } else
                        view.findViewById<TextView>(R.id.desc_tv_publi).text = Html.fromHtml(plainDesc)
                }
                // LinkMovementMethod makes the links in the rendered HTML respond to taps.
                view.findViewById<TextView>(R.id.desc_tv_publi).movementMethod = LinkMovementMethod.getInstance()
            }


            // The URL always starts with the base image URL. This check only skips loading when
            // the whole string is empty or exactly "null".
            if (!TextUtils.isEmpty(imageUrl) && imageUrl != "null") {
                imageLoader.displayImage(imageUrl, view.findViewById<ImageView>(R.id.profile_image_publi), options)
            }


            // The filled or empty heart shows whether the current user has liked this publication.
            if (mapItem.publications.isUserLike) {
                view.findViewById<ImageView>(R.id.like_image).setImageResource(R.drawable.ic_mur_love)
            } else {
                view.findViewById<ImageView>(R.id.like_image).setImageResource(R.drawable.ic_mur_un_love)
            }


            // With no media path, the whole post_layout is hidden.
            if (mapItem.publications.mediaPath != null && mapItem.publications.mediaPath.isNotEmpty()) {

                //post
                if (mapItem.publications.mediaType == Publications.PHOTO_TYPE) {


                    val imageTopath = BaseWebService.getBaseImageUrl() + mapItem.publications.mediaPath


                    view.findViewById<RelativeLayout>(R.id.post_layout).visibility = View.VISIBLE
                    // The progress bar is visible only between the start of loading and its
                    // completion, failure or cancellation. A photo never shows the play button.
                    imageLoader.displayImage(imageTopath, view.findViewById<ImageView>(R.id.post_image), options1, object : ImageLoadingListener {
                        override fun onLoadingStarted(arg0: String, arg1: View) {
                            view.findViewById<ProgressBar>(R.id.progressBar1).visibility = View.VISIBLE
                        }

                        override fun onLoadingFailed(arg0: String, arg1: View, arg2: FailReason) {
                            view.findViewById<ProgressBar>(R.id.progressBar1).visibility = View.GONE

                        }

                        override fun onLoadingComplete(arg0: String, arg1: View, arg2: Bitmap) {
                            view.findViewById<ProgressBar>(R.id.progressBar1).visibility = View.GONE


                        }

                        override fun onLoadingCancelled(arg0: String, arg1: View) {
                            view.findViewById<ProgressBar>(R.id.progressBar1).visibility = View.GONE

                        }
                    })

                    view.findViewById<ImageView>(R.id.play_btn).visibility = View.GONE

                } else {
                    // For a video, the thumbnail path is built by swapping the extension for
                    // ".jpeg". For example, "v/abc.mp4" becomes "v/abc.jpeg", and a path with no
                    // dot, such as "clip", becomes "clip.jpeg".
                    var p = mapItem.publications.mediaPath
                    val lastIndexOfDot = p.lastIndexOf('.')
                    if (lastIndexOfDot >= 0) {
                        p = p.substring(0, lastIndexOfDot)
                    }
                    p = p + ".jpeg"
                    val imageTopath = BaseWebService.getBaseImageUrl() + p


                    view.findViewById<RelativeLayout>(R.id.post_layout).visibility = View.VISIBLE
                    imageLoader.displayImage(imageTopath, view.findViewById<ImageView>(R.id.post_image), options1, object : ImageLoadingListener {
                        override fun onLoadingStarted(arg0: String, arg1: View) {
                            view.findViewById<ProgressBar>(R.id.progressBar1).visibility = View.VISIBLE
                        }

                        override fun onLoadingFailed(arg0: String, arg1: View, arg2: FailReason) {
                            view.findViewById<ProgressBar>(R.id.progressBar1).visibility = View.GONE

                        }

                        override fun onLoadingComplete(arg0: String, arg1: View, arg2: Bitmap) {
                            view.findViewById<ProgressBar>(R.id.progressBar1).visibility = View.GONE
                            // The play button appears only after the thumbnail has loaded, so a
                            // failed thumbnail leaves no play button over an empty frame.
                            view.findViewById<ImageView>(R.id.play_btn).visibility = View.VISIBLE

                        }

                        override fun onLoadingCancelled(arg0: String, arg1: View) {
                            view.findViewById<ProgressBar>(R.id.progressBar1).visibility = View.GONE

                        }
                    })

                }

            } else {
                view.findViewById<RelativeLayout>(R.id.post_layout).visibility = View.GONE
            }



            // One try block covers the date and the geolocation. An exception from parsing the
            // date is logged, the rest of the block is skipped, and binding goes on with the share
            // section.
            try {
                val date = mapItem.publications.created

                if (date.isNotEmpty() && date != "null") {
                    val d = DateUtils.sdf_input.parse(date)
                    var time = DateUtils.sdf_output_publication_time.format(d)
                    // Every colon in the formatted time becomes "h", so a time such as 14:30 is
                    // shown as 14h30 inside the post_at string.
                    time = time.replace(":".toRegex(), "h")
                    view.findViewById<TextView>(R.id.date_tv).text = mActivity.getString(R.string.post_at, time)
                    view.findViewById<TextView>(R.id.desc_tv_publi).visibility = View.VISIBLE
                } else {
                    view.findViewById<TextView>(R.id.date_tv).visibility = View.INVISIBLE
                }


                // Both geolocation rows start hidden and are shown again below only when there is
                // something to put in them.
                view.findViewById<LinearLayout>(R.id.layout_geolocation_address).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.layout_geolocation).visibility = View.GONE

                if (mapItem.publications.geoLoc == "true") {


                    if (mapItem.publications.lati != null && mapItem.publications.lati.isNotEmpty() && mapItem.publications.longi != null && mapItem.publications.longi.isNotEmpty()) {

                        // Tapping the coordinates row or the address row opens ViewMapFragment for
                        // this publication in content_frame. The transaction is added to the back
                        // stack, so Back returns to this list.
                        val viewOnMapClickListener = View.OnClickListener {
                            val ft1 = mActivity.supportFragmentManager.beginTransaction()
                            val mViewMapFragment = ViewMapFragment.createInstance(mapItem.publications, NPConstants.FROM_MUR)
                            ft1.addToBackStack(null)
                            ft1.replace(R.id.content_frame, mViewMapFragment, "ViewMapFragment").commit()

                        }


                        // Each coordinate is cut to 8 characters, and a value of exactly "0.0" is
                        // left out. For example, lati "48.8566140" and longi "2.3522219" give
                        // "Lat. 48.85661  Lng. 2.352221".
                        var latilongi = ""
                        if (!TextUtils.isEmpty(mapItem.publications.lati) && mapItem.publications.lati != "0.0") {
                            latilongi += "Lat. " + if (mapItem.publications.lati.length > 8) mapItem.publications.lati.substring(0, 8) else mapItem.publications.lati
                        }
                        if (!TextUtils.isEmpty(mapItem.publications.longi) && mapItem.publications.longi != "0.0") {
                            latilongi = (latilongi
                                    + "  Lng. "
                                    + if (mapItem.publications.longi.length > 8) mapItem.publications.longi.substring(0, 8) else mapItem.publications.longi)
                        }
                        if (!TextUtils.isEmpty(latilongi)) {
                            view.findViewById<TextView>(R.id.tv_geo).text = latilongi
                            view.findViewById<LinearLayout>(R.id.layout_geolocation).visibility = View.VISIBLE
                            view.findViewById<LinearLayout>(R.id.layout_geolocation).setOnClickListener(viewOnMapClickListener)
                        } else
                            view.findViewById<LinearLayout>(R.id.layout_geolocation).visibility = View.GONE


                        //ADDRESS
                        val address = mapItem.publications.address
                        // A stored address is shown directly. Without one, the row stays hidden
                        // while AddressLoader fills address_tv from the coordinates, and the row
                        // appears only after loading completes.
                        if (!TextUtils.isEmpty(address)) {
                            view.findViewById<TextView>(R.id.address_tv).text = address
                            view.findViewById<LinearLayout>(R.id.layout_geolocation_address).setOnClickListener(viewOnMapClickListener)
                            view.findViewById<LinearLayout>(R.id.layout_geolocation_address).visibility = View.VISIBLE

                        } else {
                            view.findViewById<LinearLayout>(R.id.layout_geolocation_address).visibility = View.GONE

                            addressLoader.DisplayAddress(mapItem.publications.lati, mapItem.publications.longi, view.findViewById<TextView>(R.id.address_tv), object : AddressLoader.AddressLoadingListener {
                                override fun onLoadFailed() {
                                    view.findViewById<LinearLayout>(R.id.layout_geolocation_address).visibility = View.GONE
                                }

                                override fun onLoadCompleted() {
                                    view.findViewById<LinearLayout>(R.id.layout_geolocation_address).visibility = View.VISIBLE

                                }
                            })
                        }
                        //ADDRESS


                    }
                } else {
                    // This hides rl_location when geoLoc is not exactly "true". It is the only
                    // place in this method that sets rl_location.
                    view.findViewById<RelativeLayout>(R.id.rl_location).visibility = View.GONE
                }


            } catch (e: Exception) {
                Logger.e("LiveFilPopupFragment", "Exception", e)

            }

            // The department count is the number of receivers of the first observation only. It
            // takes part only in the empty-share test below.
            var countDepartment = 0
            if (mapItem.publications.observation != null && mapItem.publications.observation.size > 0) {
                val obs = mapItem.publications.observation[0]
                countDepartment = obs.listReceiver.size

            }


            val countGroupes = if (mapItem.publications.groupes == null) 0 else mapItem.publications.groupes.size
            val countChasses = if (mapItem.publications.hunts == null) 0 else mapItem.publications.hunts.size
            val countFriends = if (mapItem.publications.users == null) 0 else mapItem.publications.users.size
            val perso = mapItem.publications.share
            // A publication counts as not shared only when share is "0" and it has no groups,
            // hunts, users or observation receivers.
            val isEmtpy = (perso == "0" && countGroupes == 0 && countChasses == 0 && countFriends == 0 && countDepartment == 0)

            //Improving UI come SHARED
            if (isEmtpy) {
                view.findViewById<ImageView>(R.id.icon_share).setImageResource(R.drawable.ic_non_patageee)
                view.findViewById<TextView>(R.id.share_title).visibility = View.GONE
                view.findViewById<TextView>(R.id.tv_share).text = mActivity.getString(R.string.non_partagee)
                view.findViewById<TextView>(R.id.tv_share).visibility = View.VISIBLE

            } else {
                view.findViewById<ImageView>(R.id.icon_share).setImageResource(R.drawable.ic_mur_share)
                view.findViewById<TextView>(R.id.share_title).visibility = View.GONE
                view.findViewById<TextView>(R.id.tv_share).visibility = View.VISIBLE
                // A share value of "1" maps to entry 1 of publication_share_display and "3" maps
                // to entry 2. Any other value keeps whatever text tv_share already held.
                val shareDisplay: Array<String> = mActivity.resources.getStringArray(R.array.publication_share_display)
                if (mapItem.publications.share == "1") {
                    view.findViewById<TextView>(R.id.tv_share).text = shareDisplay[1]
                } else if (mapItem.publications.share == "3") {
                    view.findViewById<TextView>(R.id.tv_share).text = shareDisplay[2]
                }
                // Any direct users, groups or hunts replace the scope label with share_others. For
                // example, share "1" with two groups ends as share_others.
                var countShares = 0
                if (mapItem.publications.users != null) {
                    countShares += mapItem.publications.users.size
                }
                if (mapItem.publications.groupes != null) {
                    countShares += mapItem.publications.groupes.size
                }
                if (mapItem.publications.hunts != null) {
                    countShares += mapItem.publications.hunts.size
                }

                if (countShares > 0) {
                    view.findViewById<ImageView>(R.id.icon_share).setImageResource(R.drawable.ic_mur_share)
                    view.findViewById<TextView>(R.id.tv_share).setText(R.string.share_others)
                }
            }
            //Improving UI come OBSERVATION

            if (mapItem.publications.observation != null && mapItem.publications.observation.size > 0) {

                // The section is shown first and hidden again below if no tree text results.
                view.findViewById<LinearLayout>(R.id.ll_obs).visibility = View.VISIBLE
                // Receiver names are joined with ", " into strReceivers. That string is not placed
                // in any view by this method.
                var strReceivers = ""
                val observation = mapItem.publications.observation[0]
                val receivers = observation.listReceiver
                val receiverCount = receivers.size
                var i = 0
                while (i < receiverCount) {
                    strReceivers = strReceivers + if (i == receiverCount - 1) receivers[i].name else receivers[i].name + ", "
                    i++
                }

                var finalOBSTree = ""
                val trees = observation.trees
                val treeCount = trees.size
                i = 0
                while (i < treeCount) {
                    // Trees are joined with " / ", with no separator after the last one. For
                    // example, three trees A, B and C give "A / B / C".
                    finalOBSTree = finalOBSTree + if (i == treeCount - 1) trees[i] else trees[i].toString() + " / "
                    i++

                }



                if (!TextUtils.isEmpty(finalOBSTree)) {
                    view.findViewById<TextView>(R.id.tv_obs).text = finalOBSTree
                } else {
                    view.findViewById<LinearLayout>(R.id.ll_obs).visibility = View.GONE
                }


            } else {
                view.findViewById<LinearLayout>(R.id.ll_obs).visibility = View.GONE
            }


            // A publication the user has reported loses its settings button row.
            if (mapItem.publications.isReported) {
                view.findViewById<LinearLayout>(R.id.rl_setting_button).visibility = View.GONE
            } else {
                view.findViewById<LinearLayout>(R.id.rl_setting_button).visibility = View.VISIBLE
            }


            // This comparison ignores case, so "TRUE" also shows the button, while the geolocation
            // block above needs exactly "true".
            if (mapItem.publications.geoLoc.equals("true", ignoreCase = true)) {
                view.findViewById<RelativeLayout>(R.id.layout_button_aller).visibility = View.VISIBLE

            } else {
                view.findViewById<RelativeLayout>(R.id.layout_button_aller).visibility = View.GONE
            }

        }

    }

    /**
     * Every view type inflates the same single_chat_holder layout, which holds both the chat
     * bubbles and the publication card.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        return ItemHolder(parent.inflate(R.layout.single_chat_holder), mActivity, addressLoader)
    }

    override fun getItemCount(): Int {
        return liveHuntChatList.size
    }

    /**
     * An item whose type is neither discussion nor publication is not bound, so its row keeps
     * whatever the inflated layout shows.
     */
    override fun onBindViewHolder(parent: ItemHolder, position: Int) {
        if (liveHuntChatList[position].type == MapItem.TYPE_DISCUSSION)
            parent.bindChat(liveHuntChatList[position])
        else if (liveHuntChatList[position].type == MapItem.TYPE_PUBLICATION)
            parent.bindPubli(liveHuntChatList[position])

    }

    /**
     * The list is replaced by reference and every row is redrawn. Changes made later to the passed
     * list reach the adapter only on the next notify.
     */
    fun submitList(list: List<MapItem>) {
        Log.d("submitlist size", list.size.toString())
        liveHuntChatList = list
        notifyDataSetChanged()
    }

    /**
     * The id of an item is its position, so an item that moves in a new list gets a different id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position is its own view type, so a holder is only reused for the same position and a
     * new holder is inflated for every distinct position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
