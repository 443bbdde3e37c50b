package com.mirivo.fdscript.fiscalprinter;

import com.mirivo.fdscript.connectivity.AbstractConnector;

import java.io.IOException;
import java.nio.charset.Charset;

public class FiscalPrinterManager {

    private static AbstractConnector sConnector;
    private static FiscalPrinter sFiscalPrinter;

    public static void init(AbstractConnector connector) throws IOException {
        sConnector = connector;
        sFiscalPrinter = new FiscalPrinter(sConnector.getInputStream(), sConnector.getOutputStream(), Charset.defaultCharset().name());
    }

    public static void close() {
        if (sFiscalPrinter != null) {
            sFiscalPrinter.close();
        }

        if (sConnector != null) {
            try {
                sConnector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static FiscalPrinter fiscalPrinter() {
        return sFiscalPrinter;
    }

}
