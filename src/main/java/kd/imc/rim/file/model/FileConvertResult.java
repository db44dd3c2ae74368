/*
 * Carries the stored paths of the forms converted from an invoice file (OFD, PDF, image and
 * snapshot) together with a success flag, each set through its own setter.
 */
package kd.imc.rim.file.model;

/** The preview files made from an invoice file. */
public class FileConvertResult {
    private String ofdUrl;
    private String pdfUrl;
    private String imageUrl;
    private String snapshotUrl;
    /**
     * Only a setter exists for this flag among the shown members.
     */
    private boolean success;

    public String getOfdUrl() {
        return ofdUrl;
    }

    public void setOfdUrl(String ofdUrl) {
        this.ofdUrl = ofdUrl;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
