/*
 * Fetches place details for the search text on a background thread and stores them in the shared
 * search object.
 */
package org.cyvaro.avigenie.activity;

import org.cyvaro.avigenie.geo.PlacesApi;

final class LandmarkLoaderThread extends Thread
{
    final AbstractLandmarksActivityHelper helper;
          LandmarkSearchHelper task;

    public LandmarkLoaderThread(
        AbstractLandmarksActivityHelper a, LandmarkSearchHelper search)
    {
        super();
        helper = a;
        task  = search;
    }


    @Override
    public final void run()
    {
        final PlacesApi api   = new PlacesApi();
        // Nothing signals completion; details is set only once getDetails returns.
        task.details = api.getDetails(task.text);
    }

}
