package in.gov.selteza.gst;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class XMLSigning {

	/** Returns the bytes of the signed XML file and deletes the temporary file. */
	public byte[] getXMLSigneddata(File signedXmlFile) throws IOException {
		try {
			return Files.readAllBytes(signedXmlFile.toPath());
		} finally {
			signedXmlFile.delete();
		}
	}

}
