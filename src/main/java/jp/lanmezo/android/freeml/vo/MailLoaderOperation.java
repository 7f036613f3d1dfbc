package jp.lanmezo.android.freeml.vo;

/**
 * A mail detail load queued by MailLoader.
 */
public class MailLoaderOperation {

    private int sequenceNo;

    public int getSequenceNo() {
        return sequenceNo;
    }

    public void setSequenceNo(int sequenceNo) {
        this.sequenceNo = sequenceNo;
    }
}
