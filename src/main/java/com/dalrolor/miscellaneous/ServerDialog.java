/*
 * Runs a small LAN server inside a dialog. It receives a client's assessment responses as XML on
 * one socket and media files on another. The responses are merged into the candidate XML stored in
 * the database, and a GZIP-compressed, Base64-encoded copy is written to a per-session media
 * folder. onCreate starts a server thread that accepts one connection on each port per loop pass
 * and hands them to a ResponseReceiver and a MediaReceiver thread. When a received assessment
 * clashes with a stored one, the receiver thread blocks until the user taps a row. Views are only
 * touched through Runnables posted to the handler, and conflict choices pass between threads
 * through the two volatile fields.
 */
package com.dalrolor.miscellaneous;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.ciiskills.R;
import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.xml.XmlParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.GZIPOutputStream;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerDialog extends Dialog {

	/**
	 * Created in onCreate on the thread showing the dialog, so Runnables posted from the worker
	 * threads run where the views may be changed.
	 */
	private Handler handler;

	private ProgressBar progressBar;

	private TextView serverIpAdd, statusLabel;

	private LinearLayout conflictViewer;

	private Thread serverThread;

	/**
	 * Written by the click listener on the UI thread and read by the waiting receiver thread;
	 * volatile makes the write visible to the waiting thread. conflictChoice is -1 until a choice
	 * is made, and selectedIndex 0 means the stored copy and 1 the received copy.
	 */
	private volatile int conflictChoice, selectedIndex;
	private XmlParser xmlHelper;
	private DatabaseHelper database;

	/**
	 * mediaDirectory is static and is set by the server thread before any socket opens;
	 * MediaReceiver and saveResponseFile resolve their paths against it.
	 */
	private static String logTag = "ServerDialog-->", mediaDirectory;
	/**
	 * serverSocket (port 8080) carries the response XML and fileServerSocket (port 8081) carries
	 * the media files.
	 */
	private ServerSocket serverSocket, fileServerSocket;

	private Uri fileUri;
	private Intent scanIntent;
	/**
	 * Names gathered by saveConflictFiles from assessments the user chose not to keep; they are
	 * passed to the database delete methods when the dialog is closed.
	 */
	private ArrayList<String> mediaFileNames;
	
	private ImageView close;

	public ServerDialog(Context context) {
		super(context);
	}

	/**
	 * Walks every interface and address and keeps the non-loopback ones whose raw address has 4
	 * bytes (IPv4). If several match, the label ends up showing the last one; if none match, the
	 * label keeps its layout text. serverIpAdd must be bound before this is called.
	 */
	public void showLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface networkInterface = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = networkInterface
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress.getAddress().length == 4) {

						serverIpAdd.setText(inetAddress.getHostAddress());
					}
				}

			}
		} catch (SocketException e) {

			Log.e("ERROR:", e.toString());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_server);
		serverIpAdd = (TextView) findViewById(R.id.serverIP);
		statusLabel = (TextView) findViewById(R.id.statusLabel);
		statusLabel.setText("Waiting for client...");
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setIndeterminate(true);
		// Hidden until a client connects; the server thread's posted Runnables make it visible.
		progressBar.setVisibility(View.INVISIBLE);
		showLocalIpAddress();

		conflictViewer = (LinearLayout) findViewById(R.id.conflictViewer);

		close = (ImageView) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Closing is refused while either receiver thread is alive, so a merge or a file
				// write is not cut off midway.
				if ((responseReceiver != null && responseReceiver.isAlive())	|| (mediaReceiver != null && mediaReceiver.isAlive())) {
					Toast.makeText(getContext(), "In the middle of process, wait for it to finish", Toast.LENGTH_LONG).show();
				} else {
					// The list only fills after conflicts are resolved. deleteMediaFiles runs
					// here, synchronously on the UI thread.
					if(mediaFileNames.size()>0){
						progressBar.setVisibility(View.VISIBLE);
						statusLabel.setText("Deleting redundant media files.");
						deleteMediaFiles();
					}
					// Closing the server sockets makes the server thread's blocked accept() throw,
					// which ends its loop through the catch on the IOException.
					try {
						if (fileServerSocket != null)
							fileServerSocket.close();
						if (serverSocket != null)
							serverSocket.close();
					} catch (IOException e) {
						Log.e(logTag, "Socket "	+ Log.getStackTraceString(e));	
					}
					
					dismiss();
				}
			}
		});
		
		mediaFileNames = new ArrayList<String>();

		database = DatabaseHelper.getInstance(getContext());
		handler = new Handler();
		// All blocking socket work stays off the UI thread; UI updates go back through the
		// handler.
		serverThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Create a server socket.
				try {

					// The string "null" marks a folder name not yet chosen. With bids A and B, the
					// new name is "A-B-" followed by the dd-MM-yyyy date, a dash and the current
					// millis.
					if (database.getFolderName().equalsIgnoreCase("null")) {
						String date = new SimpleDateFormat("dd-MM-yyyy")
								.format(new Date());
						Cursor cursor = database.getBids();
						// The first bid is read directly after moveToFirst, so at least one bid
						// row is expected; the loop then appends the remaining rows.
						cursor.moveToFirst();
						String folderName = cursor.getString(cursor
								.getColumnIndex("bid"));
						while (cursor.moveToNext()) {
							folderName += "-"
									+ cursor.getString(cursor
											.getColumnIndex("bid"));
						}
						folderName = folderName + "-" + date + "-"
								+ String.valueOf(System.currentTimeMillis());
						// This local File shadows the static mediaDirectory string; the static
						// field is set below for both the new-folder and the existing-folder
						// paths.
						File mediaDirectory = new File(
								Environment
										.getExternalStorageDirectory()
										.getPath()
										+ getContext()
												.getResources()
												.getString(
														R.string.sdcardpath)
										+ folderName);
						if (!mediaDirectory.exists()) {
							mediaDirectory.mkdirs();
						}
						cursor.close();
						database.setFolderName(folderName);
					}
					mediaDirectory = Environment.getExternalStorageDirectory()
							+ getContext().getResources().getString(
									R.string.sdcardpath)
							+ database.getFolderName();

					// Both ports must be free. A failure here, or in any later accept, lands in
					// the catch and ends the thread.
					serverSocket = new ServerSocket(8080);
					fileServerSocket = new ServerSocket(8081);
					while (true) {

						// The loop waits for a response connection first and then a file
						// connection. Each pass therefore pairs one socket of each kind, and a
						// client must open both before either is handled.
						Socket socket = serverSocket.accept();
						Socket fileSocket = fileServerSocket.accept();

						// If this is the first client trying to send response,
						// process will go ahead. Though if any additional
						// client
						// wants to join, user will be shown toast notification
						// saying
						// another client is trying to connect and that client
						// will not be
						// allowed to send response.

						if (responseReceiver == null) {
							responseReceiver = new ResponseReceiver(socket);
							responseReceiver.start();
							handler.post(new Runnable() {

								@Override
								public void run() {
									progressBar
											.setVisibility(View.VISIBLE);
									statusLabel
											.setText("Connected, fetching response file...");

								}
							});
							// the current responseReceiver thread has already
							// finished, so a new one can be started.
						} else if (!responseReceiver.isAlive()
								&& !mediaReceiver.isAlive()) {

							// Reached only on later passes. By then the first pass has also
							// assigned mediaReceiver, so it is non-null here.
							responseReceiver = new ResponseReceiver(socket);
							responseReceiver.start();
							handler.post(new Runnable() {

								@Override
								public void run() {
									progressBar
											.setVisibility(View.VISIBLE);
									statusLabel
											.setText("Connected, fetching response file...");

								}
							});

						} else {
							handler.post(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(
											getContext(),
											"Another client is trying to connect.",
											Toast.LENGTH_LONG).show();
								}
							});
							// Only the response socket is rejected here; the file socket goes
							// through its own check below.
							socket.close();

						}

						// Receiving media files.
						if (mediaReceiver == null) {
							mediaReceiver = new MediaReceiver(fileSocket);
							mediaReceiver.start();
							handler.post(new Runnable() {

								@Override
								public void run() {
									progressBar
											.setVisibility(View.VISIBLE);
									// The media status text is only shown once the response thread
									// is no longer running, so it does not overwrite the response
									// progress text.
									if (!responseReceiver.isAlive()) {
										statusLabel
												.setText("fetching media files...");
									}
								}
							});

						} else if (mediaReceiver.isAlive()) {

							handler.post(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(
											getContext(),
											"Another client is trying to connect.",
											Toast.LENGTH_LONG).show();
								}
							});
							fileSocket.close();

						} else {
							mediaReceiver = new MediaReceiver(fileSocket);
							mediaReceiver.start();
							handler.post(new Runnable() {

								@Override
								public void run() {
									progressBar
											.setVisibility(View.VISIBLE);
									if (!responseReceiver.isAlive()) {
										statusLabel
												.setText("fetching media files...");
									}

								}
							});

						}

					}
				} catch (IOException e) {
					Log.e(logTag, "Socket " + Log.getStackTraceString(e));
				}

			}
		});

		serverThread.start();
	}// on create ends.

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Back dismisses the dialog without the close icon, so the ports are freed here too.
		try {
			if (fileServerSocket != null)
				fileServerSocket.close();
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			Log.e(logTag, "Socket " + Log.getStackTraceString(e));
		}
		// Clearing the references does not stop threads that are still running.
		responseReceiver = null;
		mediaReceiver = null;
		serverThread = null;
	}// on detached from window

	/**
	 * Reads a stream of serialized byte arrays: first the file count as decimal text, then a name
	 * and a content array for each file. For example, a count of "2" is followed by name, data,
	 * name, data.
	 */
	class MediaReceiver extends Thread {

		private Socket socket;

		public MediaReceiver(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {

			ObjectInputStream inputStream;
			FileOutputStream out = null;
			File file = null;
			int totalFiles = 0;
			String filename;
			byte[] data;

			try {

				// Only byte[] may be deserialized. Any other class in the stream raises
				// InvalidClassException, which is caught below and abandons the remaining files.
				inputStream = new ObjectInputStream(socket.getInputStream()) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						if (!byte[].class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(),
									"Unexpected class in media stream");
						}
						return super.resolveClass(desc);
					}
				};
				byte[] dataLength = (byte[]) inputStream.readObject();
				// Non-numeric count text throws NumberFormatException, which reaches the generic
				// catch.
				totalFiles = Integer.parseInt(new String(dataLength));

				for (int i = 0; i < totalFiles; i++) {
					byte[] filenameBytes = (byte[]) inputStream.readObject();
					filename = new String(filenameBytes);
					file = new File(mediaDirectory, filename);
					// A name such as "../x.jpg" resolves outside the media directory and throws
					// here, so none of the later files in the stream are read.
					if (!isInsideDirectory(new File(mediaDirectory), file)) {
						throw new IOException("Invalid media file name: "
								+ filename);
					}
					// Reset so that finally only closes the stream opened in this iteration.
					out = null;
					try {
						
						data = (byte[]) inputStream.readObject();
						out = new FileOutputStream(file);
						
						out.write(data);
						// Asks the media scanner to index the new file so gallery apps can see it.
						scanIntent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						fileUri = Uri.fromFile(file);
						scanIntent.setData(fileUri);
						getContext().sendBroadcast(scanIntent);

					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} finally {
						if (out != null)
							out.close();
					}

					// Any name containing ".mp4" anywhere is recorded as a video with flag "N" and
					// a timestamp; every other name is recorded as an image.
					if (filename.contains(".mp4")) {
						String date = new SimpleDateFormat(
								"yyyy-MM-dd  HH:mm:ss").format(new Date());
						database.insertVideo(filename, "N", date, "");

					} else {
						database.insertImage(filename, "", "", "");
					}
				}

				inputStream.close();
				socket.close();
			} catch (IOException e1) {
				Log.e(logTag + "10", Log.getStackTraceString(e1));
			} catch (ClassNotFoundException e1) {
				Log.e(logTag + "11", Log.getStackTraceString(e1));
			} catch (Exception e) {
				Log.e(logTag + "12", Log.getStackTraceString(e));
			}
			// Posted after the try whatever its outcome, so the bar is hidden and the label set
			// after errors as well.
			handler.post(new Runnable() {

				@Override
				public void run() {
					progressBar.setVisibility(View.INVISIBLE);
					statusLabel.setText("Media files stored...");

				}
			});
		}
	}// class MediaReceiver ends

	/**
	 * Canonical paths resolve ".." and symlinks. The trailing separator stops a sibling folder
	 * from matching: with base /x/media, the file /x/media2/a does not start with "/x/media/".
	 */
	private static boolean isInsideDirectory(File base, File file)
			throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Routes each collected name to the database's video or image delete method, using the same
	 * ".mp4" test that chose the insert.
	 */
	private void deleteMediaFiles(){
		
		for (int i = 0; i < mediaFileNames.size(); i++) {
				if(mediaFileNames.get(i).contains(".mp4")){
					database.deleteVideo(mediaFileNames.get(i));
				}else{
					database.deleteImage(mediaFileNames.get(i));
				}
		}
	}
	
	/**
	 * Declared after their first use, which Java allows for fields; they are read and written by
	 * the server thread, the UI thread and onDetachedFromWindow.
	 */
	private ResponseReceiver responseReceiver = null;
	private MediaReceiver mediaReceiver = null;

	class ResponseReceiver extends Thread {

		private PrintWriter writer = null;
		private Socket socket;
		private InputStream inputStream = null;

		private ResponseReceiver(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {

			try {
				inputStream = socket.getInputStream();

				if (writer == null) {
					// Autoflush only acts on println, printf and format, so the text from write()
					// is sent when the writer is closed after the merge.
					writer = new PrintWriter(socket.getOutputStream(), true);
				}
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(inputStream));

				StringBuilder stringBuilder = new StringBuilder();
				String line;

				// Reads until the client ends its output stream, and joins the lines without
				// separators. The client must half-close its side before it can read the reply.
				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line);
				}
				String strResponse = stringBuilder.toString();

				// The SUCCESS reply is only flushed on close, which comes after mergeCandidates
				// returns, including any wait for the user's conflict choices.
				if (parseXml(strResponse) != null) {
					writer.write("SUCCESS");
					handler.post(new Runnable() {

						@Override
						public void run() {
							statusLabel.setText("Fetching responses...");

						}
					});
					mergeCandidates(parseXml(strResponse));

				} else {
					writer.write("FAIL");

				}

				inputStream.close();
				writer.close();
				socket.close();

			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				// Also catches the InterruptedException that mergeCandidates can throw while
				// waiting for a choice.
				Log.e(logTag, Log.getStackTraceString(e));
			}
		}

	}

	/**
	 * Loads the stored candidate XML and matches each received candidate by candidateid, ignoring
	 * case. Unknown candidates are copied whole. For known ones, each qpapertype of the received
	 * first assessment is looked up by type in the stored first assessment. A missing type is
	 * appended; a type present in both is shown to the user, and this thread blocks until a choice
	 * is made.
	 */
	private void mergeCandidates(Document document) throws InterruptedException {

		String response = database.getCandidateXml();

		Document mergeDocument;
		xmlHelper = new XmlParser();
		mergeDocument = xmlHelper.parseDocument(response);

		NodeList candidateNodes = document
				.getElementsByTagName("candidate");

		Element candidatesElement = (Element) mergeDocument.getElementsByTagName(
				"candidates").item(0);

		Element existingCandidate, assessmentNode1, assessmentNode2;
		NodeList paperNodes2, paperNodes1;

		// get every candidate node from received XML.
		for (int i = 0; i < candidateNodes.getLength(); i++) {

			conflictChoice = -1;
			selectedIndex = -1;
			assessmentNode2 = (Element) candidateNodes.item(i);

			// check if an entry for this candidate is already present
			// on mergeDocument.
			existingCandidate = findElementByAttribute(mergeDocument.getElementsByTagName("candidate"),
											"candidateid",
											assessmentNode2.getAttribute("candidateid"));

			// if existingCandidate is null, result of above statement, means this
			// candidate for which results have been received are not yet in
			// merge document. So, all information (assessments) about
			// this candidate can take a place in merge document.
			if (existingCandidate == null) {
				// A deep importNode copy is needed because the node belongs to another Document;
				// appending it directly would raise a DOM wrong-document error.
				Node node = mergeDocument.importNode(assessmentNode2, true);
				candidatesElement.appendChild(node);

				// if element is not null, it means this candidate is already
				// present in mergeDocument. Now compare mergeDocument's
				// existing assessments with newly received assessments.
			} else {
				// if this candidate's assessment is found, then check
				// which assessments are available in new XML and not in
				// mergeDocument.
				String candidateId;
				Element node;
				
				candidateId = existingCandidate
						.getAttribute("candidateid");
				assessmentNode1 = (Element) existingCandidate.getElementsByTagName(
						"assessment").item(0);

				// Only the first assessment element on each side takes part in the comparison.
				assessmentNode2 = (Element) assessmentNode2
						.getElementsByTagName("assessment").item(0);

				paperNodes2 = assessmentNode2
						.getElementsByTagName("qpapertype");

				for (int t = 0; t < paperNodes2.getLength(); t++) {
					node = (Element) paperNodes2.item(t);
					// Re-fetched on each pass. The DOM list is live anyway, so papers removed or
					// appended in earlier passes are already reflected in it.
					paperNodes1 = assessmentNode1
							.getElementsByTagName("qpapertype");
					Element resultNode = findElementByAttribute(paperNodes1,
							"type", node
									.getAttribute("type"));
					if (resultNode != null) {

						conflictChoice = -1;
						selectedIndex = -1;
						// if assessment is already present, then show it to
						// server's device. Show both its contents side by side
						// for server to decide which one to keep...
						showConflicts(new Element[] { resultNode, node },
								candidateId);

						// wait until I get my choice.
						while (conflictChoice == -1) {
							// Polls every 100 ms on this receiver thread until the click listener
							// sets conflictChoice to 0; the UI thread stays free to take the
							// click.
							Thread.sleep(100);
						}
						// Index 1 is the received row, so any other value keeps the stored copy
						// and drops the received one.
						if (selectedIndex != 1) {
							
							/*
							 * Keep the one which is already in mergeDocument,
							 * collect media files of the received one to be
							 * deleted and do not let this assessment get saved
							 * into mergeDocument.
							 */

							saveConflictFiles(node);

							continue;
						} else {

							// collect media files to be deleted
							// remove the old assessment.
							saveConflictFiles(resultNode);
							// The old paper's file names are collected before it is removed;
							// execution then falls through to import the received paper in its
							// place.
							assessmentNode1.removeChild(resultNode);

						}

					}

					// import node to assessment1 of existingCandidate.
					Node node2 = mergeDocument.importNode(node, true);
					assessmentNode1.appendChild(node2);

				}

			}
		}
		// The merged document is written once, after every candidate has been processed.
		saveResponseFile(mergeDocument);
		handler.post(new Runnable() {

			@Override
			public void run() {
				progressBar.setVisibility(View.INVISIBLE);
				statusLabel.setText("Done, waiting for client...");

			}
		});
	}// mergeCandidates ends

	/**
	 * Collects the identity attribute, the start and image file names, the mid image for a Theory
	 * paper (type compared ignoring case), and the file name of every descendant video element.
	 */
	private void saveConflictFiles(Element element) {
		
		xmlHelper = new XmlParser();
		
		mediaFileNames.add(element.getAttribute("identity"));

		mediaFileNames.add(xmlHelper.getElementValue(element,"startimagefilename"));

		mediaFileNames.add(xmlHelper.getElementValue(element,"imagefilename"));

		// get midpoint image if its theory assessment.
		if ((element.getAttribute("type")).equalsIgnoreCase("Theory")) {

			mediaFileNames.add(xmlHelper.getElementValue(element,"midimagefilename"));

		}
		NodeList videoList = element.getElementsByTagName("video");
		for (int r = 0; r < videoList.getLength(); r++) {
			
			Element videoElement = (Element) videoList.item(r);
			mediaFileNames.add(videoElement.getAttribute("filename"));
		}
	}


	/**
	 * Builds the rows on the UI thread. Row 0 is the stored copy and row 1 the received copy,
	 * matching the index each row's listener reports. candidateName carries the candidate id.
	 */
	private void showConflicts(final Element[] assessmentsList,	final String candidateName) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				statusLabel.setText("Seems to be some conflicts...");
				LayoutInflater inflater = LayoutInflater.from(getContext());
				conflictViewer.removeAllViews();
				View view;
				xmlHelper = new XmlParser();
				String assessmentName, time;
				
				TextView prompt = new TextView(getContext());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				// Converts 5 dp to pixels; at a density of 2.0 this gives 10, and the int cast
				// truncates any fraction.
				int s = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 5, getContext()
								.getResources().getDisplayMetrics());
				params.setMargins(s, 0, 0, 0);
				prompt.setLayoutParams(params);
				prompt.setText("Select the one to be kept.");
				conflictViewer.addView(prompt);

				for (int p = 0; p < assessmentsList.length; p++) {
					view = inflater.inflate(R.layout.conflict_row,
							conflictViewer, false);

					((RelativeLayout) view.findViewById(R.id.conflictRow))
							.setOnClickListener(conflictClickListener(p));
					((TextView) view.findViewById(R.id.candidateID))
							.setText(candidateName);

					TextView name = (TextView) view.findViewById(R.id.name);
					// Looks up the display name by candidate id for each row; the cursor is closed
					// whether or not a row is found.
					Cursor cursor = database.getCandidateCursor(candidateName);
					if (cursor.moveToNext()) {
						name.setText(cursor.getString(cursor.getColumnIndex("candidatename")));
					} else {
						name.setText("Name not available");
					}
					cursor.close();

					time = xmlHelper.getElementValue(assessmentsList[p],"startdatetime");

					((TextView) view.findViewById(R.id.time)).setText(time);

					assessmentName = assessmentsList[p]
							.getAttribute("type");

					((TextView) view.findViewById(R.id.assessmentType))
							.setText(assessmentName);
					((TextView) view.findViewById(R.id.versionType))
							.setText(p == 0 ? "Saved on this device"
									: "Received from client");
					conflictViewer.addView(view);

				}
			}// run
		});
	}// showConflicts

	/**
	 * selectedIndex is written before the volatile conflictChoice, so a thread that sees
	 * conflictChoice change also sees the index. Clearing the views prevents a second tap on the
	 * same conflict.
	 */
	View.OnClickListener conflictClickListener(final int pos) {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedIndex = pos;
				conflictChoice = 0;

				conflictViewer.removeAllViews();

			}
		};

	}// listener method ends.

	/**
	 * Returns the first element whose attribute equals the value ignoring case, or null if none
	 * does.
	 */
	private Element findElementByAttribute(NodeList nodeList,
			String attributeName, String attributeValue) {

		Element element;
		for (int i = 0; i < nodeList.getLength(); i++) {
			element = (Element) nodeList.item(i);
			if (element.getAttribute(attributeName).equalsIgnoreCase(
					attributeValue)) {
				return element;
			}
		}
		return null;

	}


	// Compresses the string with GZIP.
	public static byte[] gzipCompress(String string) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(
				string.length());

		GZIPOutputStream gzos = new GZIPOutputStream(buffer);

		gzos.write(string.getBytes());

		// Closing finishes the deflate stream and writes the GZIP trailer, so it must come before
		// toByteArray.
		gzos.close();

		byte[] compressed = buffer.toByteArray();

		buffer.close();

		return compressed;
	}

	/**
	 * Serializes the DOM with a default Transformer, stores the text in the database, and then
	 * writes a compressed, encoded copy to a file in the media folder.
	 */
	private void saveResponseFile(Document mergeDocument) {

		try {
			DOMSource source = new DOMSource(mergeDocument);
			StringWriter xmlText = new StringWriter();
			StreamResult result = new StreamResult(xmlText);
			TransformerFactory.newInstance().newTransformer()
					.transform(source, result);

			// save xml to DB
			database.saveCandidateXml(xmlText.toString());

		} catch (TransformerException e) {
			e.printStackTrace();
		}

		String filename = database.getResponseFileName();

		// The same "null" marker as the folder name. Once chosen, the name is stored in the
		// database, so later merges overwrite the same file.
		if (filename.equalsIgnoreCase("null")) {

			String date = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
			Cursor cursor = database.getBids();
			filename = "CIISkillsResponse1104";

			// The cursor starts before the first row, so every bid is appended after the fixed
			// prefix.
			while (cursor.moveToNext()) {
				filename += "-"
						+ cursor.getString(cursor.getColumnIndex("bid"));
			}
			cursor.close();
			filename = filename + "-" + date + "-"
					+ String.valueOf(System.currentTimeMillis()) + ".txt";
			database.setResponseFileName(filename);
		}

		String fileNamePath = mediaDirectory + "/" + filename;
		File dir = new File(fileNamePath);

		FileOutputStream out = null;
		try {
			// Reads the XML back from the database rather than from xmlText, so if the transform
			// failed the previously stored XML is written. Base64.DEFAULT wraps the output into
			// lines.
			String encodedString = Base64.encodeToString(gzipCompress(database.getCandidateXml()), Base64.DEFAULT);
			out = new FileOutputStream(dir);
			out.write(encodedString.getBytes());
			out.flush();
			out.close();
			
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(dir));
			getContext().sendBroadcast(intent);

		} catch (Exception e) {
			Log.e(logTag, Log.getStackTraceString(e));
		}

	}// save response file ends.

	/**
	 * A fresh XmlParser is made on each call.
	 */
	private Document parseXml(String response) {
		// parse the received XML string...
		xmlHelper = new XmlParser();
		return xmlHelper.parseDocument(response);
	}

	/**
	 * Returning false bypasses the default Dialog touch handling, including cancelling on a touch
	 * outside the window.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

}// ServerDialog ends.
