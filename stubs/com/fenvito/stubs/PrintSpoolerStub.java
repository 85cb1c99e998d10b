package com.fenvito.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the print spooler, a system app that Robolectric lacks: a shadow of PrintManager
 * whose print takes the job as the spooler would, keeps its name and runs the adapter's layout
 * and write into a file that tests read. Tests name it in their Robolectric config.
 */
@Implements(PrintManager.class)
public class PrintSpoolerStub {
    /** The last job's name, and the file its document was written to (null if the write failed). */
    public static String jobName;
    public static File output;

    @Resetter
    public static void reset() {
        jobName = null;
        output = null;
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        jobName = printJobName;
        try {
            output = File.createTempFile("print-job", ".out");
            ParcelFileDescriptor destination = ParcelFileDescriptor.open(output,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
            adapter.onStart();
            adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, destination, new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFailed(CharSequence error) {
                                    output = null;
                                }
                            });
                }
            }, new Bundle());
            destination.close();
            adapter.onFinish();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return null;
    }
}
