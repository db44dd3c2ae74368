/*
 * Builds invoice files in memory for the tests: one-page PDFs and OFDs showing given text, the
 * same documents signed with a freshly made self-signed certificate (RSA for PDF, SM2 for OFD),
 * and a tiny JPEG. Other helpers store bytes in the file service, check a stored path on local
 * disk and save an imc_config settings row. Each signing call generates a new key pair, so no key
 * files are needed. OFD content goes through temporary files because OFDDoc and OFDSigner write to
 * a Path.
 */
package kd.imc.rim;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.FileUploadUtils;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.element.Paragraph;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.sign.OFDSigner;
import org.ofdrw.sign.SignMode;
import org.ofdrw.sign.signContainer.GBT35275DSContainer;

/** Invoice files made for the tests: PDFs and OFDs, plain and signed with a self-signed certificate. */
public class TestFiles {

    public static byte[] pdf(String text) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                // Helvetica, a standard Type 1 font, covers only WinAnsi characters, so text
                // outside that set, Chinese for one, makes showText throw.
                content.setFont(PDType1Font.HELVETICA, 12);
                // The default page is US Letter, 612 by 792 points, so 50 across and 700 up places
                // the line near the top left.
                content.newLineAtOffset(50, 700);
                content.showText(text);
                content.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    public static byte[] signedPdf(byte[] pdf) throws Exception {
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The same signer signs both the certificate and, in the callback, the CMS data, so the
        // certificate holds the key that verifies it.
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        X509CertificateHolder cert = certificate(keyPair, signer);
        try (PDDocument document = PDDocument.load(pdf)) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            // In detached mode the CMS data carries no content; SignatureUtils supplies the bytes
            // covered by the byte range when it verifies.
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setSignDate(Calendar.getInstance());
            // PDFBox calls this during saveIncremental with the bytes that the byte range covers
            // and writes the returned CMS data into the signature's Contents.
            document.addSignature(signature, content -> {
                try {
                    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                    generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                            new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
                    // The certificate is embedded so that SignatureUtils can find it by signer id.
                    generator.addCertificate(cert);
                    return generator.generate(new CMSProcessableByteArray(IOUtils.toByteArray(content)), false).getEncoded();
                } catch (Exception e) {
                    // The callback may throw only IOException, so checked exceptions are wrapped.
                    throw new IOException(e);
                }
            });
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Signing takes place only in saveIncremental, which computes the byte range and calls
            // the callback; a plain save would write no signature value.
            document.saveIncremental(out);
            return out.toByteArray();
        }
    }

    public static byte[] ofd(String text) throws IOException {
        Path file = Files.createTempFile("test", ".ofd");
        try (OFDDoc document = new OFDDoc(file)) {
            // OFDDoc writes the package when it is closed, so the file is read only after the try
            // block.
            document.add(new Paragraph(text));
        }
        return Files.readAllBytes(file);
    }

    /** Signed by GB/T 35275 with an SM2 key; the signature carries its certificate. */
    public static byte[] signedOfd(byte[] ofd) throws Exception {
        // addProvider does nothing when BC is already installed, so repeated calls leave one
        // registration; the "BC" lookups and the SM2 curve below need it.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair keyPair = generator.generateKeyPair();
        X509CertificateHolder cert = certificate(keyPair, new JcaContentSignerBuilder("SM3withSM2").build(keyPair.getPrivate()));
        Path signed = Files.createTempFile("signed", ".ofd");
        try (OFDReader reader = new OFDReader(new ByteArrayInputStream(ofd)); OFDSigner signer = new OFDSigner(reader, signed)) {
            // WholeProtected makes the signature cover the whole package rather than selected
            // files.
            signer.setSignMode(SignMode.WholeProtected);
            // A GB/T 35275 container, the first kind that SignatureUtils tries when validating an
            // OFD.
            signer.setSignContainer(new GBT35275DSContainer(new JcaX509CertificateConverter().setProvider("BC").getCertificate(cert), keyPair.getPrivate()));
            signer.exeSign();
        }
        return Files.readAllBytes(signed);
    }

    private static X509CertificateHolder certificate(KeyPair keyPair, ContentSigner signer) {
        X500Name name = new X500Name("CN=rim test");
        // Subject and issuer are the same name, so the certificate is self-signed with serial 1,
        // valid from 86400000 ms (24 hours) before now to 24 hours after.
        return new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L),
                new Date(System.currentTimeMillis() + 86400000L), name, keyPair.getPublic()).build(signer);
    }

    public static byte[] jpg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 by 8 black image; TYPE_INT_RGB has no alpha, which the JPEG writer needs.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Stores the bytes in the file service and returns their path. */
    public static String store(byte[] bytes, String fileName) {
        // Stored under rim/test/yyyyMMdd/, so two stores of the same name on the same day go to
        // the same path.
        return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("test") + fileName, fileName, new ByteArrayInputStream(bytes));
    }

    public static boolean exists(String path) {
        // Looks under target/fileservice on local disk; a null path gives false.
        return path != null && Files.exists(Paths.get("target/fileservice", path));
    }

    /** Saves one settings row and returns it, for the test to delete. */
    public static DynamicObject config(String type, String key, String value) {
        // The saved row carries the id that the test later deletes by.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("imc_config");
        config.set("type", type);
        config.set("key", key);
        config.set("value", value);
        SaveServiceHelper.save(new DynamicObject[] { config });
        return config;
    }
}
