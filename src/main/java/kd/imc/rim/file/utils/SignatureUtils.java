/*
 * Decides whether an electronic invoice file is a signed original: PDF signatures are read with
 * PDFBox and their CMS data verified with Bouncy Castle, and OFD signatures are checked by ofdrw's
 * validator, trying several signature container formats in turn. originType chooses between only
 * looking for a signature (any value but 1) and requiring one to verify (1). Errors in reading the
 * document or its PDF signatures reach the caller as exceptions, while a failed OFD check with one
 * container is only logged before the next is tried.
 */
package kd.imc.rim.file.utils;

import java.io.ByteArrayInputStream;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.ofdrw.core.signatures.Signatures;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.sign.verify.OFDValidator;
import org.ofdrw.sign.verify.SignedDataValidateContainer;
import org.ofdrw.sign.verify.container.GBT35275ValidateContainer;
import org.ofdrw.sign.verify.container.SESV1ValidateContainer;
import org.ofdrw.sign.verify.container.SESV4ValidateContainer;

public class SignatureUtils {
    private static final Log logger = LogFactory.getLog(SignatureUtils.class);

    /**
     * Whether a pdf or ofd file is a signed original: with originType 1 at least one signature must verify, with any
     * other value a signature present is enough. Other file types are never original.
     */
    public static boolean isOriginal(byte[] fileContent, String fileType, int originType) throws Exception {
        // The type check ignores case, so "PDF" works too, and image types end at false.
        if ("pdf".equalsIgnoreCase(fileType)) {
            return isPdfOriginal(fileContent, originType);
        }
        if ("ofd".equalsIgnoreCase(fileType)) {
            return isOfdOriginal(fileContent, originType);
        }
        return false;
    }

    private static boolean isPdfOriginal(byte[] pdf, int originType) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            List<PDSignature> signatures = document.getSignatureDictionaries();
            // Any value other than 1, such as 0 or 2, only counts the signature dictionaries
            // without verifying them.
            if (originType != 1) {
                return !signatures.isEmpty();
            }
            for (PDSignature signature : signatures) {
                // The CMS data is checked over the bytes that the signature's byte range covers.
                CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)),
                        signature.getContents(pdf));
                // Every signer is tried against every embedded certificate that matches its signer
                // id, and the first that verifies returns true; a signature with no matching
                // certificate adds nothing, and exceptions from parsing or verifying go to the
                // caller.
                for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
                    for (Object cert : signedData.getCertificates().getMatches(signer.getSID())) {
                        // The verifier is built from the certificate carried in the CMS data, so a
                        // self-signed one such as TestFiles makes is enough.
                        if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build((X509CertificateHolder) cert))) {
                            return true;
                        }
                    }
                }
            }
            // With originType 1, a PDF without signatures, or with none that verify, gives false.
            return false;
        }
    }

    private static boolean isOfdOriginal(byte[] ofd, int originType) throws Exception {
        try (OFDReader reader = new OFDReader(new ByteArrayInputStream(ofd))) {
            Signatures signatures = reader.getDefaultSignatures();
            // No signatures gives false in both modes; signatures present with originType 0 give
            // true without validation.
            if (signatures == null || originType != 1) {
                return signatures != null;
            }
            // Each container takes the certificate from the signature itself: GB/T 35275 signatures, then the SES seals.
            SignedDataValidateContainer[] containers = { new GBT35275ValidateContainer(), new SESV4ValidateContainer(),
                    new SESV1ValidateContainer() };
            // exeValidate throws when a seal fails with that container, so each one gets its own
            // attempt and the first that completes returns true; if all three fail the result is
            // false.
            for (SignedDataValidateContainer container : containers) {
                try {
                    new OFDValidator(reader).setValidator(container).exeValidate();
                    return true;
                } catch (Exception e) {
                    logger.info("ofd验签未通过:{},{}", container.getClass().getSimpleName(), e.getMessage());
                }
            }
            return false;
        }
    }
}
