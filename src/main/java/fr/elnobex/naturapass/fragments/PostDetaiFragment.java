/*
 * getInstance packs the publication, its group, its hunt and the origin into arguments, and
 * onCreate unpacks them into fields, two of them inherited from BaseFragment. onCreateView builds
 * a list whose non-selectable header is a publication row, with an adapter that reads comments
 * straight from the publication. The publication field is the one state everything shares: the
 * refresh, like and comment tasks change it on the main thread, then call showPublication, which
 * refills the header and tells the adapter. The header and adapter must exist before the first
 * showPublication, which runs before any task is started.
 */
package fr.elnobex.naturapass.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Comments;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.mur.LikesAmisFragment2;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

/**
 * One publication and its comments, laid over the screen that listed it: read again from the
 * server, it can be liked and its likers shown; a comment written at the bottom is sent, joins
 * the list, and the screen below is told (PreferenceManager.setCommentUpdated). isComments puts
 * the cursor in the comment field at once.
 */
public class PostDetaiFragment extends BaseFragment {

    /**
     * Read by the header, the adapter and all three tasks; replaced outright only when the refresh
     * finds it was opened by its id alone.
     */
    private Publications publication;
    /**
     * Kept when the argument is missing; passed on unchanged to the likers screen.
     */
    private int from = NPConstants.FROM_MUR;
    private boolean isComments;
    /**
     * The publication row above the comments; inflated once per view, then refilled in place on
     * every redraw.
     */
    private View header;
    private EditText etComment;
    private CommentAdapter adapter;

