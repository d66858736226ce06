/*
 * Keeps a batch response as an XML document stored as a string in the database, with one
 * "annexure" element per batch id under a shared "annexures" element, and exports it to external
 * storage. Each public update method parses the stored string into the document field, then finds
 * that batch's annexure or creates one. It fills the annexure from a database cursor, attaches a
 * new one to the first "annexures" element, and calls saveDocument. saveDocument writes the edited
 * tree back to the database and picks a file name and folder on first use, storing them so later
 * saves reuse the same path. It then writes the gzip-compressed, Base64-encoded text there.
 */
package com.dalrolor.annexure;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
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

public class AnnexureXmlWriter {
	private Activity activity;
	private DatabaseHelper database;
	/**
	 * Reassigned by every update method to a fresh parse of the stored response; it is the tree
	 * that gets edited and then saved.
	 */
	private Document document;

	/**
	 * The database instance is fetched with the application context, while the activity itself is
	 * kept for resources, the package manager and the media scan broadcast.
	 */
	public AnnexureXmlWriter(Activity activity) {
		this.activity = activity;
		database = DatabaseHelper.getInstance(this.activity.getApplicationContext());
	}

	/**
	 * The database is updated first because the compression step below reads the new XML back from
	 * it. If the transform fails, only the stack trace is printed and the file is written from the
	 * previously stored response.
	 */
	private void saveDocument(Document document) {
		try {
			DOMSource domSource = new DOMSource(document);
			StringWriter stringWriter = new StringWriter();
			StreamResult streamResult = new StreamResult(stringWriter);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();

			transformer.transform(domSource, streamResult);
			String xml = stringWriter.toString();
			database.setResponse(xml);
		} catch (TransformerException e) {

			e.printStackTrace();
		}

		String filename = database.getResponseFileName();
		// The stored name is compared with the text "null" to detect that no name has been chosen
		// yet, so a name is built only once and then reused.
		if (filename.equalsIgnoreCase("null")) {
			String dateText = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

			Cursor batches = database.getBatches();

			String newFileName = filename;
			PackageManager manager = activity.getPackageManager();
			PackageInfo info;
			// If the package lookup fails, the name keeps the stored text and the batch ids are
			// appended to that instead.
			try {
				info = manager.getPackageInfo(activity.getPackageName(), 0);
				newFileName = "ExampleOrgResponse" + info.versionCode;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			
			while (batches.moveToNext()) {
				newFileName += "-" + batches.getString(batches.getColumnIndex("bid"));
			}
			batches.close();
			// For example, version code 7 and batch ids A and B give the fixed prefix followed by
			// "7-A-B-", the dd-MM-yyyy date, a dash, the current milliseconds and ".txt".
			newFileName += "-" + dateText + "-" + String.valueOf(System.currentTimeMillis()) + ".txt";
			
			database.setResponseFileName(newFileName);
			filename = newFileName;
		}

		String folderName = database.getResponseFolder();
		if (folderName.equalsIgnoreCase("null")) {
			String dateText = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

			Cursor batches = database.getBatches();
			// The first batch id starts the folder name without a leading dash, so at least one
			// batch row is expected here; the loop then appends the rest, e.g. ids A and B give
			// "A-B-" followed by the date and the milliseconds.
			batches.moveToFirst();

			String newFolderName = batches.getString(batches.getColumnIndex("bid"));

			while (batches.moveToNext()) {
				newFolderName += "-" + batches.getString(batches.getColumnIndex("bid"));
			}
			newFolderName = newFolderName + "-" + dateText + "-" + String.valueOf(System.currentTimeMillis());

			// The folder sits under the external storage root plus the sdcardpath string resource,
			// the same base the file path below uses.
			File folder = new File(Environment.getExternalStorageDirectory().getPath()
					+ activity.getResources().getString(R.string.sdcardpath) + newFolderName);
			if (!folder.exists()) {
				folder.mkdirs();

			}
			batches.close();
			folderName = newFolderName;

			database.setResponseFolder(folderName);
		}

		// Because name and folder are stored, every save after the first lands on the same path,
		// and FileOutputStream truncates the file, so it holds only the latest response.
		String filePath = Environment.getExternalStorageDirectory().getPath()
				+ activity.getResources().getString(R.string.sdcardpath) + folderName + "/" + filename;

		File responseFile = new File(filePath);

		try {
			// The response is read back from the database, gzip-compressed and Base64-encoded with
			// the DEFAULT flag, which breaks lines every 76 characters; the bytes written use the
			// platform default charset.
			byte[] data1 = compress(database.getResponse());
			String encoded = Base64.encodeToString(data1, Base64.DEFAULT);

			FileOutputStream outStream = new FileOutputStream(responseFile);

			try {
				outStream.write(encoded.getBytes());
				outStream.flush();
			} finally {
				outStream.close();
			}

			// Asks the media scanner to index the written file so it shows up for other apps and
			// over USB.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(responseFile);
			intent.setData(uri);
			activity.getApplicationContext().sendBroadcast(intent);
		} catch (Exception e) {
			// Any failure above, such as an unwritable folder or storage, is logged to a separate
			// file at the storage root whose name carries the current milliseconds, so each
			// failure gets its own file.
			String logPath = Environment.getExternalStorageDirectory().getPath() + "/ExampleBrandLogAnnexure"
					+ String.valueOf(System.currentTimeMillis()) + ".txt";

			File logFile = new File(logPath);

			String timeStamp = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

			String existlog = logFile.exists() ? logFile.toString() : "";

			try {
				FileOutputStream outStream = new FileOutputStream(logFile);

				outStream.write((existlog + "\n\n" + timeStamp + "\n" + e.toString()).getBytes());

				outStream.flush();
				outStream.close();

			} catch (IOException e1) {
				e1.printStackTrace();
			}

			Log.e("encrypt----->", e.toString());
			e.printStackTrace();

		}

	}

	/**
	 * Gzips the string's bytes, in the platform default charset, into memory; the buffer starts at
	 * the string's length and grows as needed. A null string throws NullPointerException.
	 */
	public static byte[] compress(String string) throws IOException {

		ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());

		GZIPOutputStream gos = new GZIPOutputStream(os);

		gos.write(string.getBytes());

		// Closing the gzip stream finishes compression and writes the trailer; reading the bytes
		// before this would give an incomplete stream.
		gos.close();

		byte[] compressed = os.toByteArray();

		os.close();

		return compressed;

	}

