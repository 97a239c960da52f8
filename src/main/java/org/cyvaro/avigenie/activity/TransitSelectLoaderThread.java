/*
 * Collects the file name of each metroplex in list order and posts the names to
 * TransitSelectUiUpdate on the UI thread.
 */
package org.cyvaro.avigenie.activity;

import java.util.ArrayList;

import org.cyvaro.avigenie.transit.Metroplex;

/**
 * Background worker thread for loading transportation system names.
 * 
 */
final class TransitSelectLoaderThread extends Thread
{
    final TransitSelectActivity activity; TransitSelectLoaderThread(
        TransitSelectActivity a)
    {
        super();
        activity = a;
    }


    @Override
    public final void run()
    {
        final ArrayList<String> names = new ArrayList<String>();

        for(Metroplex m : activity.metroplexes)
        {
            names.add(m.fileName);
        }

        // If the thread was interrupted, nothing is posted, so the list stays empty and dialog 0
        // stays open.
        if(!isInterrupted
            ())
        {
            activity.runOnUiThread(new TransitSelectUiUpdate(this, names));
        }
    }


}
