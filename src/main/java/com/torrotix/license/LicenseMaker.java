package com.torrotix.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * LicenseMaker is responsible for creating a License from configuration properties. It can create a License
 * based on a private key or based on a private key and a public key. In the case of a private key and public key,
 * the public key is used to validate the created license.
 */
public class LicenseMaker {

	private static final int EXIT_FAILURE = 1;
	private static final int EXIT_SUCCESS = 0;
	
	public static void main(String args[]) {
        String keyFilename = null;
        // No flag sets the key type, so main always reads the private key as DSA.
        String encryptionType = LicenseUtils.getInstance().getDefaultEncryptionType();
        String keyType = LicenseUtils.getInstance().getDefaultKeyType();
        String propsFilename = null;
        String licenseFilename = null;
        String publicKeyFilename = null;
        int exitCode = EXIT_SUCCESS;
        
        if (args.length == 0) {
        	outputUsage();
        	
        	exitCode = EXIT_FAILURE;
        } else {
	        // Each flag consumes the next argument as its value. Unknown arguments are ignored,
	        // and a repeated flag overrides the earlier value.
	        for (int i = 0; i < args.length; i++) {
                if ("-key".equals(args[i])) {
                	i++;
                    keyFilename = args[i];
                } else if ("-encryption".equals(args[i])) {
                	i++;
                	encryptionType = args[i];
                } else if ("-props".equals(args[i])) {
                	i++;
                	propsFilename = args[i];
                } else if ("-license".equals(args[i])) {
                	i++;
                	licenseFilename = args[i];
                } else if ("-public".equals(args[i])) {
                	i++;
                	publicKeyFilename = args[i];
                }
            }
	        
	        if (keyFilename == null || propsFilename == null || licenseFilename == null) {
	        	outputUsage();
	        	
	        	exitCode = EXIT_FAILURE;
	        } else {
	        	File keyFile = new File(keyFilename);
	        	File propsFile = new File(propsFilename);
	        	File licenseFile = new File(licenseFilename);
	        	
	        	if (!keyFile.isFile() || !keyFile.exists()) {
	        		System.out.println("Specified private key file does not exist or is not a file: " + keyFilename);
	        		
	        		exitCode = EXIT_FAILURE;
	        	} else if (!propsFile.isFile() || !propsFile.exists()) {
	        		System.out.println("Specified license properties file does not exist or is not a file: " + propsFilename);
	        		
	        		exitCode = EXIT_FAILURE;
	        	} else {
	        		try {
	        			File publicKeyFile = null;
	        			if (publicKeyFilename != null) {
	        				publicKeyFile = new File(publicKeyFilename);
	        			}
		        		generateLicense(keyFile, keyType, encryptionType, propsFile, licenseFile, publicKeyFile);
		        		// Success is reported only when a public key was given; otherwise a
		        		// successful run prints nothing.
		        		if (publicKeyFile != null) {
		        			System.out.println("License generated and validated in "+licenseFile);
		        		}
	        		} catch (Exception e) {
	        			System.out.println("Exception occurred while creating the license: "+e.getMessage());
	        			e.printStackTrace();
	        						
	        			exitCode = EXIT_FAILURE; 
	        		}
	        	}
	        }
        }
        
        // Exits 0 on success, and 1 on missing arguments, missing files or any exception.
        System.exit(exitCode);
    }
	
	/**
	 * Generates a <code>License</code> from private key pulled from an input stream and subscription properties.
	 */
	public static License generateLicense(InputStream privateKeyIn, String keyType, String encryptionType, Properties properties, InputStream publicKeyIn)
	throws IOException, GeneralSecurityException, LicenseCreationException, LicenseValidationException {
		byte[] keyBytes = readInputStream(privateKeyIn);
		
		KeyFactory factory = KeyFactory.getInstance(keyType);
		PKCS8EncodedKeySpec privateSpec = new PKCS8EncodedKeySpec(keyBytes);
		PrivateKey privateKey = factory.generatePrivate(privateSpec);
		
		LicenseMaker maker = new LicenseMaker(privateKey, encryptionType);
		// Properties.keys follows hash order, not file order. Whatever order it yields is the
		// order signed, and the validation below reuses it through getAllProperties.
		Enumeration keys = properties.keys();
		String key = null;
		String value = null;
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			value = properties.getProperty(key);
			maker.addProperty(key, value);
		}
		
