package org.cyvaro.avigenie.listeners;

/**
 * Receives the start and end of each spoken utterance, by utterance id.
 */
public interface SpeechListener {
	/**
	 * Start and end of one utterance carry the same id, which pairs the calls.
	 */
	public void onSpeechStart(String utteranceId);
	public void onSpeechEnd(String utteranceId);
}
