/*
 * Turns attachment content that may arrive as Base64 text into its raw bytes for the caller.
 */
package kd.imc.rim.common.utils.itextpdf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.imc.rim.common.utils.FileUtils;

public class UrlServiceUtils {

    /** The attachment's bytes as a stream: Base64 text decoded, any other content as it is. */
    public static InputStream getAttachmentDecodedStream(InputStream inputStream) throws IOException {
        byte[] bytes;
        // The whole input is read and closed before the decision, so the caller's stream is closed
        // in both cases.
        try (InputStream source = inputStream) {
            bytes = FileUtils.getByte(source);
        }
        String text = new String(bytes, StandardCharsets.ISO_8859_1).trim();
        // The MIME decoder skips line breaks in wrapped Base64; binary content such as a PDF has
        // bytes outside the character set and passes through unchanged, while plain text made only
        // of letters and digits also matches and is decoded.
        if (!text.isEmpty() && text.matches("[A-Za-z0-9+/=\\s]+")) {
            return new ByteArrayInputStream(Base64.getMimeDecoder().decode(text));
        }
        return new ByteArrayInputStream(bytes);
    }
}
