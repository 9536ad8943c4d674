package unnamed;

import lanvirel.PSFX;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Image download thread
 */
public class ImageDownloadThread extends Thread {
	/**
	 * Link to application object
	 */
	private PSFX app;

	/**
	 * Service URL
	 */
	private String baseUrl;
	/**
	 * Full URL
	 */
	private StringBuffer urlBuffer;

	/**
	 * Query string
	 */
	private String query;
	/** Buffer of data */
	private ByteArrayOutputStream buffer = null;

	/** The connection object */
	private HttpConnection con;

	/** The input stream of the connection */
	private DataInputStream dis;

	/** Image data*/
	private byte[] imageData;

	/** Thread state */
	private boolean running;
	/** Flag whether current connections should be closed */
	private boolean isCancelled;
	/** Flag whether download request was send */
	private boolean isRequested;
	/** Flag whether we were redirected to another URL */
	private boolean redirected;
	/** Flag whether we got an image */
	private boolean isImage;

	/** Number of consequtive error that happened */
	private int errorCount;

	/**
	 * Constructs a instance of thread
	 * 
	 * @param app Reference to application object
	 * @param baseUrl - HTTP request base
	 */
	public ImageDownloadThread(PSFX app, String baseUrl) {
		super();
		this.app = app;
		this.baseUrl = baseUrl;
		running = true;
	}

	/**
	 * Build an URL for fetching
	 */
	private String buildUrl() {
		if (urlBuffer == null)
			urlBuffer = new StringBuffer();
		else
			urlBuffer.delete(0, urlBuffer.capacity());

		urlBuffer.append(baseUrl);
		urlBuffer.append('?');
		urlBuffer.append(query);
		return urlBuffer.toString();
	}

	/**
	 * Clean up everything
	 */
	public void cancel() {
		isCancelled = true;
		isRequested = false;
		try {
			if (dis != null) {
				dis.close();
				dis = null;
			}
			if (con != null) {
				con.close();
				con = null;
			}
		} catch (IOException e) {
			app.log("ImageThread Cancel error: " + e.getMessage());
		}
	}

	/**
	 * Switch to the snapshot service URL when the base URL uses port 8080
	 */
	private void useSnapshotUrl() {
		// Any non-OK, non-redirect response against a port 8080 base switches to the fixed
		// snapshot service; other base URLs are kept.
		if (baseUrl.indexOf(":8080") != -1)
			baseUrl = "http://www.webcam-service.example/j2me2/snapshot.php";
	}

	/**
	 * Request a download and wake up the thread
	 */
	public synchronized void request() {
		this.isRequested = true;
		notify();
	}

	public boolean isRequested() {
		return this.isRequested;
	}