	/**
	 * Parses the stored response anew on each call and returns the first "annexure" whose bid
	 * attribute matches ignoring case, or null. The returned element belongs to that fresh parse,
	 * not to the document field, so editing it would change nothing that gets saved.
	 */
	public Element findAnnexure(String bid) {

		String response = database.getResponse();
		Document doc = new XmlParser().parse(response);
		NodeList annexures = doc.getElementsByTagName("annexure");
		for (int index = 0; index < annexures.getLength(); index++) {
			Element annexureElement = (Element) annexures.item(index);

			if (annexureElement.getAttribute("bid").equalsIgnoreCase(bid)) {
				return annexureElement;

			}
		}

		return null;

	}

	public void updateAssessor(String bid, String assessortimestamp) {
		String response = database.getResponse();
		document = new XmlParser().parse(response);

		NodeList annexuresNodeList = document.getElementsByTagName("annexures");
		// The stored response must contain an "annexures" element, since a newly created annexure
		// is appended to the first one.
		Element annexuresElement = (Element) annexuresNodeList.item(0);

		// Used to learn whether the batch already has an annexure; the loop below fetches the
		// matching element from this method's own document, the one that is saved, searching only
		// under the first "annexures" element and stopping at the first case-insensitive match.
		Element annexureElement = findAnnexure(bid);

		if (annexureElement != null) {
			NodeList annexureNodeList = annexuresElement.getElementsByTagName("annexure");
			for (int index = 0; index < annexureNodeList.getLength(); index++) {
				annexureElement = (Element) annexureNodeList.item(index);

				if (annexureElement.getAttribute("bid").equalsIgnoreCase(bid)) {
					break;
				}
			}
		} else {
			annexureElement = document.createElement("annexure");
			annexureElement.setAttribute("bid", bid);
		}

		String id;
		String nameselected, name, image;
		Cursor cur = database.getAssessor(bid);
		cur.moveToNext();
		nameselected = cur.getString(cur.getColumnIndex("nameselected"));
		// The cursor's first row decides the name: when nameselected is "prename" the prename and
		// the stored assessorid are used, otherwise the postname with id "-1".
		if (nameselected.equalsIgnoreCase("prename")) {
			name = cur.getString(cur.getColumnIndex("prename"));
			id = cur.getString(cur.getColumnIndex("assessorid"));
		} else {
			name = cur.getString(cur.getColumnIndex("postname"));
			id = "-1";
		}
		image = cur.getString(cur.getColumnIndex("filename"));

		annexureElement.setAttribute("assessorname", name);
		annexureElement.setAttribute("assessorid", id);
		annexureElement.setAttribute("image", image);
		annexureElement.setAttribute("assessortimestamp", assessortimestamp);
		// Location is looked up by the image file name; an empty latitude means none is stored,
		// and then both coordinates are left out.
		if (!(database.getLatitude(cur.getString(cur.getColumnIndex("filename"))).equalsIgnoreCase(""))) {
			annexureElement.setAttribute("assessorlatitude",
					database.getLatitude(cur.getString(cur.getColumnIndex("filename"))));
			annexureElement.setAttribute("assessorlongitude",
					database.getLongitude(cur.getString(cur.getColumnIndex("filename"))));
		}

		cur.close();

		// The database still holds the response from before this call, so this is null only when
		// the annexure was created above and needs attaching; an existing one is already part of
		// the tree.
		if (findAnnexure(bid) == null)
			annexuresElement.appendChild(annexureElement);

		saveDocument(document);
	}

