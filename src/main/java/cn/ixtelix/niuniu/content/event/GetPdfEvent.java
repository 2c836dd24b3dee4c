/*
 * Immutable event carrying a single PDF id string.
 */
package cn.ixtelix.niuniu.content.event;

public class GetPdfEvent {
    private String pdfId;

    public GetPdfEvent(String pdfId) {
        this.pdfId = pdfId;
    }

    public String getPdfId() {
        return pdfId;
    }
}
