/*
 * Base for the sub-screen fragments: keeps the attached context in mContext from onAttach on, and
 * routes onCreateView through the abstract createView. The view createView returns is stored in
 * mRootView, which onDestroy clears. Subclasses test mRootView for null so they inflate only once
 * per instance.
 */
package com.xiaomi.misubscreenui.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.xiaomi.misubscreenui.utils.LogUtil;

public abstract class BaseFragment extends Fragment implements ISubScreenView {
    protected Context mContext;
    protected View mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public Context getApplicationContext() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            return activity.getApplicationContext();
        }
        return null;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(BaseFragment.class, "onCreateView");
        // Overwrites mRootView with whatever createView returns; subclasses that reuse a non-null
        // mRootView hand it back unchanged.
        mRootView = createView(inflater, container, savedInstanceState);
        return mRootView;
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRootView = null;
    }

}
