package com.mirivo.fdscript.connectivity;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection to the printer: FiscalPrinterManager talks through its streams and closes it.
 */
public abstract class AbstractConnector {

    private Context mContext;

    public AbstractConnector(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract void close() throws IOException;
}
