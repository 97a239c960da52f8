/*
 * Builds a square wave of 16-bit samples at 44100 Hz.
 */
package org.cyvaro.avigenie;

public final class ToneGenerator {

	// Square wave at 44100 Hz; level_db is relative to full scale
	public static short[] generateSquareWave(float frequency, float seconds, float level_db){
		int length = (int) (seconds * 44100);
		// At 0 dB this is 32767, and -6 dB gives 16422; levels above 0 dB go past the short range.
		short toneLevel = (short) (Math.pow(10, level_db / 20.0f) * 32767.0);
		// 1000 Hz gives 44 samples per period, 22 high and 22 low. 900 Hz gives 49: 24 high, 25
		// low. N must be at least 2 for the wave to alternate.
		int N = Math.round(44100 / frequency);
		int halfN = N/2;
		int N2 = (N % 2 != 0) ? halfN + 1 : halfN;
		short tone[] = new short[length];
		int state = 1;
		int count = halfN; 
		for(int s = 0; s < length; s++) {
			tone[s] = (short) (toneLevel * state);
			count -= 1;
			if (count == 0){
				state *= -1;
				count = (state < 0) ? N2 : halfN;
			}
		}
		return tone;
	}

	
}
