/*
 * Downloads one URL at a time on a background thread and hands the resulting text to the app.
 * configure sets the URL, id and progress flag, and startRequest wakes run, which fetches, follows
 * one redirect and reports the body, null on failure, or "No Response" if cancelRequest was called
 * meanwhile. run holds the object's monitor except while waiting, so startRequest blocks until any
 * fetch in progress ends. The thread must already be waiting when startRequest is called, because
 * run clears both flags just before each wait.
 */
package unnamed;

import lanvirel.PSFX;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Worker thread that waits on its own monitor, performs one HTTP GET per startRequest, and reports
 * through app.handleResponse with the configured requestId.
 */
public class ListLoader extends Thread {

    private final static String sendingText = Strings.getMessage("SENDING");
    private final static String readingText = Strings.getMessage("READING");

    private PSFX app;
    /**
     * Receives the sending and reading messages during a fetch when showProgress is set.
     */
    private SpinnerCanvas progressCanvas;
    private HttpConnection connection;
    private InputStream inputStream;

    private String url;
    private boolean running;
    private boolean cancelled;
    private boolean requested;
    private int requestId;
    private boolean showProgress;
    private String result;

    public ListLoader(PSFX app, SpinnerCanvas progressCanvas) {
        this.app = app;
        this.progressCanvas = progressCanvas;
        running = true;
    }

    /**
     * Not synchronized, so it can run while a fetch holds the monitor; it closes any open stream
     * and connection and sets cancelled, which makes run report "No Response" once fetchResponse
     * returns.
     */
    public void cancelRequest() {
        cancelled = true;
        requested = false;
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }

        } catch (IOException e) {
            app.log("HttpGetThread Cancel error: " + e.getMessage());
        }
    }

    public synchronized void startRequest() {
        requested = true;
        cancelled = false;
        notify();
    }

    public boolean isRequested() {
        return requested;
    }

    /**
     * Returns the body, null on an error or a failure status, or the marker "redirect" after
     * replacing url with the Location header.
     */
    private String fetchResponse() {
        if (url == null) {
            return null;
        }
        StringBuffer sb = null;
        String response = null;
        int len = 0;
        int ch = 0;
        try {
            try {
                if (showProgress) {
                    progressCanvas.setMessage(sendingText);
                }
                connection = (HttpConnection) Connector.open(url);
                if (connection != null) {
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpConnection.HTTP_OK) {
                        // getLength gives -1 when the length is unknown; the stream is then read
                        // to its end, otherwise at most len bytes are read.
                        len = (int) connection.getLength();
                        inputStream = connection.openInputStream();
                        if (showProgress) {
                            progressCanvas.setMessage(readingText);
                        }
                        if (inputStream != null) {
                            sb = new StringBuffer();
                            if (len == -1) {
                                while ((ch = inputStream.read()) != -1) {
                                    // Each byte becomes one char, so only single-byte text comes
                                    // through unchanged.
                                    sb.append((char) ch);
                                }
                            } else {
                                for (int i = 0; i < len && (ch = inputStream.read()) != -1; i++) {
                                    sb.append((char) ch);
                                }
                            }
                            response = sb.toString();
                        } // if
                    } else if (responseCode >= HttpConnection.HTTP_MULT_CHOICE && responseCode <= HttpConnection.HTTP_TEMP_REDIRECT) {
                        url = connection.getHeaderField("Location");
                        response = "redirect";
                    } else {
                        response = null;
                    }
                }
            } catch (IOException e) {
                app.log("HttpGetThread readData error: " + e.getMessage());
                response = null;
            } catch (OutOfMemoryError e) {
                app.log("HttpGetThread readData error: " + e.toString());
                response = null;
            } finally {
                // Resources are closed and the fields cleared here, so a later cancelRequest finds
                // nothing left to close.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }
                if (sb != null) {
                    sb = null;
                }
            } // finally
        } catch (Throwable e) {
        }
        return response;
    } // fetchResponse

    public synchronized void run() {
        while (running) {
            try {
                app.log("HttpGetThread Waiting...");
                requested = false;
                cancelled = false;
                wait();
            } catch (InterruptedException e) {
                app.log("HttpGetThread interrupted error: " + e.getMessage());
            }
            if (running) {
                result = fetchResponse();
                if (!cancelled) {
                    // Only one redirect is followed; a second one reaches the app as the string
                    // "redirect".
                    if (result != null && result.equals("redirect")) {
                        result = fetchResponse();
                    }
                    app.handleResponse(result, requestId);
                } else {
                    app.handleResponse("No Response", requestId);
                }
            }
        }
    }

    /**
     * Not synchronized; call it before startRequest so the worker uses the new values on its next
     * fetch.
     */
    public void configure(String url, int requestId, boolean showProgress) {
        this.url = url;
        this.requestId = requestId;
        this.showProgress = showProgress;
    }

    public void stopThread() {
        // Cleared before notify so the woken loop exits without fetching. A pending request is
        // cancelled before taking the monitor, which run holds while it fetches.
        running = false;
        if (requested) {
            cancelRequest();
        }
        synchronized (this) {
            notify();
        }
    }
}
