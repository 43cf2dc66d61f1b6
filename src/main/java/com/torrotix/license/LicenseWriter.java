package com.torrotix.license;

import java.io.IOException;
import java.io.OutputStream;

/**
 * LicenseWriter is an interface that provides the signature for all classes/methods that write a License.
 */
public interface LicenseWriter {

	/**
	 * Writes a License to an OutputStream.
	 */
	public void writeLicense(OutputStream os) 
	throws IOException;
	
}
