/*
 * Copies the schedule XML kept in the examschedules table into separate tables for batches,
 * schedules, candidates, assessors, facilitators, papers, sections, questions and options. The
 * document is parsed lazily and cached on the instance, so each store method reads the same tree.
 * Each store method returns without writing when no document can be parsed. Each step records a
 * DONE flag in the single filedata row through markStep. The last step also sets importstatus in
 * statusflags.
 */
package com.dalrolor.schedules;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.xml.XmlParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fills the schedule tables from the schedule XML that SchedulesImportTask stored with
 * saveExamSchedules. Call in this order: clearSchedules, storeFileList, storeSchedules,
 * storeQuestionPapers. The file format is:
 *
 * <pre>
 * &lt;schedulefile fileid="" created=""&gt;
 *   &lt;batch bid="" name="" centre="" date=""&gt;
 *     &lt;assessor assessorid="" name=""/&gt;
 *     &lt;facilitator facilitatorid="" name=""/&gt;
 *     &lt;schedule scheduleid="" qpid=""&gt;
 *       &lt;instructions&gt;escaped HTML&lt;/instructions&gt;
 *       &lt;candidate candidateid="" name="" code=""/&gt; ...
 *     &lt;/schedule&gt; ...
 *   &lt;/batch&gt; ...
 *   &lt;questionpaper qpid=""&gt;
 *     &lt;paper paperid="" type="Theory|Practical" duration="minutes" responsetype="Video|Normal"&gt;
 *       &lt;section sectionid="" name=""&gt;
 *         &lt;question qsnid="" weightage="" image="" responsetype=""&gt;
 *           &lt;text&gt;escaped HTML&lt;/text&gt;
 *           &lt;option optionid="" correct="1|0" type="viva|observation" weightage="" image=""&gt;text&lt;/option&gt;
 * </pre>
 *
 * The import doubled every single quote for SQL literals; values are bound as parameters here, so
 * each doubled quote is turned back into one.
 */
public class ScheduleStore {

    private static final String TAG = "ScheduleStore";

    /**
     * Shared helper obtained from getInstance; every method opens its readable or writable
     * database through it.
     */
    private final DatabaseHelper database;
    /**
     * Cached parse result. It stays null after a failed or empty read, so the next document() call
     * queries and parses again.
     */
    private Document document;

