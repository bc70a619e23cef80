/*
 * Passes a finished Graph request's response, with the report list it was sent for, to a report
 * handler chosen by kind. Kind 0 goes to ANRHandler and any other kind takes the crash-report
 * path.
 */
package app.crash;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.instrument.anrreport.ANRHandler;
import com.facebook.internal.instrument.crashreport.CrashHandler;

import java.util.List;

public final class ReportCompletionCallback implements GraphRequest.Callback {
    public final int kind;
    /**
     * Reports the request was built from, handed back with the response on completion.
     */
    public final List list;

    public ReportCompletionCallback(List list, int kind) {
        this.kind = kind;
        this.list = list;
    }

    @Override
    public final void onCompleted(GraphResponse graphResponse) {
        switch (kind) {
            case 0:
                ANRHandler.b(this.list, graphResponse);
                return;
            default:
                ((CrashHandler.Companion) null).a(this.list, graphResponse);
                return;
        }
    }
}
