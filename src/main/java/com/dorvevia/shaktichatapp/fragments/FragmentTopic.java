/*
 * Shows FriendListActivity.topicAdapter in a RecyclerView, or "No Broadcast Available" when
 * FriendListActivity.itemiListTopic is empty. Like the contact and group screens, it inflates
 * R.layout.fragment_contact and sets its own empty text. onCreateView attaches the adapter and
 * picks the starting view; the public showList and showMessage swap visibility later. The static
 * mRecyclerView refers to the most recently created instance's list.
 */
package com.dorvevia.shaktichatapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvevia.shaktichatapp.FriendListActivity;
import com.dorvevia.shaktichatapp.R;

public class FragmentTopic extends Fragment
{
    Context mContext;
    /**
     * Stays null until onCreateView, which makes early showList or showMessage calls no-ops.
     */
    View windows;
    public static RecyclerView mRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        mContext = getActivity().getApplicationContext();
        windows = inflater.inflate(R.layout.fragment_contact, container, false);
        TextView tv = (TextView) windows.findViewById(R.id.report_noreport);
        tv.setText("No Broadcast Available");
        mRecyclerView = (RecyclerView) windows.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(FriendListActivity.topicAdapter);

        // Decides only the initial view; each method leaves exactly one of the two views visible.
        if(FriendListActivity.itemiListTopic.size() == 0){
            showMessage();
        }else{
            showList();
        }
        return windows;
    }



    public void showList(){
        if(windows != null){
            windows.findViewById(R.id.report_noreport).setVisibility(View.GONE);
            windows.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
        }
    }


    public void showMessage(){
        if(windows != null){
            windows.findViewById(R.id.recycler_view).setVisibility(View.GONE);
            windows.findViewById(R.id.report_noreport).setVisibility(View.VISIBLE);
        }
    }

}