	public void updateCenterImages(String bid) {
		String response = database.getResponse();
		document = new XmlParser().parse(response);

		NodeList annexuresNodeList = document.getElementsByTagName("annexures");
		Element annexuresElement = (Element) annexuresNodeList.item(0);

		Element annexureElement = findAnnexure(bid);

		if (annexureElement != null) {
			NodeList annexureNodeList = document.getElementsByTagName("annexure");
			for (int index = 0; index < annexureNodeList.getLength(); index++) {
				annexureElement = (Element) annexureNodeList.item(index);

				if (annexureElement.getAttribute("bid").equalsIgnoreCase(bid)) {
					break;
				}
			}
		} else {
			annexureElement = document.createElement("annexure");
			annexureElement.setAttribute("bid", bid);
		}

		Element element;
		// Each name in the center_image array is both the child tag and a cursor column, and the
		// column value keys the timestamp and location lookups.
		String images[] = activity.getResources().getStringArray(R.array.center_image);
		Cursor cur = database.getAnnexure(bid);
		cur.moveToNext();

		for (int i = 0; i < images.length; i++) {
			element = document.createElement(images[i]);
			String v = cur.getString(cur.getColumnIndex(images[i]));
			element.setAttribute("value", v);
			element.setAttribute("timestamp", database.getTimestamp(v));
			if (!(database.getLatitude(v).equalsIgnoreCase(""))) {
				element.setAttribute("latitude", database.getLatitude(v));
				element.setAttribute("longitude", database.getLongitude(v));
			}

			// An element already written under this tag is replaced, so a later call does not
			// add a second one.
			Node old = annexureElement.getElementsByTagName(images[i]).item(0);
			if (old != null) annexureElement.replaceChild(element, old); else annexureElement.appendChild(element);
		}
		cur.close();

		if (findAnnexure(bid) == null)
			annexuresElement.appendChild(annexureElement);

		saveDocument(document);
	}

