/*
 * IOException carrying the printer's status bytes from a failed command.
 */
package com.mirivo.fdscript.fiscalprinter;

import java.io.IOException;

public class FiscalPrinterException extends IOException {

    private static final long serialVersionUID = 1L;
    
    private byte[] mStatus;

    public FiscalPrinterException(String message, byte[] status) {
        super(message);
        // Cloned so later commands overwriting FiscalPrinter's status array leave this snapshot
        // unchanged.
        mStatus = status.clone();
    }
    
    public byte[] getStatus() {
        return mStatus;
    }    
}
