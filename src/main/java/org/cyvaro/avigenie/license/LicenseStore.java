/*
 * Wraps LicenseRecord for a fixed product name. verify lower-cases the id, checks the code and, on
 * success, serializes the record to filePath. It returns true only when both the check and the
 * write succeed.
 */
package org.cyvaro.avigenie.license;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Locale;

public final class LicenseStore {

	private final String name;
	private final String fileName;
	private final String directory;
	private final String filePath;


	public LicenseStore(String name, String fileName, String directory) {
		this.name = name;
		this.fileName = fileName;
		// A trailing slash is added if missing, so directory "lic" with file name "app" gives the
		// path "lic/app.dat".
		this.directory = directory.endsWith("/") ? directory : directory + "/";
		this.filePath = this.directory + this.fileName + ".dat";
	}


	public final boolean verify(String guid, String code) {
		LicenseRecord r = new LicenseRecord();
		boolean valid = r.verify(name, guid.toLowerCase(Locale.getDefault()), code);

		if(valid) {
			valid = save(r);
		}

		return valid;
	}


	private boolean save(LicenseRecord r) {
		boolean success = false;
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(filePath);
		} catch(Exception e) {
		}

		// If the file could not be opened, save returns false without writing. A write error is
		// printed and also gives false.
		if(fos != null) {
			try {
				ObjectOutputStream o = new ObjectOutputStream(fos);
				o.writeObject(r);
				o.close();
				success = true;
			} catch(IOException e) {
				System.out.print(e.toString());
			}
		}

		return success;
	}

}
