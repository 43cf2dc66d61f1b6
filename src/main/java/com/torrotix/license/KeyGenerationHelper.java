package com.torrotix.license;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * KeyGenerationHelper is responsible for creating private and public keys via
 * the DSA algorithm and saving them to files.
 * <p>
 * Key Algorithm: DSA
 */
public class KeyGenerationHelper {

	/**
	 * The class has no instance state; all the work happens in main.
	 */
	protected KeyGenerationHelper() { }
		
	/**
	 * Generates DSA keys and writes them to files; "private.key" and "public.key".
	 */
	public static void main(String[] args) throws IOException {
		KeyPairGenerator keyGen = null;
		KeyPair keypair = null;
		PrivateKey privateKey = null; 
		PublicKey publicKey = null;
		
    	///////////////////////////////////////////////////////
    	///////////////////////////////////////////////////////
		// 1. Generate public/private key pair
    	///////////////////////////////////////////////////////
    	///////////////////////////////////////////////////////		
		try {
			keyGen = KeyPairGenerator.getInstance("DSA");
			// 1024-bit DSA matches LicenseUtils.getDefaultKeyType and the SHA1withDSA signatures
			// used by LicenseMaker and LicenseValidator.
			keyGen.initialize(1024);
			keypair = keyGen.genKeyPair();
			
			privateKey = keypair.getPrivate();
			publicKey = keypair.getPublic();
		} catch (NoSuchAlgorithmException noAlgorithm) {
			System.out.println("No provider available!");
			return;
		}
		
		FileOutputStream writer = null;
		
    	///////////////////////////////////////////////////////
    	///////////////////////////////////////////////////////
		// 2. Write out private key in PKCS#8 format.
    	///////////////////////////////////////////////////////
    	///////////////////////////////////////////////////////
		writer = new FileOutputStream("private.key");
		try {
			// getEncoded gives PKCS#8 bytes, which LicenseMaker reads back with
			// PKCS8EncodedKeySpec.
			writer.write(privateKey.getEncoded());
		} finally {
			writer.close();
		}		
		
    	///////////////////////////////////////////////////////
    	///////////////////////////////////////////////////////
		// 3. Write out public key in X509 format.
    	///////////////////////////////////////////////////////
    	///////////////////////////////////////////////////////
		writer = new FileOutputStream("public.key");
		try {
			// X.509 bytes, which LicenseMaker reads back with X509EncodedKeySpec.
			writer.write(publicKey.getEncoded());
		} finally {
			writer.close();
		}
		
		System.out.println("Private key format: " + privateKey.getFormat());
		System.out.println("Public key format: " + publicKey.getFormat());
		
		System.out.println("Keys generated successfully.");
  }

}
