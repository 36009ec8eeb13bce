/*
 * Defers showing a fragment until its manager's back stack has been popped down to the requested
 * index. FragmentUtils.showFragment hands its parameters to postAdd, which keeps at most one
 * waiting adder per manager in a shared list. Each adder listens for back stack changes; once the
 * count is low enough, it unregisters itself and calls showFragment again.
 */
package com.privonix.touch.android.utils;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

class FragmentAdderController
{
    private static FragmentAdderController instance;

    static FragmentAdderController getInstance()
    {
        if (instance == null)
            instance = new FragmentAdderController();

        return instance;
    }

    private ArrayList<PostFragmentAdder> registeredFragmentAdders;

    private FragmentAdderController()
    {
        registeredFragmentAdders = new ArrayList<>();
    }

    void postAdd(FragmentUtils.TransactionParams transactionParams)
    {
        //drop any old adder still waiting on this manager
        for (int i = 0, len = registeredFragmentAdders.size(); i < len;  i++)
        {
            PostFragmentAdder adder = registeredFragmentAdders.get(i);
            if (adder.transactionParams.fragmentManager.equals(transactionParams.fragmentManager))
            {
                adder.unregister();
                // Leaving the loop right away matters: unregister removes the entry from the list,
                // so continuing with the old length would read past its end.
                break;
            }
        }

        PostFragmentAdder fragmentAdder = new PostFragmentAdder(transactionParams);
        fragmentAdder.register();
    }


    /*------------------------------------------ POST ADD HELPER CLASS --------------------------------------------*/
    private class PostFragmentAdder implements FragmentManager.OnBackStackChangedListener
    {
        FragmentUtils.TransactionParams transactionParams;

        PostFragmentAdder(FragmentUtils.TransactionParams transactionParams)
        {
            this.transactionParams = transactionParams;
        }

        void register()
        {
            transactionParams.fragmentManager.addOnBackStackChangedListener(this);
            registeredFragmentAdders.add(this);
        }

        void unregister()
        {
            transactionParams.fragmentManager.removeOnBackStackChangedListener(this);
            registeredFragmentAdders.remove(this);
        }

        @Override
        public void onBackStackChanged()
        {
            int currentStackCount = transactionParams.fragmentManager.getBackStackEntryCount();
            // Example: with stackIndex 0 and three entries, the pop leaves a count of 0, which
            // passes this check; because the adder unregisters first, the replace that
            // showFragment commits does not trigger it again.
            if (currentStackCount <= transactionParams.stackIndex)
            {
                unregister();
                FragmentUtils.showFragment(transactionParams);
            }
        }
    }
}
