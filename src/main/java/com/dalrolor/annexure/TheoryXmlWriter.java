/*
 * Adds one candidate's theory-exam answers to the response XML stored in the database, then
 * rewrites the response file on external storage. addAssessment parses the stored XML, finds or
 * creates the candidate, and appends the qpapertype element that createTheoryElement builds. The
 * section, weightage and correctness of each answer come from maps passed to the constructor and
 * keyed by question id. writeDocument saves the XML back, works out the file and folder names
 * once, and writes the gzip-compressed, Base64-encoded XML to that path.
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
import java.util.HashMap;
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
 * The three maps are held by reference, so changes the caller makes to them after construction
 * show up in later addAssessment calls.
 */
@SuppressLint("SimpleDateFormat")
public class TheoryXmlWriter {
	/**
	 * Reparsed on each addAssessment call; createTheoryElement builds its nodes from this document
	 * so they can be appended to it.
	 */
	private Document document;
	private DatabaseHelper db;
	/**
	 * Set only when addAssessment creates a new candidate element; otherwise it keeps the value
	 * from an earlier call, or null.
	 */
	private String qpId;
	/**
	 * Maps question id to the isCorrect attribute value; sectionMap and weightageMap give
	 * sectionid and weightage the same way.
	 */
	private HashMap<String, String> correctnessMap;
	private HashMap<String, String> sectionMap;
	private HashMap<String, String> weightageMap;
	/**
	 * Start and end times written into the theory element; addAssessment sets them before the
	 * element is built.
	 */
	private String startDateTime;
	private String endDateTime;
	private Context context;

	/**
	 * The context serves package info, resources and the broadcast; the database helper is the
	 * shared instance.
	 */
	public TheoryXmlWriter(Context context,
			HashMap<String, String> correctnessMap,
			HashMap<String, String> sectionMap,
			HashMap<String, String> weightageMap) {
		this.context = context;
		this.db = DatabaseHelper.getInstance(context);
		this.correctnessMap = correctnessMap;
		this.sectionMap = sectionMap;
		this.weightageMap = weightageMap;
	}

