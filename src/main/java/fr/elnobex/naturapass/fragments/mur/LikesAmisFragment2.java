package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The people who like a publication, laid over the wall that lists it (added, not replacing it),
 * as the server lists them (v2/publications/{id}/likes).
 */
public class LikesAmisFragment2 extends BaseFragment {

    private final ArrayList<FriendsList> likers = new ArrayList<>();
    private LikerAdapter adapter;
    private String postId;

    public static LikesAmisFragment2 getInstance(String postId, MesGroupItem mesGroupItem, MesLounges mesLounges, int from) {
        Bundle bundle = new Bundle();
        bundle.putString("member_id", postId);
        bundle.putInt("from", from);
        bundle.putParcelable("groupObject", mesGroupItem);
        bundle.putParcelable("chasseObject", mesLounges);
        LikesAmisFragment2 instance = new LikesAmisFragment2();
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postId = getArguments().getString("member_id");
        groupObject = getArguments().getParcelable("groupObject");
        loungeObject = getArguments().getParcelable("chasseObject");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mur_amis, container, false);
        handleUnexpectedClick(view);
        view.findViewById(R.id.rl_content).setVisibility(View.GONE);
        TextView tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
        tvTitle.setText(R.string.like_friends);
        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });
        ExpandableHeightListView lstLikers = (ExpandableHeightListView) view.findViewById(R.id.lst_amis);
        adapter = new LikerAdapter(mActivity);
        lstLikers.setAdapter(adapter);
        setupViews(view, true);
        tvTitle.setTypeface(helevita_bold);
        if (ConnectivityUtils.isConnected(mActivity))
            new GetLikersDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            showToastNoNetwork();
        return view;
    }

    private class GetLikersDoInBackground extends AsyncTask<Void, Void, WebResponse> {

        private final ArrayList<FriendsList> found = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            WebResponse response = new WebResponse();
            try {
                response = BaseWebService.getInstance().get("v2/publications/" + postId + "/likes");
                if (response.code == 200) {
                    JSONArray likes = new JSONObject(response.content).getJSONArray("likes");
                    for (int i = 0; i < likes.length(); i++) {
                        FriendsList liker = DataParseUtils.parseFriendsList(likes.getJSONObject(i));
                        if (liker != null)
                            found.add(liker);
                    }
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            if (!isAdded())
                return;
            showProgressDialog(false);
            if (response.code != 200)
                showToast(response.content);
            likers.clear();
            likers.addAll(found);
            adapter.notifyDataSetChanged();
        }
    }

    private class LikerAdapter extends ArrayAdapter<FriendsList> {

        LikerAdapter(Context context) {
            super(context, R.layout.mur_amis_row, likers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.mur_amis_row, parent, false);
            FriendsList liker = getItem(position);
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + liker.getProfilepicture(), (ImageView) row.findViewById(R.id.icon));
            ((TextView) row.findViewById(R.id.title)).setText(liker.getFullname());
            row.findViewById(R.id.add_icon).setVisibility(View.GONE);
            overrideFonts(row);
            return row;
        }
    }
}
