package com.privonix.touch.android.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privonix.touch.android.fragments.BaseFragment;

public class FragmentUtils
{
    /** Finds the fragment in the manager by the given id. Casts it to BaseFragment and returns it */
    public static BaseFragment findFragment(FragmentManager manager, int fragmentId)
    {
        Fragment fragment = manager.findFragmentById(fragmentId);
        if (fragment == null)
            return null;

        return (BaseFragment)fragment;
    }

    /** Pops the back stack to the given index. Does nothing if the stack has no entry at the given index */
    public static void popBackStack(FragmentManager fragmentManager, int stackIndex)
    {
        int currentStackCount = fragmentManager.getBackStackEntryCount();
        // An index at or past the count has no entry, which also covers the default
        // Integer.MAX_VALUE.
        if (currentStackCount <= stackIndex)
            return;

        FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(stackIndex);
        // Inclusive pop removes the entry at stackIndex too, leaving exactly stackIndex entries;
        // for index 0 that empties the stack.
        fragmentManager.popBackStack(backStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public static void showFragment(FragmentManager manager, BaseFragment toAdd, int containerId,
                                    boolean addToBackStack, boolean clearBackStack)
    {
        TransactionParams params = new TransactionParams(manager, toAdd, containerId);
        params.addToBackStack = addToBackStack;
        if (clearBackStack)
            params.stackIndex = 0;

        showFragment(params);
    }

    public static void showFragment(TransactionParams transactionParams)
    {
        //we need to make sure the count is the same as the given one, otherwise the added fragment will be added on top of other ones
        int currentStackCount = transactionParams.fragmentManager.getBackStackEntryCount();
        // While the stack is deeper than the target, the add is deferred and the stack popped; the
        // deferred call runs this method again once the depth is reached.
        if (currentStackCount > transactionParams.stackIndex)
        {
            //register to update once all the previous transactions are completed
            FragmentAdderController.getInstance().postAdd(transactionParams);

            //pop all the transactions to the current one
            popBackStack(transactionParams.fragmentManager, transactionParams.stackIndex);
            return;
        }

        if (transactionParams.tag == null)
            transactionParams.tag = transactionParams.fragment.getClass().getName();

        FragmentTransaction transaction = transactionParams.fragmentManager.beginTransaction();
        transaction.replace(transactionParams.containerId, transactionParams.fragment, transactionParams.tag);

        if (transactionParams.addToBackStack)
            transaction.addToBackStack(transactionParams.tag);

        if (transactionParams.primaryNavigation)
            transaction.setPrimaryNavigationFragment(transactionParams.fragment);

        // Allowing state loss lets a deferred add run from a back stack callback even after the
        // state has been saved.
        transaction.commitAllowingStateLoss();
    }

    public static class TransactionParams
    {
        public boolean primaryNavigation;
        public FragmentManager fragmentManager;
        public BaseFragment fragment;
        public String tag;
        public boolean addToBackStack;
        /**
         * The default means no popping is needed; 0 clears the whole stack before the fragment is
         * added.
         */
        public int stackIndex = Integer.MAX_VALUE; //defines the index in the transaction stack where the fragment should be added
        public int containerId;

        public TransactionParams(FragmentManager fragmentManager, BaseFragment fragment, int containerId)
        {
            this.fragmentManager = fragmentManager;
            this.fragment = fragment;
            this.containerId = containerId;
        }
    }
}
