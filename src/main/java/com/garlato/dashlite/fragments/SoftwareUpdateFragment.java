/*
 * Shows the software update screen by inflating its layout into the container; the fragment holds
 * no state and attaches no listeners.
 */
package com.garlato.dashlite.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlato.dashlite.R;

public class SoftwareUpdateFragment extends Fragment {
    public SoftwareUpdateFragment(){

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.software_update_fragment, container, false);
    }


}
