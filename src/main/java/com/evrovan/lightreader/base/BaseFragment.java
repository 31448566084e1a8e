/*
 * Base support fragment that logs its lifecycle callbacks, tracks whether it is resumed, and
 * forwards activity-level calls to the host activity, doing nothing when detached. When the host
 * is a BaseActivity, startActivityForResult puts an int array into the intent that locates this
 * fragment in its nesting of fragment managers. The array runs from the activity's top-level list
 * down to this fragment, and every parent fragment on the way must also be a BaseFragment.
 */
package com.evrovan.lightreader.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltevel.common.util.LoggerInternal;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment {

    public static final String TAG = "pageTag";
    /**
     * With this set to true, lifecycle logging depends only on LoggerInternal.isShowLog.
     */
    public static final boolean SHOW_LIFE_CYCLE = true;

    private boolean mIsInFront;

    /**
     * Intent extra key under which the fragment's index path is stored.
     */
    public static  final String KEY_INDEX_ARRAY = "fragment_index_array";
    public boolean isInFront() {
        return mIsInFront;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        log("onAttach");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log("onCreateView");
        // Provides no view; subclasses that show content override this.
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        log("onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        log("onDetach");
    }

    private void log(String msg) {
        if (LoggerInternal.isShowLog() && SHOW_LIFE_CYCLE) {
            // The hash code is appended to the class name so two instances of the same fragment
            // class can be told apart in the log.
            LoggerInternal.d(TAG, getClass().getSimpleName() + hashCode() + " " + msg);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsInFront = true;
        log("onResume");
    }

    private String getFragName() {
        return this.getClass().getName();
    }


    @Override
    public void onPause() {
        super.onPause();
        mIsInFront = false;
        log("onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy");
    }

    public boolean isOpenSogouMTA() {
        return true;
    }


    /**
     * Other hosts get the intent unchanged; both branches start through the fragment's own method,
     * so the result is delivered to this fragment.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        if (getActivity() instanceof BaseActivity) {
            int[] array = getIndexArray();
            intent.putExtra(KEY_INDEX_ARRAY, array);
            super.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Each pass stores the child's position in its parent's child manager and steps one level up,
     * so the list runs innermost first; indexOf gives -1 for a fragment that is not in the list.
     * The copy reverses the list into slots 1..size, and slot 0 gets the outermost fragment's
     * index in the activity's manager. Example: this fragment at index 2 inside a parent at index
     * 1 gives the list [2] and the array [1, 2].
     */
    private int[] getIndexArray() {
        List<Integer> indexList = new ArrayList<Integer>();
        Fragment child = this;
        Fragment parent = getParentFragment();
        while (parent != null) {
            if (parent instanceof BaseFragment) {
                List<Fragment> fragments = parent.getChildFragmentManager().getFragments();
                int index = fragments.indexOf(child);
                indexList.add(index);
                child = parent;
                parent = child.getParentFragment();
            } else {
                // fragment继承问题，父级Fragment没有实现BaseFragment
                throw new IllegalStateException("BaseFragment的parent不是BaseFragment，不能使用startActivityForResult");
            }
        }
        int size = indexList.size();
        int[] array = new int[size + 1];
        for (int i = 0; i < size; ++i) {
            array[i + 1] = indexList.get(size - i - 1);
        }
        //最顶层Fragment的index
        array[0] = getActivity().getSupportFragmentManager().getFragments().indexOf(child);
        return array;
    }

    /**
     * Returns null when detached; the forwarding methods below use the same guard and do nothing
     * instead.
     */
    public Intent getIntent() {
        if (getActivity() != null) {
            return getActivity().getIntent();
        }
        return null;
    }

    /**
     * Searches only this fragment's own view tree, and returns null while getView is null.
     */
    public View findViewById(int id) {
        View view = getView();
        if (view != null) {
            return view.findViewById(id);
        }
        return null;
    }

    public void sendBroadcast(Intent intent) {
        if (getActivity() != null) {
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Sets the host activity's result, so it reaches whoever started that activity.
     */
    public final void setResult(int resultCode, Intent data) {
        if (getActivity() != null) {
            getActivity().setResult(resultCode, data);
        }
    }

    public void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
