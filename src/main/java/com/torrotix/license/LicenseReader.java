package com.torrotix.license;

import java.io.IOException;
import java.io.InputStream;

/**
 * LicenseReader is an interface that provides the signature for all classes/methods that read a License.
 */
public interface LicenseReader {

	/**
	 * Read a License from an InputStream.
	 */
	public License readLicense(InputStream in)
	throws LicenseValidationException, IOException;
	
}