    public ScheduleStore(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    /** The stored schedule file, parsed once per store; null when none is stored or it is unparsable. */
    private Document document() {
        if (document == null) {
            // Only the first row is read. No other column or table is consulted for the XML.
            Cursor c = database.getReadableDatabase().rawQuery("SELECT xml FROM examschedules LIMIT 1", null);
            try {
                // moveToFirst is false on an empty table, and the isNull check skips a row whose
                // xml column is null, so the parser never gets null.
                if (c.moveToFirst() && !c.isNull(0)) {
                    document = new XmlParser().parse(c.getString(0));
                }
            } finally {
                // Closing in finally releases the cursor even if parsing throws.
                c.close();
            }
            // This logs again on every call that still finds nothing, because the field is not set
            // in that case.
            if (document == null) {
                Log.e(TAG, "No readable schedule file is stored");
            }
        }
        return document;
    }

    /**
     * Null becomes the empty string, so callers never see null. Replacement runs left to right
     * over non-overlapping pairs: "O''Brien" gives "O'Brien", and "''''" gives "''".
     */
    private static String unquote(String value) {
        return value == null ? "" : value.replace("''", "'");
    }

    private static String attr(Element element, String name) {
        // A DOM Element returns the empty string for an absent attribute, so a missing attribute
        // yields "". Trimming happens after unquoting: " 12 " gives "12".
        return unquote(element.getAttribute(name)).trim();
    }

    private static String attr(Element element, String name, String def) {
        String value = attr(element, name);
        // The default covers both an absent attribute and one that is blank after trimming; for
        // example, duration="  " is stored as "0".
        return value.isEmpty() ? def : value;
    }

    /** The first direct child element with the tag, or null. */
    private static Element child(Element parent, String tag) {
        // Only direct children are scanned, unlike getElementsByTagName, so an assessor nested
        // deeper inside a batch is not found.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static ContentValues values(String... pairs) {
        ContentValues v = new ContentValues();
        // Pairs are read as key then value, so the array must have even length; an odd count
        // throws on pairs[i + 1]. Every value is stored as a string.
        for (int i = 0; i < pairs.length; i += 2) {
            v.put(pairs[i], pairs[i + 1]);
        }
        return v;
    }

    /** Sets one import-step flag of the file-data row, creating the row when there is none. */
    private void markStep(SQLiteDatabase db, ContentValues v) {
        // A null where clause updates every row of filedata. Only the columns in v change, so
        // flags from earlier steps are kept. When the table is empty, one row is inserted instead.
        if (db.update("filedata", v, null, null) == 0) {
            db.insert("filedata", null, v);
        }
    }

    /** Empties the tables this store fills; the stored file, answers, marks and media stay. */
    public void clearSchedules() {
        SQLiteDatabase db = database.getWritableDatabase();
        // The deletes and the clearstatus flag commit together. If any delete throws,
        // endTransaction rolls all of them back.
        db.beginTransaction();
        try {
            // The examschedules table is not in this list, so the XML that document() reads
            // survives the clear.
            for (String table : new String[]{"batches", "schedules", "candidates", "assessors", "facilitators",
                    "annexure", "papers", "sections", "questions", "options"}) {
                db.delete(table, null, null);
            }
            markStep(db, values("clearstatus", "DONE"));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Stores the file-level data: the file's id and creation time. */
    public void storeFileList() {
        Document doc = document();
        if (doc == null) {
            return;
        }
        Element root = doc.getDocumentElement();
        // This single markStep call runs without an explicit transaction. It writes the ids and
        // the flag in one update or insert.
        markStep(database.getWritableDatabase(), values("fileid", attr(root, "fileid"),
                "created", attr(root, "created"), "fileliststatus", "DONE"));
    }

    /**
     * Stores each batch with its assessor, facilitator and empty annexure row, and each schedule
     * with its instructions and candidates.
     */
    public void storeSchedules() {
        Document doc = document();
        if (doc == null) {
            return;
        }
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            // The search covers all descendants of the document in document order, not only
            // children of the root.
            NodeList batches = doc.getElementsByTagName("batch");
            for (int b = 0; b < batches.getLength(); b++) {
                Element batch = (Element) batches.item(b);
                String bid = attr(batch, "bid");
                // CONFLICT_REPLACE swaps out any existing row that clashes on a unique constraint
                // instead of failing the transaction.
                db.insertWithOnConflict("batches", null, values("bid", bid, "name", attr(batch, "name"),
                        "centre", attr(batch, "centre"), "date", attr(batch, "date")),
                        SQLiteDatabase.CONFLICT_REPLACE);

                // Every batch gets an assessor, facilitator and annexure row, so the screens that
                // read them always find one.
                Element assessor = child(batch, "assessor");
                // With no assessor child, the row still gets stored, with an empty id and name.
                db.insertWithOnConflict("assessors", null, values("bid", bid,
                        "assessorid", assessor == null ? "" : attr(assessor, "assessorid"),
                        "prename", assessor == null ? "" : attr(assessor, "name")), SQLiteDatabase.CONFLICT_REPLACE);
                // Same rule as the assessor: a missing facilitator gives empty strings, not a
                // skipped row.
                Element facilitator = child(batch, "facilitator");
                db.insertWithOnConflict("facilitators", null, values("bid", bid,
                        "facilitatorid", facilitator == null ? "" : attr(facilitator, "facilitatorid"),
                        "prename", facilitator == null ? "" : attr(facilitator, "name")), SQLiteDatabase.CONFLICT_REPLACE);
                // CONFLICT_IGNORE, unlike the other inserts, leaves an existing conflicting
                // annexure row untouched.
                db.insertWithOnConflict("annexure", null, values("bid", bid), SQLiteDatabase.CONFLICT_IGNORE);

                // Searching from the batch element limits the match to schedules inside this
                // batch.
                NodeList schedules = batch.getElementsByTagName("schedule");
                for (int s = 0; s < schedules.getLength(); s++) {
                    Element schedule = (Element) schedules.item(s);
                    String scheduleId = attr(schedule, "scheduleid");
                    // Instructions are only unquoted, not trimmed, unlike attribute values.
                    db.insertWithOnConflict("schedules", null, values("scheduleid", scheduleId, "bid", bid,
                            "qpid", attr(schedule, "qpid"),
                            "instructions", unquote(new XmlParser().getElementValue(schedule, "instructions"))),
                            SQLiteDatabase.CONFLICT_REPLACE);

                    NodeList candidates = schedule.getElementsByTagName("candidate");
                    // Each candidate row carries both bid and scheduleId, taken from the enclosing
                    // loops.
                    for (int c = 0; c < candidates.getLength(); c++) {
                        Element candidate = (Element) candidates.item(c);
                        db.insertWithOnConflict("candidates", null, values(
                                "candidateid", attr(candidate, "candidateid"),
                                "candidatename", attr(candidate, "name"),
                                "candidatecode", attr(candidate, "code"),
                                "bid", bid, "scheduleid", scheduleId), SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            }
            // The flag is written inside the transaction, so it reads DONE only when every insert
            // above commits.
            markStep(db, values("schedulesstatus", "DONE"));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Stores each paper with its sections, questions and options, then marks the import done. */
    public void storeQuestionPapers() {
        Document doc = document();
        if (doc == null) {
            return;
        }
        // One parser is reused for every question, where storeSchedules creates one per schedule.
        XmlParser parser = new XmlParser();
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            NodeList questionPapers = doc.getElementsByTagName("questionpaper");
            for (int q = 0; q < questionPapers.getLength(); q++) {
                Element questionPaper = (Element) questionPapers.item(q);
                String qpId = attr(questionPaper, "qpid");

                NodeList papers = questionPaper.getElementsByTagName("paper");
                for (int p = 0; p < papers.getLength(); p++) {
                    Element paper = (Element) papers.item(p);
                    String paperId = attr(paper, "paperid");
                    String type = attr(paper, "type");
                    // Only the case is normalised: "THEORY" becomes "Theory". Any other value is
                    // kept as written, after trimming.
                    if (type.equalsIgnoreCase("Theory")) {
                        type = "Theory";
                    } else if (type.equalsIgnoreCase("Practical")) {
                        type = "Practical";
                    }
                    // This value is also the fallback for each question's own responsetype below.
                    String paperResponseType = attr(paper, "responsetype", "Normal");
                    db.insertWithOnConflict("papers", null, values("paperid", paperId, "qpid", qpId,
                            "type", type, "duration", attr(paper, "duration", "0"),
                            "responsetype", paperResponseType), SQLiteDatabase.CONFLICT_REPLACE);

                    NodeList sections = paper.getElementsByTagName("section");
                    for (int s = 0; s < sections.getLength(); s++) {
                        Element section = (Element) sections.item(s);
                        String sectionId = attr(section, "sectionid");
                        db.insertWithOnConflict("sections", null, values("paperid", paperId,
                                "sectionid", sectionId, "name", attr(section, "name")), SQLiteDatabase.CONFLICT_REPLACE);

                        NodeList questions = section.getElementsByTagName("question");
                        for (int k = 0; k < questions.getLength(); k++) {
                            Element question = (Element) questions.item(k);
                            String qsnId = attr(question, "qsnid");
                            // Questions are keyed with the paperId and sectionId from the
                            // enclosing loops, not from their own attributes.
                            db.insertWithOnConflict("questions", null, values("paperid", paperId,
                                    "sectionid", sectionId, "qsnid", qsnId,
                                    "question", unquote(parser.getElementValue(question, "text")),
                                    "image", attr(question, "image"), "weightage", attr(question, "weightage", "0"),
                                    "responsetype", attr(question, "responsetype", paperResponseType)),
                                    SQLiteDatabase.CONFLICT_REPLACE);

                            NodeList options = question.getElementsByTagName("option");
                            for (int o = 0; o < options.getLength(); o++) {
                                Element option = (Element) options.item(o);
                                String correct = attr(option, "correct");
                                // "1", "true", "yes" and "y", in any case, count as correct.
                                // Anything else, including blank, stores "0"; for example, "Yes"
                                // gives "1" and "no" gives "0".
                                boolean isCorrect = correct.equals("1") || correct.equalsIgnoreCase("true")
                                        || correct.equalsIgnoreCase("yes") || correct.equalsIgnoreCase("Y");
                                db.insertWithOnConflict("options", null, values("paperid", paperId,
                                        "qsnid", qsnId, "optionid", attr(option, "optionid"),
                                        "option", unquote(option.getTextContent()).trim(),
                                        "image", attr(option, "image"), "weightage", attr(option, "weightage", "0"),
                                        "correct", isCorrect ? "1" : "0",
                                        "type", attr(option, "type").equalsIgnoreCase("viva") ? "viva" : "observation"),
                                        SQLiteDatabase.CONFLICT_REPLACE);
                            }
                        }
                    }
                }
            }
            markStep(db, values("questionpapersstatus", "DONE"));
            // When a statusflags row exists, only importstatus changes, so its sync and upload
            // flags are kept. A newly created row starts both at NOTYET.
            ContentValues done = values("importstatus", "DONE");
            if (db.update("statusflags", done, null, null) == 0) {
                done.put("syncstatus", "NOTYET");
                done.put("uploadstatus", "NOTYET");
                db.insert("statusflags", null, done);
            }
            // Without this call, endTransaction rolls back every paper row and both status updates
            // together.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
