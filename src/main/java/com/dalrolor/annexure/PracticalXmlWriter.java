/*
 * Adds one candidate's practical-exam result to the response XML stored in the database, then
 * rewrites the response file on external storage. addAssessment parses the stored XML into the
 * document field and finds the candidate element, or creates it. It then appends the qpapertype
 * element that createPracticalElement builds from database lookups for that candidate.
 * writeDocument serializes the document back into the database and works out the file and folder
 * names, which are generated on the first write and reused after that. It then writes the stored
 * XML, gzip-compressed and Base64-encoded, to that path.
 */
package com.dalrolor.annexure;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.xml.XmlParser;
import com.dalrolor.ciiskills.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * document, startDateTime, endDateTime and identity are all overwritten on every addAssessment
 * call, so two overlapping calls on one instance would share them.
 */
@SuppressLint("SimpleDateFormat")
public class PracticalXmlWriter {
	/**
	 * Holds the XML parsed in addAssessment; createPracticalElement creates its nodes from it, so
	 * the new nodes belong to this document and can be appended to it.
	 */
	private Document document;
	private DatabaseHelper db;
	/**
	 * Text for the startdatetime element; addAssessment sets it before the element is built.
	 */
	private String startDateTime;
	private String endDateTime;
	/**
	 * Package-visible identity of the last practical paper built, overwritten by each
	 * createPracticalElement call.
	 */
	String identity;
	private Context context;

	/**
	 * The context serves package info, string resources, the broadcast, and the shared
	 * DatabaseHelper instance.
	 */
	public PracticalXmlWriter(Context context) {
		this.context = context;
		this.db = DatabaseHelper.getInstance(context);
	}

