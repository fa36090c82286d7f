package ru.drarilix.print.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The two directions of a printer connection. Drivers only write to outputStream; inputStream
 * may be null when the interface cannot read the printer's replies. A driver clears both once its
 * job is done (EpsonEscPos203), so they are not final.
 */
public class PrinterStreams {
    public OutputStream outputStream;
    public InputStream inputStream;

    public PrinterStreams(OutputStream outputStream, InputStream inputStream) {
        this.outputStream = outputStream;
        this.inputStream = inputStream;
    }
}