	private void writeDocument(Document doc) {

		// XML object to string
		try {
			// Saving the serialized string comes first. The file below is built from
			// db.getResponseXml(), so if the transform throws, the older stored XML is written
			// instead.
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
		// "null" means no file name is stored yet. The generated name is saved and reused on every
		// later write. Example: versionCode 7 and one batch B9 give
		// CIISkillsResponse7-B9-<dd-MM-yyyy>-<millis>.txt.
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
		// The folder is named and created only when no folder name is stored yet. Example: batches
		// A and C give A-C-<dd-MM-yyyy>-<millis>.
		if (folderName.equalsIgnoreCase("null")) {
			String currentDate = new SimpleDateFormat("dd-MM-yyyy")
					.format(new Date());
			Cursor batches = db.getBatches();
			// The first bid starts the name with no leading dash; each later id adds "-" plus the
			// id.
			batches.moveToFirst();
			folderName = batches.getString(batches.getColumnIndex("bid"));
			while (batches.moveToNext()) {
				folderName = folderName
						+ "-"
						+ batches.getString(batches.getColumnIndex("bid"));
			}
			folderName = folderName + "-" + currentDate + "-"
					+ String.valueOf(System.currentTimeMillis());
			File folder = new File(Environment.getExternalStorageDirectory()
					.getPath()
					+ context.getResources().getString(R.string.sdcardpath)
					+ folderName);
			if (!folder.exists())
				folder.mkdirs();
			batches.close();
			db.setResponseFolderName(folderName);
		}
		// No separator is added around the sdcardpath resource string; only the folder and file
		// name are joined with "/".
		String pathName = Environment.getExternalStorageDirectory().getPath()
				+ context.getResources().getString(R.string.sdcardpath)
				+ folderName + "/" + fileName;
		File file = new File(pathName);
		// Compressing, encoding to base64 and writing to file in sdcard
		try {
			// The compressed bytes are turned into Base64 text with line breaks (Base64.DEFAULT),
			// and that text is what the file holds.
			String  encoded  = Base64.encodeToString(compress(db.getResponseXml()), Base64.DEFAULT);

			// Opening the stream truncates any existing file, so the file always holds only the
			// latest document.
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(encoded.getBytes());
				fos.flush();
			} finally {
				// Closing in finally runs even when writing fails; the error still goes on to the
				// outer catch.
				fos.close();
			}

			/*** Make it visible for media scanner */
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(file));
			context.sendBroadcast(intent);

		} catch (Exception e) 
		{
			// Failures here are written to a timestamped log file and to logcat, then swallowed;
			// addAssessment returns normally either way.
			String baseDir = Environment.getExternalStorageDirectory().getPath();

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
				// The stack trace is collected as text so it can be written into the log file.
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


	/*
	 * Compress String data
	 */

	public static byte[] compress(String text) throws IOException {
		// The character count only sets the starting buffer size; the buffer expands as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());

		GZIPOutputStream gzip = new GZIPOutputStream(out);

		// getBytes encodes with the platform default charset.
		gzip.write(text.getBytes());

		// The gzip trailer is written only on close, so toByteArray must come after it.
		gzip.close();

		final byte[] bytes = out.toByteArray();
		out.close();
		return bytes;
	}

	/*
	 * Create Theory Response element which will add into Assessment element
	 */
	private Node createTheoryElement(String candidateId) {
		Element qppaperType = document.createElement("qpapertype");
		try {

			qppaperType.setAttribute("type", "Theory");
			qppaperType.setAttribute("qptypeid", db.getTheoryQpTypeId(candidateId));
			// Unlike the practical writer, the identity here is a local variable. It keys the
			// timestamp and location lookups.
			String identity = db.getTheoryIdentity(candidateId);
			qppaperType.setAttribute("identity", identity);
			qppaperType.setAttribute("timestamp", db.getTimestamp(identity));
			// Latitude and longitude are added only when the stored latitude is non-empty;
			// longitude is not checked separately.
			if(!db.getLatitude(identity).equalsIgnoreCase("")){

				qppaperType.setAttribute("latitude", db.getLatitude(identity));
				qppaperType.setAttribute("longitude",db.getLongitude(identity));
			}
			Element startDateTime = document.createElement("startdatetime");
			// The local element hides the field, so this. is needed to read the start time set in
			// addAssessment.
			startDateTime.appendChild(document.createTextNode(this.startDateTime));
			qppaperType.appendChild(startDateTime);

			Element endDateTime = document.createElement("enddatetime");
			endDateTime.appendChild(document.createTextNode(this.endDateTime));
			qppaperType.appendChild(endDateTime);

			String startImagePath = db.getTheoryStartImage(candidateId);
			Element startImageFileName = document
					.createElement("startimagefilename");
			startImageFileName
			.setAttribute("timestamp", db.getTimestamp(startImagePath));
			if(!db.getLatitude(startImagePath).equalsIgnoreCase("")){

				startImageFileName
				.setAttribute("latitude", db.getLatitude(startImagePath));
				startImageFileName
				.setAttribute("longitude", db.getLongitude(startImagePath));
			}
			startImageFileName.appendChild(document
					.createTextNode(startImagePath));
			qppaperType.appendChild(startImageFileName);

			String midImagePath = db.getTheoryMidImage(candidateId);
			// "null", in any case, means no mid image, and no midimagefilename element is added;
			// the start and end image elements are always added.
			if(!midImagePath.equalsIgnoreCase("null"))
			{
				Element midImageFileName = document
						.createElement("midimagefilename");
				midImageFileName
				.setAttribute("timestamp", db.getTimestamp(midImagePath));
				if(!db.getLatitude(midImagePath).equalsIgnoreCase("")){

					midImageFileName
					.setAttribute("latitude", db.getLatitude(midImagePath));
					midImageFileName
					.setAttribute("longitude", db.getLongitude(midImagePath));
				}
				midImageFileName.appendChild(document
						.createTextNode(midImagePath));
				qppaperType.appendChild(midImageFileName);

			}


			String endImagePath = db.getTheoryEndImage(candidateId);
			Element endImageFileName = document
					.createElement("imagefilename");
			endImageFileName.setAttribute("timestamp", db.getTimestamp(endImagePath));

			// Adding the text before the attributes has no effect on the output, since attributes
			// and child nodes are stored separately.
			endImageFileName.appendChild(document.createTextNode(endImagePath));
			if(!db.getLatitude(endImagePath).equalsIgnoreCase("")){

				endImageFileName
				.setAttribute("latitude", db.getLatitude(endImagePath));
				endImageFileName
				.setAttribute("longitude", db.getLongitude(endImagePath));
			}
			qppaperType.appendChild(endImageFileName);

			Element responses = document.createElement("responses");
			qppaperType.appendChild(responses);

			// One response per answer row, with qsnid and optionid from the row. sectionid,
			// weightage and isCorrect are looked up in the maps by question id.
			Cursor theoryResponses = db.getTheoryResponses(candidateId);
			while (theoryResponses.moveToNext()) {

				String questionId = theoryResponses.getString(theoryResponses
						.getColumnIndex("qsnid"));
				String optionId = theoryResponses.getString(theoryResponses
						.getColumnIndex("optionid"));

				Element response = document.createElement("response");
				response.setAttribute("qsnid", questionId);
				response.setAttribute("optionid", optionId);
				response.setAttribute("sectionid",
						sectionMap.get(questionId));
				response.setAttribute("weightage",
						weightageMap.get(questionId));
				// A failure while setting isCorrect is only logged, so the response is still
				// appended, without that attribute.
				try
				{
					response.setAttribute("isCorrect",
							correctnessMap.get(questionId));
				}
				catch (Exception e)
				{
					Log.e("TheoryResponse-->",Log.getStackTraceString(e));
				}

				responses.appendChild(response);
			}
			theoryResponses.close();
		} 
		catch (Exception e) 
		{
			// This error is logged to a file and to logcat but not rethrown. The qpapertype
			// element built so far is returned, and addAssessment appends and writes it.
			String baseDir = Environment.getExternalStorageDirectory().getPath();

			// The millisecond suffix gives each failure its own log file in the storage root.
			String fileP = baseDir + "/CertiplateLog2T" + String.valueOf(System.currentTimeMillis()) + ".txt";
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

			Log.e("TheoryResponse", Log.getStackTraceString(e));
		}
		return qppaperType;

	} 

	/*
	 * Adding assessment element in case of Theory paper type
	 */
	public void addAssessment(String candidateId, String dateTime) {
		// Set before the element is built, because createTheoryElement reads both fields.
		startDateTime = dateTime;
		// The end time is this call's moment, formatted yyyy-MM-dd HH:mm:ss with two spaces
		// between date and time.
		endDateTime = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(new Date());
		boolean candidateIdFound = false;
		String filePath = db.getResponseXml();
		// The XML comes fresh from the database each time, so earlier additions appear only once
		// writeDocument has saved them.
		document = new XmlParser().parse(filePath);
		NodeList candidates = document
				.getElementsByTagName("candidate");

		// Matching ignores case and stops at the first candidate found. The element goes under the
		// first assessment descendant of that candidate.
		for (int i = 0; i < candidates.getLength(); i++) {
			Element candidate = (Element) candidates.item(i);
			if (candidate.getAttribute("candidateid").equalsIgnoreCase(
					candidateId)) {
				candidate.getElementsByTagName("assessment").item(0)
						.appendChild(createTheoryElement(candidateId));
				candidateIdFound = true;
				break;
			}
		}
		// The new candidate is attached to the first "candidates" element only as the last step,
		// so a failure here adds nothing; it is logged and thrown on before the document is written.
		if (!candidateIdFound) {
			// A new candidate goes under the first candidates element in the document.
			Element root = (Element) document.getElementsByTagName("candidates")
					.item(0);
			Element candidate = document.createElement("candidate");
			candidate.setAttribute("candidateid", candidateId);
			candidate.setAttribute("qptypeid", db.getTheoryQpTypeId(candidateId));
			Cursor schedule = db.getCandidateSchedule(candidateId);
			try {
				// scheduleid and assessorid come from the first schedule row; the cursor is closed
				// whether or not the following steps throw.
				schedule.moveToNext();
				String scheduleId = schedule.getString(schedule.getColumnIndex("scheduleid"));
				String assessorid = schedule.getString(schedule.getColumnIndex("assessorid"));
				schedule.close();

				candidate.setAttribute("scheduleid", scheduleId);
				candidate.setAttribute("assessorid", assessorid);
				Element assessment = document.createElement("assessment");
				// The qpid is kept in the qpId field as well as set on the assessment.
				qpId = db.getQpId(candidateId);
				assessment.setAttribute("qpid",qpId);
				assessment.appendChild(createTheoryElement(candidateId));
				candidate.appendChild(assessment);
				root.appendChild(candidate);

			} catch (Exception e) {
				schedule.close();
				String baseDir = Environment.getExternalStorageDirectory().getPath();

				String fileP = baseDir + "/CertiplateLog1T" + String.valueOf(System.currentTimeMillis()) + ".txt";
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

				// Rethrowing here skips writeDocument, so nothing is saved for this call.
				throw new RuntimeException(e);
			}
		}

		// Serializes and writes the whole document, including earlier candidates, to the database
		// and the response file.
		writeDocument(document);

	}

}