		License license = maker.makeLicense();
		if (publicKeyIn != null) {
			// if the public key was passed in, validate the License
			byte[] publicKeyBytes = readInputStream(publicKeyIn);
			X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(publicKeyBytes);
			PublicKey publicKey = factory.generatePublic(publicSpec);
			LicenseValidator validator = new LicenseValidator(publicKey, encryptionType);
			LicenseProperty[] propertyArray = license.getAllProperties();
			for (int i = 0; i < propertyArray.length; i++) {
				validator.addProperty(propertyArray[i].name, propertyArray[i].value);
			}
			validator.setSignature(license.getSignature());
			validator.validateLicense();
		}
		return license;
	}

	/**
	 * Generates a <code>License</code> from input files with parameters for generation, encryption, and configuration.
	 */
	public static void generateLicense(File privateKeyFile, String keyType, String encryptionType, File propsFile, File licenseFile, File publicKeyFile)
	throws IOException, GeneralSecurityException, LicenseCreationException, LicenseValidationException {
		byte[] keyBytes = readFileBytes(privateKeyFile);
		
		KeyFactory factory = KeyFactory.getInstance(keyType);
		PKCS8EncodedKeySpec privateSpec = new PKCS8EncodedKeySpec(keyBytes);
		PrivateKey privateKey = factory.generatePrivate(privateSpec);
		
		LicenseMaker maker = new LicenseMaker(privateKey, encryptionType);
		boolean exceptionInProgress = true;
		BufferedReader reader = new BufferedReader(new FileReader(propsFile));
		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Lines without '=' are skipped. The split happens at the first '=' and both sides
				// are trimmed, so "a = b=c" gives key "a" and value "b=c".
				if (line.indexOf('=') != -1) {
					String key = line.substring(0, line.indexOf('=')).trim();
					String value = line.substring(line.indexOf('=') + 1).trim();
					maker.addProperty(key, value);
				}
			}
			// Reached only when reading finished without an exception, so the close in the else
			// branch may throw normally.
			exceptionInProgress = false;
		} finally {
			// don't let a failing close hide the original exception
			if (exceptionInProgress) {
				try {
					reader.close();
				} catch (Throwable swallow) {
				}
			} else {
				reader.close();
			}
		}
		License license = maker.makeLicense();
		
		LicenseWriterImplFlatFile writer = new LicenseWriterImplFlatFile(license);
		OutputStream out = new FileOutputStream(licenseFile);
		try {
			// The file holds plain name=value lines followed by the signature block.
			// LicenseReaderImplFlatFile parses this layout.
			writer.writeLicense(out);
		} finally {
			out.close();
		}
		
		// Validation runs twice: once on the in-memory properties, then on the text actually
		// written. A LicenseValidationException from either means the file cannot be trusted to
		// verify.
		if (publicKeyFile != null) {
			// if the public key file was passed in, validate the generated License file
			byte[] publicKeyBytes = readFileBytes(publicKeyFile);
			X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(publicKeyBytes);
			PublicKey publicKey = factory.generatePublic(publicSpec);
			LicenseValidator validator = new LicenseValidator(publicKey, encryptionType);
			LicenseProperty[] propertyArray = license.getAllProperties();
			for (int i = 0; i < propertyArray.length; i++) {
				validator.addProperty(propertyArray[i].name, propertyArray[i].value);
			}
			validator.setSignature(license.getSignature());
			validator.validateLicense();
			
			LicenseReaderImplFlatFile licenseReader = new LicenseReaderImplFlatFile(publicKey, encryptionType); 
			FileInputStream in = new FileInputStream(licenseFile);
			try {
				license = licenseReader.readLicense(in);
			} finally {
				in.close();
			}
		}
	}
	
	private static byte[] readFileBytes(File f) throws IOException {
		FileInputStream fin = new FileInputStream(f);
		byte[] result = null;
		try {
			result = readInputStream(fin);
		} finally {
			fin.close();
		}
		
		return result;
	}
	
	private static byte[] readInputStream(InputStream in) throws IOException {
		byte[] bytes = new byte[0];
		
		byte[] readBytes = new byte[128];
		int bytesRead = in.read(readBytes);
		// read returns -1 at end of stream. Every chunk reallocates the whole result array, and an
		// empty stream yields a zero-length array.
		while (bytesRead > 0) {
			byte[] tempBytes = new byte[bytes.length + bytesRead];
			System.arraycopy(bytes, 0, tempBytes, 0, bytes.length);
			System.arraycopy(readBytes, 0, tempBytes, bytes.length, bytesRead);
			
			bytes = tempBytes;
			
			bytesRead = in.read(readBytes);
		}
		
		return bytes;
	}
	
	private static void outputUsage() {
		System.out.println("LicenseMaker Usage:\n" +
            "    -key        the private key file\n" +
            "    -license    the output license file\n" +
            "    -props      the input license properties\n" +
            "    -encryption [optional] the encryption type");
	}
	
	private List propertyList = new ArrayList();
	private PrivateKey privateKey;
	private String encryptionType; 
	
	/**
	 * Creates a LicenseMaker from the given privateKey and default encryption type.
	 * 
	 * @param privateKey the PrivateKey to be used to sign the license.
	 */
	public LicenseMaker(PrivateKey privateKey) {
		this(privateKey,LicenseUtils.getInstance().getDefaultEncryptionType());
	}
	
	/**
	 * Creates a LicenseMaker from the given private key and encryptionType 
	 * 
	 * @param privateKey The PrivateKey to be used to sign the subscription
	 * @param encryptionType The encryption type to be used in generating the signature of the subscription
	 */
	public LicenseMaker(PrivateKey privateKey,
							 String encryptionType
	) { 
		if (privateKey == null) {
			throw new IllegalArgumentException("Private Key required for LicenseMaker");
		}
		if (encryptionType == null) {
			throw new IllegalArgumentException("Encryption Type required for LicenseMaker");
		}
		this.privateKey = privateKey;
		this.encryptionType = encryptionType;
	}
	
	/**
	 * Creates a LicenseMaker from the given InputStream containing a private key and encryptionType
	 * 
	 * @param privateKeyIn The InputStream of a private key to be uses to sign the subscription
	 * @param encryptionType The encryptionType used in generating the signature of the subscription
	 * @param keyType The key algorithm of the private key
	 * @throws IOException
	 */
	public LicenseMaker(InputStream privateKeyIn, 
							String encryptionType,
							String keyType
	) throws IOException { 
		if (privateKeyIn == null) {
			throw new IllegalArgumentException("InputStream required for LicenseMaker");
		}
		if (encryptionType == null) {
			throw new IllegalArgumentException("Encryption Type required for LicenseMaker");
		}
		if (keyType == null) {
			throw new IllegalArgumentException("Key Type required for LicenseMaker");
		}
		byte[] keyBytes = readInputStream(privateKeyIn);
		try {
			KeyFactory factory = KeyFactory.getInstance(keyType);
			PKCS8EncodedKeySpec privateSpec = new PKCS8EncodedKeySpec(keyBytes);
			this.privateKey = factory.generatePrivate(privateSpec);
			this.encryptionType = encryptionType;
		} catch (Exception e) {
			// Any key-decoding failure is rethrown as an IOException carrying only the cause's
			// message.
			throw new IOException("Error reading key from input stream: "+e.getMessage());
		}
	}
	
	/**
	 * Add a name=value pair to the properties to be signed
	 * 
	 * @param name The name of the property to be added 
	 * @param value The value of the property to be added
	 */
	public void addProperty(String name, String value) {
		// Properties are signed in the order this method is called. A validator must add them in
		// the same order.
		propertyList.add(new LicenseProperty(name,value));
	}
			
	/**
	 * Makes a License based on all the information given to the LicenseMaker
	 * 
	 * @return The License generated from the maker
	 * @throws LicenseCreationException
	 */
	public License makeLicense() throws LicenseCreationException {
		License result = null;
		byte[] signatureBytes = null;
		Signature signature = null;
		try {
			signature = Signature.getInstance(encryptionType);
			signature.initSign(privateKey);
			
			LicenseProperty property = null;
			for (int i = 0; i < propertyList.size(); i++) {
				property = (LicenseProperty) propertyList.get(i);
				// Each property is signed as name=value plus its length, e.g. "plan=pro" becomes
				// "plan=pro8". The suffix keeps ("a","b"),("c","d") as "a=b3c=d3" apart from
				// ("a","bc=d") as "a=bc=d6". getBytes uses the platform charset, so signer and
				// verifier must agree on it for non-ASCII text.
				signature.update(LicenseUtils.getInstance().makePropertyNameValueString(property).getBytes());
			}
			
			signatureBytes = signature.sign();
			// The License shares this maker's list, so later addProperty calls also change it.
			result = new License(propertyList, signatureBytes);
		} catch (NoSuchAlgorithmException e) {
			throw new LicenseCreationException(e);
		} catch (InvalidKeyException e) {
			throw new LicenseCreationException(e);
		} catch (SignatureException e) {
			throw new LicenseCreationException(e);
		}
		
		return result;
	}
		
}
