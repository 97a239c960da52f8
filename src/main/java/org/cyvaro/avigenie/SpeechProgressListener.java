/*
 * Forwards text-to-speech progress callbacks to the application's message handler as codes 0 for
 * start, 1 for done and 2 for error, with the utterance id as the message object.
 * AppMessageHandler then delivers them on its own thread instead of the callback's.
 */
package org.cyvaro.avigenie;

import android.os.Message;
import android.speech.tts.UtteranceProgressListener;

final class SpeechProgressListener extends UtteranceProgressListener {

	final AVIGenieApplication application;

	
	SpeechProgressListener(AVIGenieApplication application) {
		super();
		this.application = application;
	}

	
	@Override
	public final void onDone(String utteranceId) {
		Message message = this.application.messageHandler.obtainMessage(1, utteranceId);
		this.application.messageHandler.sendMessage(message);
	}
	
	
	@Override
	public final void onError(String utteranceId) {
		Message message = this.application.messageHandler.obtainMessage(2, utteranceId);
		this.application.messageHandler.sendMessage(message);
	}
	
	
	@Override
	public final void onStart(String utteranceId) {
		Message message = this.application.messageHandler.obtainMessage(0, utteranceId);
		this.application.messageHandler.sendMessage(message);
	}

	
}