	/**
	 * Download the image from the URL
	 * 
	 * @return Downloaded image data
	 */
	private byte[] downloadImage() {
		// Counted as an error so the request loop in run() stops after more than five failures.
		if (baseUrl == null || query == null) {
			errorCount++;
			return null;
		}

		// Variables for work
		byte temp[] = null;
		int responseCode = 0;
		int size = 0;

		// The content type from the web server
		String contentType = null;

		try {
			// Create connection to server
			con = (HttpConnection) Connector.open(buildUrl());
			// Check if we got connection - just in case
			if (con != null) {
				// Get the response code
				responseCode = con.getResponseCode();

				if (responseCode == HttpConnection.HTTP_OK) {
					// Get the length of the content
					size = (int) con.getLength();

					// Get content type of data
					contentType = con.getType();

					// Open input stream
					dis = con.openDataInputStream();

					// Test if we receive an image
					isImage = contentType != null && contentType.indexOf("image") != -1;

					// If a stream was opened read the data
					if (dis != null) {
						// -1 means the server sent no Content-Length, so data is read in 1 KB
						// chunks until end of stream.
						if (size == -1) {
							// Accumulation for unknown size
							if (buffer == null) {
								buffer = new ByteArrayOutputStream();
							}

							temp = new byte[1024];
							int actual = 0;

							while ((actual = dis.read(temp)) != -1) {
								buffer.write(temp, 0, actual);
							}

							// The accumulation buffer is reused across downloads and reset in the
							// finally block.
							// Collect the accumulated data
							temp = buffer.toByteArray();
						} else {
							// Known size - just read it
							temp = new byte[size];
							// Receive data - blocked
							dis.readFully(temp, 0, temp.length);
						}
					}
				} else if (responseCode >= HttpConnection.HTTP_MULT_CHOICE && responseCode <= HttpConnection.HTTP_TEMP_REDIRECT) {
					/*
					 * If the response code is one of 300 - 307 then we have a
					 * redirection case.
					 */
					String newLocation = con.getHeaderField("Location");
					// The next downloadImage call goes to the Location target; run() makes that
					// second call within the same pass.
					baseUrl = newLocation;
					redirected = true;
					errorCount++;
					temp = null;
				} else {
					// For other response codes the retry in run() goes to the snapshot URL when
					// useSnapshotUrl changed it, else to the same URL.
					useSnapshotUrl();
					redirected = true;
					errorCount++;
					temp = null;
				} // end else
			}
			// return the image
			return temp;
		} catch (IOException iex) {
			app.log("ImageDownloadThread readData error: " + iex.getMessage());
			errorCount++;
			return null;
		} catch (OutOfMemoryError err) {
			// TODO There is a problem with image data
			app.log("ImageDownloadThread readData error: " + err.toString());
			errorCount++;
			return null;
		} catch (Throwable t) {
			// Any other failure returns the data read so far
			return temp;
		} finally {
			// Streams are closed on every path, which also unblocks nothing else; cancel() may
			// null them concurrently, so any failure here is caught.
			try {
				// Free resources
				if (buffer != null)
					buffer.reset();
				if (dis != null) {
					dis.close();
					dis = null;
				}
				if (con != null) {
					con.close();
					con = null;
				}
			} catch (Exception ex) {
				// TODO There was a problem closing the connection
				System.out.println(ex.getMessage());
			}
		}
	}

	/**
	 * Main run
	 */
	public synchronized void run() {
		while (running) {
			try {
				app.log("ImageThread Waiting...");
				isCancelled = false;
				isRequested = false;
				errorCount = 0;
				// Flags and errorCount are reset before each wait, so a request() arriving while a
				// download runs is not lost but a new one starts clean.
				wait();
			} catch (InterruptedException e) {
				// TODO Exception was generated while thread was waiting
				app.log("ImageThread interrupted error: " + e.getMessage());
			}

			if (!running)
				continue;

			// Keeps downloading repeatedly while requested, giving a continuous image feed until
			// cancel, shutdown or more than five errors.
			while (isRequested) {
				imageData = downloadImage();
				if (!isCancelled) {
					if (redirected) {
						// The second attempt follows the redirect or fallback URL chosen by the
						// first.
						imageData = downloadImage();
					}
					if (imageData != null && isImage)
						app.updateImage(imageData);
				}
				imageData = null;
				if (errorCount > 5) {
					isRequested = false;
					app.log("Too many errors: " + errorCount);
				}
			} // end while
		} // end while

		// Free resources
		if (buffer != null) {
			try {
				buffer.close();
			} catch (IOException e) {
				System.err.println(e.getMessage());
			}
			buffer = null;
		}
	}

	/**
	 * Set query string for current thread
	 * 
	 * @param query - query string for the service
	 */
	public void setQuery(String query) {
		this.query = query;
	}

	/**
	 * Shutdown thread
	 */
	public void shutdown() {
		running = false;
		// Closing the connection from here aborts a blocking read in downloadImage. It is done
		// before taking the monitor, which run holds until its download loop ends.
		if (isRequested)
			cancel();
		synchronized (this) {
			notify();
		}
	}
}