    /**
     * groupItem and lounge are stored into the inherited group and hunt fields and passed on to
     * the likers screen.
     */
    public static PostDetaiFragment getInstance(Publications publication, MesGroupItem groupItem, MesLounges lounge, int from, boolean isComments) {
        Bundle args = new Bundle();
        args.putParcelable("post", publication);
        args.putParcelable("groupObject", groupItem);
        args.putParcelable("chasseObject", lounge);
        args.putInt("from", from);
        args.putBoolean("isComments", isComments);
        PostDetaiFragment fragment = new PostDetaiFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is used without a null check, so the fragment must be created through
        // getInstance or this throws.
        publication = getArguments().getParcelable("post");
        groupObject = getArguments().getParcelable("groupObject");
        loungeObject = getArguments().getParcelable("chasseObject");
        from = getArguments().getInt("from", NPConstants.FROM_MUR);
        isComments = getArguments().getBoolean("isComments");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.post_detail_fragment, container, false);
        handleUnexpectedClick(view);
        ListView lstComments = (ListView) view.findViewById(R.id.lst_comments);
        // The row is inflated against the list so its layout params fit a list item, but it is not
        // attached here.
        header = inflater.inflate(R.layout.new_publication_listitem, lstComments, false);
        // The shared row layout carries a settings button that has no use on this screen.
        header.findViewById(R.id.ll_setting_button).setVisibility(View.GONE);
        // Added before setAdapter, which older platform versions require; the false flag keeps the
        // header from being selected like a comment.
        lstComments.addHeaderView(header, null, false);
        adapter = new CommentAdapter(mActivity);
        lstComments.setAdapter(adapter);
        etComment = (EditText) view.findViewById(R.id.et_comment);

        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });
        view.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        header.findViewById(R.id.like_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                like();
            }
        });
        // With no likes there is no one to list, so tapping the likers text or the count likes the
        // publication instead.
        View.OnClickListener likers = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (publication.getLikesCount() > 0)
                    showLikers();
                else
                    like();
            }
        };
        header.findViewById(R.id.ll_liked_users).setOnClickListener(likers);
        header.findViewById(R.id.total_likes_tv).setOnClickListener(likers);

        setupViews(view, true);
        // Draws the publication as it was passed in, so the screen is filled before the refresh
        // answers, or for good when offline.
        showPublication();
        if (isComments)
            etComment.requestFocus();
        // Offline, no refresh is tried and the passed-in data stays on screen.
        if (InternetConnection.isConnected(mActivity))
            new GetPostDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    private void showPublication() {
        showPublication(this, header, publication);
        // The adapter keeps no copy of the comments, so it must be told whenever the publication's
        // list may have changed.
        adapter.notifyDataSetChanged();
    }

    private void like() {
        if (InternetConnection.isConnected(mActivity))
            new LikeDoInBackround(this, publication, new Runnable() {
                @Override
                public void run() {
                    showPublication();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            showToastNoNetwork();
    }

    private void showLikers() {
        // The likers screen is added over content_frame rather than replacing this one, and goes
        // on the back stack so Back returns here.
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.add(R.id.content_frame, LikesAmisFragment2.getInstance(publication.getPostId(), groupObject, loungeObject, from), "LikesAmisFragment").commit();
    }

    private void sendComment() {
        // Surrounding spaces are trimmed, and a blank comment is dropped silently with no request
        // and no message.
        String content = etComment.getText().toString().trim();
        if (TextUtils.isEmpty(content))
            return;
        if (InternetConnection.isConnected(mActivity))
            new PostCommentDoInBackground(content).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            showToastNoNetwork();
    }

    /**
     * Fills a publication row (new_publication_listitem): its author, date, text, photo, likes and
     * comments. The wall's rows and this screen's head share it.
     */
    public static void showPublication(BaseFragment fragment, View row, Publications post) {
        // The name is the first name plus the last name only when one exists, for example "Jean"
        // with no last name gives "Jean". Newlines in the text become line breaks before
        // Html.fromHtml, which would otherwise fold them into spaces.
        String firstName = TextUtils.isEmpty(post.getOwnerFirstName()) ? "" : post.getOwnerFirstName();
        ((TextView) row.findViewById(R.id.username_tv)).setText(TextUtils.isEmpty(post.getOwnerLastName()) ? firstName : firstName + " " + post.getOwnerLastName());
        ((TextView) row.findViewById(R.id.date_tv)).setText(postedAt(fragment, post.getCreated()));
        ((TextView) row.findViewById(R.id.desc_tv)).setText(post.getContent() == null ? ""
                : Html.fromHtml(CommonMethods.unescapeText(post.getContent().replaceAll("\n", "<br/>"))));
        // Image URLs are the service's base URL joined to the relative path the publication holds.
        fragment.imageLoader.displayImage(BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture(), (ImageView) row.findViewById(R.id.profile_image));

        // With no media path the whole media block is hidden; the play button appears for any
        // media type other than photo.
        boolean hasMedia = !TextUtils.isEmpty(post.getMediaPath());
        row.findViewById(R.id.post_layout).setVisibility(hasMedia ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.play_btn).setVisibility(hasMedia && !Publications.PHOTO_TYPE.equals(post.getMediaType()) ? View.VISIBLE : View.GONE);
        if (hasMedia)
            fragment.imageLoader.displayImage(BaseWebService.getBaseImageUrl() + post.getMediaPath(), (ImageView) row.findViewById(R.id.post_image));

        // The likers sentence depends on the count: 0 gives a fixed text, 1 and 2 or 3 each have
        // their own format, and 4 has another.
        int likes = post.getLikesCount();
        TextView likedUsers = (TextView) row.findViewById(R.id.txt_liked_users);
        // Above four, the format also takes the count minus three, so 7 likes passes 4 as the
        // number of others after the names.
        if (likes == 0)
            likedUsers.setText(R.string.user_liked_publication_0);
        else if (likes > 4)
            likedUsers.setText(Html.fromHtml(fragment.getString(R.string.user_liked_publication_4, post.getLikedUsers(), likes - 3)));
        else
            likedUsers.setText(Html.fromHtml(fragment.getString(likes == 4 ? R.string.user_liked_publication_3
                    : likes > 1 ? R.string.user_liked_publication_2 : R.string.user_liked_publication_1, post.getLikedUsers())));
        ((TextView) row.findViewById(R.id.total_likes_tv)).setText(String.valueOf(likes));
        ((TextView) row.findViewById(R.id.total_comments_tv)).setText(String.valueOf(post.getTotalcomments()));
        ((ImageView) row.findViewById(R.id.like_image)).setImageResource(post.isUserLike() ? R.drawable.ic_mur_love : R.drawable.ic_mur_un_love);
    }

    /**
     * Parses the server's timestamp and formats it as a publication time with ":" turned into "h",
     * so 14:30 reads 14h30; a null or unparsable value gives an empty string.
     */
    private static String postedAt(BaseFragment fragment, String created) {
        try {
            String time = DateUtils.sdf_output_publication_time.format(DateUtils.sdf_input.parse(created));
            return fragment.getString(R.string.post_at, time.replace(":", "h"));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Likes the publication, or takes the like back when the user likes it already; the
     * publication then counts it (the user first among its likers) and onDone runs.
     */
    public static class LikeDoInBackround extends AsyncTask<Void, Void, WebResponse> {

        /**
         * The task works on the caller's Publications object itself, so the caller sees the
         * changes once onDone runs.
         */
        private final BaseFragment fragment;
        private final Publications post;
        private final Runnable onDone;
        private final String url;

        public LikeDoInBackround(BaseFragment fragment, Publications post, Runnable onDone) {
            this.fragment = fragment;
            this.post = post;
            this.onDone = onDone;
            // The URL is fixed here from the like state at construction: an existing like is
            // deleted under the plain path, and a new one is posted under the v2 path.
            String publication = fragment.getString(R.string.getpublications_url) + "/" + post.getPostId() + "/";
            url = post.isUserLike() ? publication + fragment.getString(R.string.delete_like_url) : "v2/" + publication + fragment.getString(R.string.v2_likes_url);
        }

        @Override
        protected void onPreExecute() {
            fragment.showProgressDialog(true);
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            // Reads isUserLike again; the verb matches the URL chosen earlier because this task
            // only flips the flag later, in onPostExecute.
            return post.isUserLike() ? BaseWebService.getInstance().delete(url) : BaseWebService.getInstance().post(url, null);
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            // Once the fragment is detached, no view or dialog is touched.
            if (!fragment.isAdded())
                return;
            fragment.showProgressDialog(false);
            // On any non-200 answer the server's text is shown and the publication keeps its old
            // like state.
            if (response.code != 200) {
                fragment.showToast(response.content);
                return;
            }
            Context context = fragment.getContext();
            // The user's own name is built the way it appears in the likers list so it can be cut
            // out of it.
            String me = PreferenceManager.getFirstName(context) + " " + PreferenceManager.getLastName(context);
            // The "name, " form is removed first, so the comma does not stay behind. For example,
            // "Jean Dupont, Marie Roy" without "Jean Dupont" gives "Marie Roy".
            String others = post.getLikedUsers().replace(me + ", ", "").replace(me, "");
            // The flag is flipped first because the count and the list below branch on the new
            // state. Unliking 2 gives 1 and "Marie Roy"; liking again gives 2 and "Jean Dupont,
            // Marie Roy".
            post.setIsUserlike(!post.isUserLike());
            post.setLikesCount(post.getLikesCount() + (post.isUserLike() ? 1 : -1));
            post.setLikedUsers(!post.isUserLike() ? others : TextUtils.isEmpty(others) ? me : me + ", " + others);
            onDone.run();
        }
    }

    /**
     * Reads the publication again: its comments as they are on the server, or the whole
     * publication when only its id was given.
     */
    private class GetPostDoInBackground extends AsyncTask<Void, Void, Publications> {

        /**
         * A non-200 answer or any parse error yields null, which onPostExecute ignores, so the
         * shown data stays.
         */
        @Override
        protected Publications doInBackground(Void... params) {
            try {
                WebResponse response = BaseWebService.getInstance().get("v2/" + getString(R.string.getpublications_url) + "/" + publication.getPostId());
                if (response.code == 200)
                    return DataParseUtils.parsePublication(new JSONObject(response.content).getJSONObject("publication"));
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Publications fresh) {
            if (fresh == null || !isAdded())
                return;
            // opened by its id alone (a notification, a push): the publication as read
            if (publication.getOwnerId() == null)
                publication = fresh;
            publication.setComments(fresh.getComments());
            publication.setTotalComments(fresh.getTotalcomments());
            showPublication();
        }
    }

    /**
     * Sends a comment as {"comment":{"content":…}} with its emoji encoded, then adds it to the
     * shown list.
     */
    private class PostCommentDoInBackground extends AsyncTask<Void, Void, WebResponse> {

        private final String content;

        PostCommentDoInBackground(String content) {
            this.content = content;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            try {
                JSONObject comment = new JSONObject();
                comment.put("content", EmojiTextUtils.encodeEmoji(content));
                JSONObject body = new JSONObject();
                body.put("comment", comment);
                return BaseWebService.getInstance().post("v2/" + getString(R.string.getpublications_url) + "/" + publication.getPostId() + "/comments", body.toString());
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
                // Building the body or sending it failed; an empty response goes to onPostExecute
                // in place of a server answer.
                return new WebResponse();
            }
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            // Once the fragment is detached, no view or dialog is touched.
            if (!isAdded())
                return;
            showProgressDialog(false);
            if (response.code != 200) {
                showToast(response.content);
                return;
            }
            try {
                JSONObject answer = new JSONObject(response.content);
                // The comment is added only when the answer carries one that parses; it is
                // appended after the comments already shown.
                Comments comment = answer.has("comment") ? DataParseUtils.parseComment(answer.getJSONObject("comment"), publication.getPostId()) : null;
                if (comment != null)
                    publication.getComments().add(comment);
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            // The total rises by one on every 200 answer, even when no comment could be read, so
            // the count can run ahead of the list.
            publication.setTotalComments(publication.getTotalcomments() + 1);
            // Sets the shared flag that tells the screen underneath a comment was added.
            PreferenceManager.setCommentUpdated(true, mActivity);
            // The field is cleared and the keyboard hidden only after success, so a failed send
            // keeps the typed text.
            etComment.setText("");
            hideKeyboard();
            showPublication();
        }
    }

    /**
     * Built without its own storage: count and items come from the current publication's comment
     * list, so they follow a replaced publication and need that list to be non-null.
     */
    private class CommentAdapter extends ArrayAdapter<Comments> {

        CommentAdapter(Context context) {
            super(context, R.layout.post_comment_row);
        }

        @Override
        public int getCount() {
            return publication.getComments().size();
        }

        @Override
        public Comments getItem(int position) {
            return publication.getComments().get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is refilled in full, so nothing from its previous comment shows
            // through.
            View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.post_comment_row, parent, false);
            Comments comment = getItem(position);
            ((TextView) row.findViewById(R.id.username_tv)).setText(comment.getOwnerFirstName() + " " + comment.getOwnerLastName());
            ((TextView) row.findViewById(R.id.date_tv)).setText(postedAt(PostDetaiFragment.this, comment.getCreated()));
            ((TextView) row.findViewById(R.id.desc_tv)).setText(CommonMethods.unescapeText(comment.getContent()));
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + comment.getOwnerProfilePicture(), (ImageView) row.findViewById(R.id.profile_image));
            // Applies the fragment's fonts to each row as it is bound, since recycled and new rows
            // both come through here.
            overrideFonts(row);
            return row;
        }
    }
}