	private void writeDocument(Document doc) {

		// XML object to string
		try {
			// The serialized string is saved first. The file written further down is built from
			// db.getResponseXml(), so if the transform fails, the previously stored XML is what
			// gets written.
			DOMSource domSource = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			String xmlString = writer.toString();
			db.saveResponseXml(xmlString);

		} catch (TransformerException e) {
			e.printStackTrace();
		}

		// generate filename
		String fileName = db.getResponseFileName();
		// The stored name is the string "null" until the first write; it is then generated and
		// saved, so every later write goes to the same file. Example: versionCode 12 and batches
		// B1 and B2 give CIISkillsResponse12-B1-B2-<dd-MM-yyyy>-<millis>.txt.
		if (fileName.equalsIgnoreCase("null")) {
			int appVersion = 0;
			String strDate = new SimpleDateFormat("dd-MM-yyyy")
					.format(new Date());
			Cursor batches = db.getBatches();

			try {
				appVersion = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionCode;
				fileName = "CIISkillsResponse" + appVersion;
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			while (batches.moveToNext()) {
				fileName = fileName + "-"
						+ batches.getString(batches.getColumnIndex("bid"));
			}
			batches.close();
			fileName = fileName + "-" + strDate + "-"
					+ String.valueOf(System.currentTimeMillis()) + ".txt";
			db.setResponseFileName(fileName);
		}
		// generate folder name and create the folder
		String folderName = db.getResponseFolderName();
		// Named and created only on the first write, like the file name; later writes use the
		// stored name. Example: batches B1 and B2 give B1-B2-<dd-MM-yyyy>-<millis>.
		if (folderName.equalsIgnoreCase("null")) {
			String currentDate = new SimpleDateFormat("dd-MM-yyyy")
					.format(new Date());
			Cursor batches = db.getBatches();
			// The first bid is read without a dash, so the loop only adds a dash before each later
			// id.
			batches.moveToFirst();
			folderName = batches.getString(batches.getColumnIndex("bid"));
			while (batches.moveToNext()) {
				folderName = folderName + "-"
						+ batches.getString(batches.getColumnIndex("bid"));
			}
			folderName = folderName + "-" + currentDate + "-"
					+ String.valueOf(System.currentTimeMillis());
			File folder = new File(Environment.getExternalStorageDirectory()
					.getPath()
					+ context.getResources().getString(R.string.sdcardpath)
					+ folderName);
			// mkdirs also creates any missing parent directories under the storage root.
			if (!folder.exists())
				folder.mkdirs();
			batches.close();
			db.setResponseFolderName(folderName);
		}
		// The sdcardpath resource is inserted as is, with no separator added on either side; only
		// the folder and the file name are joined with a slash.
		String pathName = Environment.getExternalStorageDirectory().getPath()
				+ context.getResources().getString(R.string.sdcardpath)
				+ folderName + "/" + fileName;
		File file = new File(pathName);
		// Compressing, encoding to base64 and writing to file in sdcard
		try {
			// The XML is gzip-compressed, then Base64-encoded with Base64.DEFAULT, which breaks
			// the output into lines. The file holds this text, not the raw gzip bytes.
			String  encoded  = Base64.encodeToString(compress(db.getResponseXml()), Base64.DEFAULT);

			// FileOutputStream truncates an existing file, so each call replaces the whole
			// response file instead of appending to it.
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(encoded.getBytes());
				fos.flush();
			} finally {
				// The stream is closed even when write or flush throws; that exception then
				// reaches the catch below.
				fos.close();
			}

			/*** Make it visible for media scanner */
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(file));
			context.sendBroadcast(intent);

		} catch (Exception e) 
		{
			// Any failure in compressing, writing or broadcasting goes to logcat and to a new log
			// file in the storage root. It is not rethrown, so the caller gets no sign that the
			// file was not written.
			String baseDir = Environment.getExternalStorageDirectory().getPath();

			// The current time in milliseconds makes each failure's log file name distinct.
			String fileP = baseDir + "/CertiplateLog3P" + String.valueOf(System.currentTimeMillis()) + ".txt";
			String text = "";
			File logFile = new File(fileP);
			String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

			if (logFile.exists()) 
			{
				text = logFile.toString();

			}

			try 
			{

				FileOutputStream fOut = new FileOutputStream(logFile);

				StringWriter errors = new StringWriter();
				// Printing into a StringWriter captures the full stack trace as text for the log
				// file.
				e.printStackTrace(new PrintWriter(errors));

				fOut.write((text+"\n\n"+currentDate+"\n"+errors.toString()).getBytes());
				fOut.flush();
				fOut.close();

			} catch (IOException e1) {
				e1.printStackTrace();
			}

			Log.e("encrypt----->",e.toString());
			e.printStackTrace();
		}
	}



	/**
	 * Returns the gzip bytes of text; the encoding is the platform default charset used by
	 * getBytes.
	 */
	public static byte[] compress(String text) throws IOException {
		// The text length is only an initial capacity; the stream grows as the compressed data
		// needs.
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());

		GZIPOutputStream gzip = new GZIPOutputStream(out);

		gzip.write(text.getBytes());

		// Closing the gzip stream finishes compression and writes the gzip trailer; calling
		// toByteArray before this would return incomplete data.
		gzip.close();

		final byte[] bytes = out.toByteArray();
		out.close();
		return bytes;
	}



	/*
	 * This Method creates a Practical Response Element which will be appended
	 * to assessment tag
	 */
	private Node createPracticalElement(String candidateId) {
		// If any lookup throws partway through, the failure is logged and thrown on, so no partly
		// built element is appended or written.
		Element qppaperType = document.createElement("qpapertype");
		try {
			// An empty latitude string means no location is stored for the key, so both latitude
			// and longitude are left off. Longitude is never checked on its own.
			qppaperType.setAttribute("type", "Practical");
			qppaperType.setAttribute("qptypeid", db.getPracticalQpTypeId(candidateId));
			// The identity is the key for the timestamp and location lookups that follow.
			identity = db.getPracticalIdentity(candidateId);
			qppaperType.setAttribute("identity", identity);
			qppaperType.setAttribute("timestamp", db.getTimestamp(identity));
			if(!db.getLatitude(identity).equalsIgnoreCase(""))
			{
				qppaperType.setAttribute("latitude", db.getLatitude(identity));
				qppaperType.setAttribute("longitude",db.getLongitude(identity));
			}
			// This local name hides the field, so this.startDateTime is needed to read the time
			// set by addAssessment.
			Element startDateTime = document.createElement("startdatetime");
			startDateTime.appendChild(document.createTextNode(this.startDateTime));
			qppaperType.appendChild(startDateTime);

			Element endDateTime = document.createElement("enddatetime");
			endDateTime.appendChild(document.createTextNode(this.endDateTime));
			qppaperType.appendChild(endDateTime);

			// Image paths act as keys for timestamp and location, the same way the identity does.
			String startImagePath = db.getPracticalStartImage(candidateId);
			Element startImageFileName = document.createElement("startimagefilename");
			startImageFileName.setAttribute("timestamp", db.getTimestamp(startImagePath));
			if(!db.getLatitude(startImagePath).equalsIgnoreCase("")){
				startImageFileName.setAttribute("latitude", db.getLatitude(startImagePath));
				startImageFileName.setAttribute("longitude",db.getLongitude(startImagePath));

			}
			startImageFileName.appendChild(document.createTextNode(startImagePath));
			qppaperType.appendChild(startImageFileName);

			String endImagePath = db.getPracticalEndImage(candidateId);
			// The end image goes in an element named imagefilename.
			Element endImageFileName = document.createElement("imagefilename");
			endImageFileName.setAttribute("timestamp", db.getTimestamp(endImagePath));
			if(!db.getLatitude(endImagePath).equalsIgnoreCase("")){
				endImageFileName.setAttribute("latitude", db.getLatitude(endImagePath));
				endImageFileName.setAttribute("longitude",db.getLongitude(endImagePath));

			}
			endImageFileName
					.appendChild(document.createTextNode(endImagePath));
			qppaperType.appendChild(endImageFileName);

			Element responses = document.createElement("responses");
			qppaperType.appendChild(responses);

			// Each question row becomes a response with qsnid, sectionid and weightage. Each
			// option row for that candidate and question becomes an option child with the obtained
			// viva and observation marks.
			Cursor questions = db.getPracticalQuestions(candidateId);
			while (questions.moveToNext()) {
				String questionId = questions.getString(questions.getColumnIndex("questionid"));
				Element response = document.createElement("response");
				response.setAttribute("qsnid", questionId);
				response.setAttribute("sectionid",
						questions.getString(questions.getColumnIndex("sectionid")));
				response.setAttribute("weightage",
						questions.getString(questions.getColumnIndex("weightage")));

				// A new options cursor is opened for each question and closed after the video name
				// is read from it.
				Cursor options = db.getPracticalOptions(candidateId, questionId);

				while (options.moveToNext()) {
					String optnId = options.getString(options.getColumnIndex("optnid"));
					String vivaMarks = options.getString(options.getColumnIndex("vivamarks"));
					String observationMarks = options.getString(options
							.getColumnIndex("observationmarks"));
					Element option = document.createElement("option");
					option.setAttribute("optnid", optnId);
					option.setAttribute("obtainedvivamarks", vivaMarks);
					option
							.setAttribute("obtainedobservmarks", observationMarks);
					response.appendChild(option);

				}
				// Only the first option row is read for the video file name. The string "null"
				// means there is no video, and then no "video" element is added; a question with
				// no option rows has no video either.
				String videoFileName = options.moveToPosition(0) ? options.getString(options
						.getColumnIndex("videofilename")) : "null";
				// The check ignores case, so "NULL" also means no video.
				if (!videoFileName.equalsIgnoreCase("null")) {
					Element video = document.createElement("video");
					video.setAttribute("filename", videoFileName);
					response.appendChild(video);
				}

				responses.appendChild(response);
				options.close();
			}
			questions.close();
		} 
		catch (Exception e) 
		{
			String baseDir = Environment.getExternalStorageDirectory().getPath();

			String fileP = baseDir + "/CertiplateLog2P" + String.valueOf(System.currentTimeMillis()) + ".txt";
			String text = "";
			File logFile = new File(fileP);
			String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

			if (logFile.exists()) 
			{
				text = logFile.toString();

			}

			try 
			{

				FileOutputStream fOut = new FileOutputStream(logFile);

				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));

				fOut.write((text+"\n\n"+currentDate+"\n"+errors.toString()).getBytes());
				fOut.flush();
				fOut.close();

			} catch (IOException e1) {
				e1.printStackTrace();
			}

			throw new RuntimeException(e);

		}
		return qppaperType;

	}

	/*
	 * Adding the assessment element in case of practical paper type
	 *
	 */

	public void addAssessment(String candidateId, String dateTime) {
		// Both times are set before the element is built, because createPracticalElement reads
		// these fields.
		startDateTime = dateTime;
		// The end time is when this method is called, in yyyy-MM-dd HH:mm:ss form with two spaces
		// between date and time.
		endDateTime = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(new Date());
		boolean candidateIdFound = false;
		String filePath = db.getResponseXml();
		// The XML is parsed again from the database on each call, so an earlier call's changes
		// reach this one only through saveResponseXml in writeDocument.
		document = new XmlParser().parse(filePath);
		NodeList candidates = document
				.getElementsByTagName("candidate");

		// Candidate ids match ignoring case. Only the first match is used, and the new element
		// goes under the first assessment element found anywhere beneath that candidate.
		for (int i = 0; i < candidates.getLength(); i++) {
			Element candidate = (Element) candidates.item(i);
			if (candidate.getAttribute("candidateid").equalsIgnoreCase(
					candidateId)) {
				candidate.getElementsByTagName("assessment").item(0)
						.appendChild(createPracticalElement(candidateId));
				candidateIdFound = true;
				break;
			}
		}
		// The new candidate goes under the first "candidates" element. It is attached only as the
		// last step, so a failure here adds nothing to the document; it is logged and thrown on
		// before the document is written.
		if (!candidateIdFound) {
			Element root = (Element) document.getElementsByTagName("candidates")
					.item(0);
			Element candidate = document.createElement("candidate");
			candidate.setAttribute("candidateid", candidateId);
			candidate.setAttribute("qptypeid", db.getPracticalQpTypeId(candidateId));
			// The first schedule row supplies scheduleid and assessorid; the cursor is closed on
			// both the success path and the failure path.
			Cursor schedule = db.getCandidateSchedule(candidateId);
			try {
				schedule.moveToNext();
				String scheduleId = schedule.getString(schedule.getColumnIndex("scheduleid"));
				String assessorid = schedule.getString(schedule.getColumnIndex("assessorid"));
				schedule.close();

				candidate.setAttribute("scheduleid", scheduleId);
				candidate.setAttribute("assessorid", assessorid);
				Element assessment = document.createElement("assessment");
				// The assessment gets the qpid from the database for this candidate.
				assessment.setAttribute("qpid",db.getQpId(candidateId));
				assessment.appendChild(createPracticalElement(candidateId));
				candidate.appendChild(assessment);
				root.appendChild(candidate);

			} catch (Exception e) 
			{
				schedule.close();
				String baseDir = Environment.getExternalStorageDirectory().getPath();

				String fileP = baseDir + "/CertiplateLog1P" + String.valueOf(System.currentTimeMillis()) + ".txt";
				String text = "";
				File logFile = new File(fileP);
				String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

				if (logFile.exists()) 
				{
					text = logFile.toString();

				}

				try 
				{

					FileOutputStream fOut = new FileOutputStream(logFile);

					StringWriter errors = new StringWriter();
					e.printStackTrace(new PrintWriter(errors));

					fOut.write((text+"\n\n"+currentDate+"\n"+errors.toString()).getBytes());
					fOut.flush();
					fOut.close();

				} catch (IOException e1) {
					e1.printStackTrace();
				}

				throw new RuntimeException(e);
			}

		}

		// Reached only when nothing above threw. The whole document is serialized and written, not
		// just the new element.
		writeDocument(document);

	}

}
