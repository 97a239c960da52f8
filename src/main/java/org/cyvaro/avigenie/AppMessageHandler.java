/*
 * Runs speech progress messages on the thread that built it and passes each utterance id to the
 * matching application method: 0 start, 1 end, 2 stop. Any other code is ignored.
 */
package org.cyvaro.avigenie;

import android.os.Handler;
import android.os.Message;

final class AppMessageHandler extends Handler {

	final AVIGenieApplication application;

	
	AppMessageHandler(AVIGenieApplication application) {
		super();
		this.application = application;
	}

	
	@Override
	public final void handleMessage(Message msg) {
		
		switch (msg.what) {
			// speech started
			case 0:{
				this.application.notifySpeechStart((String) msg.obj);
				break;
			}
				
			// speech finished
			case 1:{
				this.application.notifySpeechEnd((String) msg.obj);
				break;
			}
				
			// speech failed
			case 2:{
				this.application.notifySpeechStop((String) msg.obj);
				break;
			}
		}
	}
}
