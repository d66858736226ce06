/*
 * Loads a schedule file kept on external storage as Base64 text of gzip-compressed XML and turns
 * it into a DOM Document. loadXml builds the path from the storage root, a string resource and the
 * folder name held in DatabaseHelper. It then decodes the file, decompresses it through
 * decompress, cleans the text and hands it to XmlParser.
 */
package com.dalrolor.miscellaneous;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.xml.XmlParser;
import com.dalrolor.ciiskills.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.w3c.dom.Document;

/**
 * Reads the schedule file from sdcard
 */

public class ScheduleFileReader {
    private Context context;
    private DatabaseHelper database;

    public ScheduleFileReader(Context context) {
        this.context = context;
        database = DatabaseHelper.getInstance(context);
    }

    /**
     * Inflates gzip data 32 bytes at a time and appends each chunk decoded with the platform
     * default charset; the input must start with a gzip header or the GZIPInputStream constructor
     * throws IOException.
     */
    public static String decompress(byte[] input) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(input);
        GZIPInputStream gzipStream = new GZIPInputStream(byteStream, 32);
        StringBuilder output = new StringBuilder();
        byte[] data = new byte[32];
        int count;
        while ((count = gzipStream.read(data)) != -1) {
            output.append(new String(data, 0, count));
        }
        gzipStream.close();
        byteStream.close();
        return output.toString();
    }

    /**
     * Reads the required schedule file from sdcard
     * 
     * @param fileName
     *            the file name to be read
     * @return The Document generated after parsing the file
     */
    public Document loadXml(String fileName) {
        Document savedDocument = null;
        String folderName = database.getFolderName();
        try {
            String filePath = Environment.getExternalStorageDirectory()
                    .getPath()
                    + context.getResources().getString(R.string.sdcardpath)
                    + "/" + folderName + "/" + fileName;
            File fileSelected = new File(filePath);
            if (fileSelected.exists()) {
                FileInputStream fPointer = new FileInputStream(fileSelected);
                byte[] dataBytes = new byte[fPointer.available()];
                fPointer.read(dataBytes);
                fPointer.close();

                // Applies the same text clean-up as SchedulesImportTask.importFromFile before
                // parsing, so the parsed text has doubled single quotes and only printable ASCII.
                String xmlString = decompress(Base64.decode(dataBytes, Base64.DEFAULT));
                xmlString = xmlString.replaceAll("'", "''");
                xmlString = xmlString.replaceAll("&amp;lt;", "&lt;");
                xmlString = xmlString.replaceAll("&amp;gt;", "&gt;");
                xmlString = xmlString.replaceAll("[^\\x20-\\x7e]", "");
                savedDocument = new XmlParser()
                        .parse(xmlString);

            }
        } catch (Exception e) {
            Log.e("error3----->", Log.getStackTraceString(e));
        }
        // Null when the file is absent or when reading, decoding, decompressing or parsing throws;
        // the error is only logged.
        return savedDocument;
    }
}
