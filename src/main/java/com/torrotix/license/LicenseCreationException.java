package com.torrotix.license;

/**
 * LicenseCreationException is an exception type used to indicate problems when creating a license.
 */
public class LicenseCreationException extends Exception {

	/**
	 * LicenseMaker.makeLicense throws this, wrapping algorithm, key and signature failures from
	 * java.security.
	 */
	private static final long serialVersionUID = 1168445587336475155L;

	public LicenseCreationException() {
    }

    public LicenseCreationException(String msg) {
        super(msg);
    }

    public LicenseCreationException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public LicenseCreationException(Throwable cause) {
        super(cause);
    }
    
}
