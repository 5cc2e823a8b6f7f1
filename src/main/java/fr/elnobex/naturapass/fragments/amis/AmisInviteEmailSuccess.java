/*
 * Shows the result after an email invitation was sent. Its already-selected button returns to the
 * fragment named "AmisInvitePrepareEmailFragment". Building the view also stores true under the
 * boolean preference "refresh_inviter_amis".
 */
package fr.elnobex.naturapass.fragments.amis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;

public class AmisInviteEmailSuccess extends AmisBaseFragment
{

	private View rootView;
	private TextView intro_tv, title_tv;
	private RelativeLayout layout_publier;;
	
	public AmisInviteEmailSuccess()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.invite_email_result_layout, null);
        setupMenuBar(rootView, 1);
        
        intro_tv = (TextView) rootView.findViewById(R.id.intro_tv);
        title_tv = (TextView) rootView.findViewById(R.id.title_tv);
        
        // The layout's btn_suivant view is used here and shown selected from the start, since
        // nothing has to be entered on this screen.
        layout_publier = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        layout_publier.setSelected(true);
        layout_publier.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Navigates back through the activity by fragment name instead of popping a fixed
				// number of back-stack entries.
				mActivity.returnFragmentByName("AmisInvitePrepareEmailFragment");
			}
		});
    
        setupViews(rootView, true);
		
        title_tv.setTypeface(helevita_bold);  
        
        showRequestCount();
        // Written every time the view is created, which includes coming back to this screen from
        // the back stack.
        PreferenceUtils.saveBoolean("refresh_inviter_amis", true, mActivity);
        return rootView;
    }

}
