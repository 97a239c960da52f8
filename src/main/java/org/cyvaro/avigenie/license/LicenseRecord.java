/*
 * Checks a license code against a product name and an id. The string made of the id, a '~' and the
 * name is reversed and stored as ASCII bytes in x. Each byte is then transformed in place, and two
 * running sums of the results must equal the two numbers in the code. The checked record can then
 * be serialized.
 */
package org.cyvaro.avigenie.license;

import java.io.Serializable;

public final class LicenseRecord implements Serializable {

	private int m = 0, n = 0;
	private byte[] x = new byte[498];

	@SuppressWarnings("unused")
	private long timestamp = 0;

	/**
	 * Transient flags are left out of serialization, while m, n, x and timestamp are written.
	 */
	private transient boolean v = false;
	private transient boolean l = false;


	public LicenseRecord() {
		clear();
	}


	public final boolean verify(String p, String g, String lc) {
		boolean v = false;

		storeBytes(reverse(g + '~' + p));

		// The code must split on non-digits into exactly two numbers, as "123-456" does. "12--34"
		// splits into three parts and fails, and a number too large for int fails in parseInt.
		String[] code = lc.split("[^0-9]");

		if(code.length == 2) {
			int a = 0;
			int b = 0;

			try {
				a = Integer.parseInt(code[0]);
				b = Integer.parseInt(code[1]);
			} catch(Exception e) {
				return v;
			}

			m = 0;
			n = 0;
			// The loop stops at the zero byte that storeBytes writes after the text.
			for(int i = 0; x[i] != 0; ++i) {
				x[i] += i;
				x[i] = (byte) ~x[i];
				m += (x[i]);
				n += (3 * i + (byte) ~x[i]);
			}
			m = Math.abs(m);

			if(a == m && b == n) {
				v = true;
			}
		}

		return v;
	}


	private void clear() {
		for(int i = 0; i < x.length; ++i) {
			x[i] = 0;
		}
	}


	private static String reverse(String s) {
		StringBuilder sb = new StringBuilder();

		for(int i = s.length() - 1; i >= 0; --i) {
			sb.append(s.charAt(i));
		}

		return sb.toString();
	}


	private boolean storeBytes(String page) {
		boolean w = false;
		byte[] b;

		try {
			b = page.getBytes("US-ASCII");
		} catch(Exception e) {
			return w;
		}

		System.arraycopy(b, 0, x, 0, b.length);
		x[b.length] = 0;
		return true;
	}

}
