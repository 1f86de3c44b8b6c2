/*
 * Receives stream callbacks, reads the stream into text, parses it as a JSON object and hands the
 * object or the failure to ActivityCloser by posting a task on ActivityCloser.handler. Failures
 * are posted only while ActivityCloser.current is non-null, but a parsed object is posted
 * regardless. The static forward and report methods pass a context and a JSON object or error
 * straight through to ActivityCloser.handleJson or handleError without posting.
 */
package app.alert;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseHandler implements StreamCallback {

    /**
     * Passed into every posted report task.
     */
    public final Context context;

    public JsonResponseHandler(Context context) {
        this.context = context;
    }

    /**
     * The forward methods call the report methods, which call ActivityCloser directly on the
     * caller's thread.
     */
    public static void forwardJson(Context context, JSONObject object) {
        reportJson(context, object);
    }

    public static void forwardException(Context context, Exception exception) {
        reportException(context, exception);
    }

    public static void forwardThrowable(Context context, Throwable throwable) {
        reportThrowable(context, throwable);
    }

    public static void reportThrowable(Context context, Throwable throwable) {
        ActivityCloser.handleError(context, throwable);
    }

    public static void reportJson(Context context, JSONObject object) {
        ActivityCloser.handleJson(context, object);
    }

    public static void reportException(Context context, Exception exception) {
        ActivityCloser.handleError(context, exception);
    }

    @Override
    public void onError(Throwable throwable) {
        // With no current activity the error is dropped and nothing is posted.
        if (ActivityCloser.current != null) {
            Handler handler = ActivityCloser.handler;
            handler.post(new ThrowableReportTask(context, throwable));
        }
    }

    @Override
    public void onStream(InputStream inputStream) {
        try {
            // The whole stream is read before parsing; a read failure or malformed JSON falls into
            // the catch below.
            String jsonText = StreamReader.readAll(inputStream);
            JSONObject object = new JSONObject(jsonText);
            // Posting moves handling onto the thread of ActivityCloser.handler rather than the one
            // that delivered the stream.
            ActivityCloser.handler.post(new JsonReportTask(context, object));
        } catch (IOException | JSONException exception) {
            if (ActivityCloser.current != null) {
                ActivityCloser.handler.post(new ErrorReportTask(context, exception));
            }
        }
    }
}
