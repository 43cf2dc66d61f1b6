import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import com.torrotix.license.License;
import com.torrotix.license.LicenseReaderImplFlatFile;
import com.torrotix.license.LicenseUtils;
import com.torrotix.license.LicenseValidationException;

/**
 * CheckLicense shows how a licensed application reads its license file: it loads the
 * vendor's public key, reads and validates the license and prints its properties.
 * <p>
 * Usage: CheckLicense public.key license.lic
 */
public class CheckLicense {

	/**
	 * args[0] is the vendor's public key file in X.509 encoding and args[1] the license file; with
	 * fewer than two arguments this throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws IOException, GeneralSecurityException {
		byte[] publicKeyBytes = Files.readAllBytes(Paths.get(args[0]));
		// The key type has to match the algorithm the vendor's key pair was generated with.
		KeyFactory factory = KeyFactory.getInstance(LicenseUtils.getInstance().getDefaultKeyType());
		PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
		
		InputStream in = new FileInputStream(args[1]);
		try {
			License license = new LicenseReaderImplFlatFile(publicKey).readLicense(in);
			System.out.print(license);
		} catch (LicenseValidationException e) {
			System.out.println(e.getMessage());
		} finally {
			in.close();
		}
	}

}
