package models.invoice;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.buyer.Buyer;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.template.Template;

import java.util.List;
import java.util.Map;

/**
 * Snapshot of a DocumentBean: size, indexes, page rectangles, send status and DMS ids are read
 * once at construction, so later bean changes are not reflected here.
 */
public class PlayInvoiceDoc {
    private final ThirdPart thirdPart;
    private final Buyer buyer;
    private final Template template;
    private final Rectangle documentSize;
    private final FlatDocumentIndexes flatDocumentIndexes;
    private final Map<Integer, Rectangle> documentPagesRectangles;
    private final boolean isSendSuccess;

    private final Iterable<AccountEntry> accountEntries;

    private final DocumentBean bean;

    /**
     * Unlike the other fields this one is not final, though nothing in this class reassigns it
     * after construction.
     */
    private List<OBPairValue<String, String>> idDMS;

    public PlayInvoiceDoc(final DocumentBean bean,
                          final ThirdPart thirdPart,
                          Buyer buyer,
                          Template template,
                          Iterable<AccountEntry> pAccountEntries) {
        this.bean = bean;
        this.thirdPart = thirdPart;
        this.buyer = buyer;
        this.template = template;
        // Falls back to an empty Rectangle when the bean has no rdocument, so documentSize is
        // never null.
        this.documentSize = bean.getRdocument() != null ?
                bean.getRdocument().getRectangle() : new Rectangle();
        this.flatDocumentIndexes = bean.getFlatDocumentIndexes();
        this.documentPagesRectangles = bean.getDocumentPagesRectangles();
        // Assumes getDocumentOutputs() is non-null; the constructor throws otherwise.
        this.isSendSuccess = bean.getDocumentOutputs().isSentSuccess();
        this.accountEntries = pAccountEntries;
        this.idDMS = bean.getDMSConfigsWithIDDMS();
    }

    public ThirdPart getThirdPart() {
        return thirdPart;
    }

    public Buyer getBuyer() {
        return buyer;
    }

    public Template getTemplate() {
        return template;
    }

    public FlatDocumentIndexes getFlatDocumentIndexes() {
        return flatDocumentIndexes;
    }

    public Rectangle getDocumentSize() {
        return documentSize;
    }

    public Map<Integer, Rectangle> getDocumentPagesRectangles() {
        return documentPagesRectangles;
    }

    public boolean isSendSuccess() {
        return isSendSuccess;
    }

    public List<OBPairValue<String, String>> getIdDMS() {
        return idDMS;
    }

    public Iterable<AccountEntry> getAccountEntries() {
        return accountEntries;
    }

    public DocumentBean getBean() {
        return bean;
    }
}
