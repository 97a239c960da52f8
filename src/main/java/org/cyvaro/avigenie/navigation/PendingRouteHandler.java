/*
 * Handles message 0, which RouteTask posts after a cancelled calculation finishes. It frees the
 * controller's task slot and, if a request was queued meanwhile, starts it on a new RouteTask.
 */
package org.cyvaro.avigenie.navigation;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

/**
 * Starts a pending route request once a cancelled route task has finished.
 */
final class PendingRouteHandler extends Handler {
	
	final RouteController controller;

	PendingRouteHandler(RouteController controller) {
		this.controller = controller;
	}

	@Override
	public final void handleMessage(Message msg) {

		switch (msg.what) {
			case 0:
			{
				this.controller.routeTask = null;
				if (this.controller.pendingRequest != null) {
					this.controller.routeTask = new RouteTask(this.controller);
					// Before Honeycomb, execute already runs tasks on a pool; later versions run
					// execute serially, so the pool executor is named explicitly.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						this.controller.routeTask.execute(this.controller.pendingRequest);
					} else {
						this.controller.routeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.controller.pendingRequest);
					}
					// Cleared after starting so the queued request runs only once.
					this.controller.pendingRequest = null;
				}
			}
			break;

			default:
				break;
		}
    }
}
