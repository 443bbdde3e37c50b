/*
 * Keeps one connector and one FiscalPrinter in static fields shared across the process. init
 * builds the printer on the connector's streams using the charset saved in default preferences,
 * falling back to the platform default. fiscalPrinter returns null before init. close shuts the
 * printer and then the connector.
 */
package com.mirivo.fdscript.fiscalprinter;

import android.content.Context;
import android.preference.PreferenceManager;

import com.mirivo.fdscript.R;
import com.mirivo.fdscript.connectivity.AbstractConnector;

import java.io.IOException;
import java.nio.charset.Charset;

public class FiscalPrinterManager {

    private static AbstractConnector sConnector;
    private static FiscalPrinter sFiscalPrinter;

    public static void init(AbstractConnector connector) throws IOException {
        // An earlier printer or connector is replaced without being closed, so close should be
        // called before re-initializing.
        sConnector = connector;
        Context context = connector.getContext();
        String charset = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_charset_key), Charset.defaultCharset().name());
        sFiscalPrinter = new FiscalPrinter(sConnector.getInputStream(), sConnector.getOutputStream(), charset);
    }

    public static void close() {
        // The printer goes first so its reader thread stops before the connector closes.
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
