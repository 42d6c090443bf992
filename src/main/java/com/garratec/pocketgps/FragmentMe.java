/*
 * Shows the signed-in user's name and company on a profile screen and turns six tappable rows into
 * launchers for other screens. The layout is inflated in onCreateView. The views are looked up and
 * the click listeners attached in onActivityCreated, once that view exists. onResume then fills
 * the two text fields from MainActivity.loginUser. Each listener starts its target activity with
 * an explicit Intent that carries no extras.
 */
package com.garratec.pocketgps;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class FragmentMe extends Fragment {
    /**
     * These views stay null until onActivityCreated finds them in the inflated layout, so no
     * method may touch them before that callback has run.
     */
    private TextView txtUserName = null;
    private TextView txtCompany = null;
    private RelativeLayout layoutUser = null;
    private RelativeLayout layoutHold = null;
    private RelativeLayout layoutSettings = null;
    private RelativeLayout layoutFeedback = null;
    private RelativeLayout layoutLinkus = null;
    private RelativeLayout layoutAbout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_me, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() returns the view built in onCreateView, which has already run at this point,
        // so every lookup below searches that layout.
        View view = getView();
        txtUserName = (TextView)view.findViewById(R.id.txt_me_username);
        txtCompany = (TextView)view.findViewById(R.id.txt_me_holdname);
        layoutUser = (RelativeLayout)view.findViewById(R.id.rl_me_user);
        layoutHold = (RelativeLayout)view.findViewById(R.id.rl_me_hold);
        layoutSettings = (RelativeLayout)view.findViewById(R.id.rl_me_settings);
        layoutFeedback = (RelativeLayout)view.findViewById(R.id.rl_me_feedback);
        layoutLinkus = (RelativeLayout)view.findViewById(R.id.rl_me_linkus);
        layoutAbout = (RelativeLayout)view.findViewById(R.id.rl_me_about);
        // The listener fields are set by field initializers when the fragment is constructed, so
        // they are already non-null when attached here.
        layoutUser.setOnClickListener(onLayoutUserClick);
        layoutHold.setOnClickListener(onLayoutHoldClick);
        layoutSettings.setOnClickListener(onLayoutSettingsClick);
        layoutFeedback.setOnClickListener(onLayoutFeedbackClick);
        layoutLinkus.setOnClickListener(onLayoutLinkusClick);
        layoutAbout.setOnClickListener(onLayoutAboutClick);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no logged-in user the fields keep whatever the layout shows. Otherwise they are
        // re-read on every resume, so a name or company changed on another screen appears when
        // this fragment returns to the foreground.
        if (MainActivity.loginUser == null) {
            return;
        }
        setLoginUserInfo();
    }

    /**
     * Needs loginUser to be non-null and the text views to be found. onResume checks the first,
     * and the fragment lifecycle runs onActivityCreated before onResume.
     */
    private void setLoginUserInfo() {
        txtUserName.setText(MainActivity.loginUser.userName);
        txtCompany.setText(MainActivity.loginUser.company);
    }

    /**
     * Each of the six row listeners builds an explicit Intent and starts one activity. The first
     * two use the hosting activity as context, and the rest use the root view's context.
     */
    private View.OnClickListener onLayoutUserClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), UserActivity.class);
            startActivity(intent);
        }
    };
    
    private View.OnClickListener onLayoutHoldClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), CompanyActivity.class);
            startActivity(intent);
        }
    };
    
    private View.OnClickListener onLayoutSettingsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getView().getContext(), SettingsActivity.class);
            startActivity(intent);
        }
    };
    
    private View.OnClickListener onLayoutFeedbackClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getView().getContext(), FeedbackActivity.class);
            startActivity(intent);
        }
    };
    
    private View.OnClickListener onLayoutLinkusClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getView().getContext(), LinkusActivity.class);
            startActivity(intent);
        }
    };
    
    private View.OnClickListener onLayoutAboutClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getView().getContext(), AboutActivity.class);
            startActivity(intent);
        }
    };
}
