package com.torrotix.license;

/**
 * LicenseValidationException is the exception type used to indicate that a license is not valid.
 */
public class LicenseValidationException extends Exception {

	private static final long serialVersionUID = -6897379115475736255L;

	public LicenseValidationException() {
    }

    public LicenseValidationException(String msg) {
        super(msg);
    }

    public LicenseValidationException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public LicenseValidationException(Throwable cause) {
        super(cause);
    }
    
}