	public void updateFacilitator(String bid, String facilitatortimestamp) {
		String response = database.getResponse();
		document = new XmlParser().parse(response);

		NodeList annexuresNodeList = document.getElementsByTagName("annexures");
		Element annexuresElement = (Element) annexuresNodeList.item(0);

		Element annexureElement = findAnnexure(bid);

		if (annexureElement != null) {
			NodeList annexureNodeList = annexuresElement.getElementsByTagName("annexure");
			for (int index = 0; index < annexureNodeList.getLength(); index++) {
				annexureElement = (Element) annexureNodeList.item(index);

				if (annexureElement.getAttribute("bid").equalsIgnoreCase(bid)) {
					break;
				}
			}
		} else {
			annexureElement = document.createElement("annexure");
			annexureElement.setAttribute("bid", bid);
		}

		String id;
		String nameselected, name, image;
		// Same steps as updateAssessor with facilitator-prefixed attributes; the image attribute
		// here is facilitatorimage, while the assessor one is plain image.
		Cursor cur = database.getFacilitator(bid);
		cur.moveToNext();
		nameselected = cur.getString(cur.getColumnIndex("nameselected"));
		if (nameselected.equalsIgnoreCase("prename")) {
			name = cur.getString(cur.getColumnIndex("prename"));
			id = cur.getString(cur.getColumnIndex("facilitatorid"));
		} else {
			name = cur.getString(cur.getColumnIndex("postname"));
			id = "-1";
		}
		image = cur.getString(cur.getColumnIndex("filename"));

		annexureElement.setAttribute("facilitatorname", name);
		annexureElement.setAttribute("facilitatorid", id);
		annexureElement.setAttribute("facilitatorimage", image);
		annexureElement.setAttribute("facilitatortimestamp", facilitatortimestamp);
		if (!(database.getLatitude(cur.getString(cur.getColumnIndex("filename"))).equalsIgnoreCase(""))) {
			annexureElement.setAttribute("facilitatorlatitude",
					database.getLatitude(cur.getString(cur.getColumnIndex("filename"))));
			annexureElement.setAttribute("facilitatorlongitude",
					database.getLongitude(cur.getString(cur.getColumnIndex("filename"))));
		}

		cur.close();

		if (findAnnexure(bid) == null)
			annexuresElement.appendChild(annexureElement);

		saveDocument(document);

	}

	public void updateAnnexureFields(String bid) {
		String response = database.getResponse();
		document = new XmlParser().parse(response);

		NodeList annexuresNodeList = document.getElementsByTagName("annexures");
		Element annexuresElement = (Element) annexuresNodeList.item(0);

		Element annexureElement = findAnnexure(bid);

		if (annexureElement != null) {
			NodeList annexureNodeList = document.getElementsByTagName("annexure");
			for (int index = 0; index < annexureNodeList.getLength(); index++) {
				annexureElement = (Element) annexureNodeList.item(index);

				if (annexureElement.getAttribute("bid").equalsIgnoreCase(bid)) {
					break;
				}
			}
		} else {
			annexureElement = document.createElement("annexure");
			annexureElement.setAttribute("bid", bid);
		}

		Element element;
		// Each configured field name is both the child tag and a column of the annexure cursor, so
		// the array and the table columns must match.
		String fields[] = activity.getResources().getStringArray(R.array.annexure_fields);
		Cursor cur = database.getAnnexure(bid);
		cur.moveToNext();
		// The spoc element comes first, before the configured fields. Elements already written
		// under the same tag are replaced, so a second call does not add them again.
		element = document.createElement("spoc");
		element.setAttribute("name", cur.getString(cur.getColumnIndex("spocName")));
		element.setAttribute("mobile", cur.getString(cur.getColumnIndex("spocMobile")));
		Node old = annexureElement.getElementsByTagName("spoc").item(0);
		if (old != null) annexureElement.replaceChild(element, old); else annexureElement.appendChild(element);
		for (int i = 0; i < fields.length; i++) {
			element = document.createElement(fields[i]);
			String value = cur.getString(cur.getColumnIndex(fields[i]));
			element.setAttribute("value", value);
			// The timestamp attribute is added only when a timestamp is stored for the value, so
			// fields without one carry no timestamp attribute.
			if (database.getTimestamp(value) != null)
				element.setAttribute("timestamp", database.getTimestamp(value));
			if (!(database.getLatitude(value).equalsIgnoreCase(""))) {
				element.setAttribute("latitude", database.getLatitude(value));
				element.setAttribute("longitude", database.getLongitude(value));
			}
			// a field's remark is kept in the column right after the field
			if (!(fields[i].equalsIgnoreCase("batchImage") || fields[i].equalsIgnoreCase("centerImage")
					|| fields[i].equalsIgnoreCase("internalAttendanceImage"))
					&& !(cur.getString(cur.getColumnIndex(fields[i]) + 1).equalsIgnoreCase("")))
				element.setAttribute("remark", cur.getString(cur.getColumnIndex(fields[i]) + 1));

			old = annexureElement.getElementsByTagName(fields[i]).item(0);
			if (old != null) annexureElement.replaceChild(element, old); else annexureElement.appendChild(element);
		}
		cur.close();

		// As in the other update methods, the stored response is still the old one here, so only a
		// newly created annexure is appended.
		if (findAnnexure(bid) == null)
			annexuresElement.appendChild(annexureElement);

		saveDocument(document);
	}
}
