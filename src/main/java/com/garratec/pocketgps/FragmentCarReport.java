/*
 * Inflates the car report layout and stores the car Bundle handed in through setCarInfo. It offers
 * the same setCarInfo and setCarRealInfo entry points as FragmentCarInfo, so a host can pass both
 * fragments the same data.
 */
package com.garratec.pocketgps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garratec.model.CarRealInfo;

public class FragmentCarReport extends Fragment {
    /**
     * Kept as given by setCarInfo; no view here is filled from it.
     */
    private Bundle mCarInfo=null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_car_report, container, false);
    }

    public void setCarInfo(Bundle info)
    {
        mCarInfo=info;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    public void setCarRealInfo(CarRealInfo info)
    {

    }
}
