/*
 * Wraps one SQLite file behind a per-application singleton, building the schema in onCreate and
 * rebuilding it empty on an upgrade. Most public methods are thin: they read through text (one
 * value with a default) or query (an open cursor the caller must close), and write through values
 * with update, upsert or insertWithOnConflict replace. Many public names are aliases that reach
 * the same column, such as the folder and response getters. A chosen option is stored as its
 * 1-based position, not its id, and is resolved through nthOption against the options' rowid
 * order. The session table holds a single row created with the database.
 */
package com.dalrolor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.dalrolor.ciiskills.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's one offline store: the imported schedule (batches, schedules, candidates, papers,
 * sections, questions, options), what the assessment produces (answer statuses, marks, images,
 * videos, the annexure checklist, assessor and facilitator identities) and the session state
 * (session folder, response file name, the response document).
 *
 * Conventions the callers rely on: text "null" for no folder, response file name, identity image,
 * mid image (capture status), marks or video file name; Java null for no start image and no
 * timestamp; "" for no latitude or longitude. Answer status "-1" no row, "0" seen, "1".."4" the
 * n-th option of getOptions.
 *
 * Every value reaches SQL as a bound parameter; only the fixed table and column names below are
 * put into SQL text.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name of the database in the app's private database directory.
     */
    private static final String DATABASE_NAME = "assessment.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which drops every table and its data.
     */
    private static final int DATABASE_VERSION = 1;

    /** What a fresh or reset database holds as the response document. */
    public static final String EMPTY_RESPONSE = "<response><candidates/><annexures/></response>";

    /** The Annexure-M checklist columns, in R.array.annexure_fields order. */
    private static final String[] ANNEXURE_FIELDS = {"centerLocation", "infrastructure", "sameCenter",
            "scheduleDate", "traineeJobRole", "identityCheck", "assessmentfee", "enrollAware",
            "certificationAware", "rewardAware", "courseFee", "autoDebit", "placementAware",
            "feedbackImage", "attendanceImage", "enrollmentForm", "enrollmentRecordTally", "booklet",
            "posterCounsellingRoomImage", "posterClassroomImage", "posterOutsideCenterImage",
            "batchImage", "centerImage", "internalAttendanceImage"};

    /** The annexure fields that hold only an image, with no remark column after them. */
    private static final String[] IMAGE_ONLY_FIELDS = {"batchImage", "centerImage", "internalAttendanceImage"};

    /** Tables holding imported or assessed data, emptied by resetOfflineData. */
    private static final String[] OFFLINE_TABLES = {"examschedules", "filedata", "statusflags", "batches",
            "schedules", "candidates", "assessors", "facilitators", "annexure", "papers", "sections",
            "questions", "options", "answers", "marks", "images", "videos"};

    /**
     * Shared helper; read and replaced only inside the synchronized getInstance.
     */
    private static DatabaseHelper instance;
    /**
     * Kept both to compare against the caller's application in getInstance and to read
     * R.string.sdcardpath in deleteMediaFile.
     */
    private final Context appContext;

    /**
     * Private so every caller goes through getInstance; the database itself opens lazily on the
     * first getReadableDatabase or getWritableDatabase.
     */
    private DatabaseHelper(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
    }

    /**
     * One helper per application context: a call with another application closes the old helper
     * and opens that application's database.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // Falls back to the given context when it reports no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by reference: a different application object replaces the helper.
        if (instance == null || instance.appContext != app) {
            if (instance != null) {
                // Closes the old helper's open database before a new helper takes its place.
                instance.close();
            }
            instance = new DatabaseHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Settings hold one row, created here with mode 0, and getSettingsCursor returns it.
        db.execSQL("CREATE TABLE settings (mode INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("INSERT INTO settings (mode) VALUES (0)");
        // responsexml has no default, so the row below must supply it for the insert to satisfy
        // NOT NULL.
        db.execSQL("CREATE TABLE session (folder TEXT NOT NULL DEFAULT 'null',"
                + " responsefilename TEXT NOT NULL DEFAULT 'null', responsexml TEXT NOT NULL)");
        ContentValues session = new ContentValues();
        session.put("responsexml", EMPTY_RESPONSE);
        // This single row is what setSession updates with no WHERE clause and what sessionColumn
        // reads.
        db.insert("session", null, session);

        // Holds at most one row, since saveExamSchedules deletes before it inserts.
        db.execSQL("CREATE TABLE examschedules (xml TEXT, date TEXT)");
        db.execSQL("CREATE TABLE filedata (fileid TEXT, created TEXT, clearstatus TEXT, fileliststatus TEXT,"
                + " schedulesstatus TEXT, questionpapersstatus TEXT)");
        db.execSQL("CREATE TABLE statusflags (importstatus TEXT, syncstatus TEXT, uploadstatus TEXT, lastsync TEXT)");

        // Batch rows keep import order in rowid, which getBatches and getBids sort by.
        db.execSQL("CREATE TABLE batches (bid TEXT PRIMARY KEY, name TEXT, centre TEXT, date TEXT)");
        db.execSQL("CREATE TABLE schedules (scheduleid TEXT PRIMARY KEY, bid TEXT, qpid TEXT,"
                + " instructions TEXT NOT NULL DEFAULT '')");
        // Defaults follow the class conventions: identity and mid image start as the text 'null',
        // start and end images as SQL NULL, and theoryfinished as 0 until finishTheory stores
        // milliseconds.
        db.execSQL("CREATE TABLE candidates (candidateid TEXT PRIMARY KEY, candidatename TEXT,"
                + " candidatecode TEXT, bid TEXT, scheduleid TEXT,"
                + " theoryidentity TEXT NOT NULL DEFAULT 'null', theorystartimage TEXT,"
                + " theorymidimage TEXT NOT NULL DEFAULT 'null', theoryendimage TEXT,"
                + " theorystatus TEXT NOT NULL DEFAULT 'N', theorysubmitted TEXT NOT NULL DEFAULT 'N',"
                + " theoryfinished INTEGER NOT NULL DEFAULT 0,"
                + " practicalidentity TEXT NOT NULL DEFAULT 'null', practicalstartimage TEXT,"
                + " practicalendimage TEXT, practicalstatus TEXT NOT NULL DEFAULT 'N',"
                + " practicalsubmitted TEXT NOT NULL DEFAULT 'N')");
        db.execSQL("CREATE TABLE assessors (bid TEXT PRIMARY KEY, assessorid TEXT, prename TEXT,"
                + " postname TEXT, nameselected TEXT, filename TEXT)");
        db.execSQL("CREATE TABLE facilitators (bid TEXT PRIMARY KEY, facilitatorid TEXT, prename TEXT,"
                + " postname TEXT, nameselected TEXT, filename TEXT, saved TEXT NOT NULL DEFAULT 'N')");

        // Each answer column is followed by its remark column (getColumnIndex(field) + 1), except
        // the image-only fields.
        StringBuilder annexure = new StringBuilder("CREATE TABLE annexure (bid TEXT PRIMARY KEY, spocName TEXT, spocMobile TEXT");
        // Example of the result: "centerLocation TEXT, centerLocationRemark TEXT" for each
        // remarked field, but "batchImage TEXT" alone. With bid, spocName and spocMobile that is 3
        // + 24 + 21 = 48 columns.
        for (String field : ANNEXURE_FIELDS) {
            annexure.append(", ").append(field).append(" TEXT");
            if (hasRemark(field)) {
                annexure.append(", ").append(field).append("Remark TEXT");
            }
        }
        db.execSQL(annexure.append(")").toString());

        db.execSQL("CREATE TABLE papers (paperid TEXT PRIMARY KEY, qpid TEXT, type TEXT, duration TEXT,"
                + " responsetype TEXT)");
        db.execSQL("CREATE TABLE sections (paperid TEXT, sectionid TEXT, name TEXT,"
                + " status TEXT NOT NULL DEFAULT 'N', PRIMARY KEY (paperid, sectionid))");
        db.execSQL("CREATE TABLE questions (paperid TEXT, sectionid TEXT, qsnid TEXT, question TEXT,"
                + " image TEXT NOT NULL DEFAULT '', weightage TEXT, responsetype TEXT,"
                + " PRIMARY KEY (paperid, qsnid))");
        // Options carry no position column; rowid order is what getOptions and nthOption both use
        // as the option order.
        db.execSQL("CREATE TABLE options (paperid TEXT, qsnid TEXT, optionid TEXT, option TEXT,"
                + " image TEXT NOT NULL DEFAULT '', weightage TEXT, correct TEXT NOT NULL DEFAULT '0',"
                + " type TEXT, PRIMARY KEY (paperid, qsnid, optionid))");
        // The key (candidateid, qsnid) keeps one status per candidate per question, which
        // insertQuestionStatus replaces on conflict.
        db.execSQL("CREATE TABLE answers (candidateid TEXT, testid TEXT, qptypeid TEXT, qsnid TEXT,"
                + " status TEXT, PRIMARY KEY (candidateid, qsnid))");
        // One marks row per candidate, question and option; saveMarks replaces it on conflict.
        db.execSQL("CREATE TABLE marks (candidateid TEXT, qsnid TEXT, optionid TEXT, marks TEXT,"
                + " videofilename TEXT, candidatecode TEXT, PRIMARY KEY (candidateid, qsnid, optionid))");
        // filename is the key, so putImage's replace overwrites an earlier row for the same file.
        // status tracks web upload and local_sync_status tracks device sync, both 'N' at first.
        db.execSQL("CREATE TABLE images (filename TEXT PRIMARY KEY, timestamp TEXT, latitude TEXT,"
                + " longitude TEXT, status TEXT NOT NULL DEFAULT 'N',"
                + " local_sync_status TEXT NOT NULL DEFAULT 'N')");
        db.execSQL("CREATE TABLE videos (filename TEXT PRIMARY KEY, sync_status TEXT, timestamp TEXT, extra TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A new schema starts from empty tables; the schedule is imported again.
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'"
                + " AND name <> 'android_metadata'", null);
        while (tables.moveToNext()) {
            // Table names cannot be bound as parameters, so each name from sqlite_master is put
            // into the DDL text.
            db.execSQL("DROP TABLE IF EXISTS " + tables.getString(0));
        }
        tables.close();
        // Recreates the schema and the settings and session rows, so the app starts as on a fresh
        // install.
        onCreate(db);
    }

    /**
     * Returns false only for the three names in IMAGE_ONLY_FIELDS; onCreate and updateAnnexure
     * both use it, so the remark columns created and written agree.
     */
    private static boolean hasRemark(String field) {
        for (String imageOnly : IMAGE_ONLY_FIELDS) {
            if (imageOnly.equals(field)) {
                return false;
            }
        }
        return true;
    }

    /** A lookup by a null key matches nothing; "" stands in for it, as no key is ever "". */
    private static String[] bindable(String[] args) {
        // Null entries are not accepted in a bind array, so each null becomes "", which no stored
        // key equals and so matches no row.
        String[] out = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            out[i] = args[i] == null ? "" : args[i];
        }
        return out;
    }

    /**
     * Returns an open cursor that the caller must close.
     */
    private Cursor query(String sql, String... args) {
        return getReadableDatabase().rawQuery(sql, bindable(args));
    }

    /** First column of the first row, or def when there is no row, the value is null or a key is null. */
    private String text(String sql, String def, String... args) {
        // A null key returns def at once, without running the query; with no args the loop is
        // skipped.
        for (String arg : args) {
            if (arg == null) {
                return def;
            }
        }
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            // A NULL column value also gives def. For example, an unset theorystartimage returns
            // null through getTheoryStartImage, and an unset status returns "-1" through
            // getAnswerStatus.
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : def;
        } finally {
            c.close();
        }
    }

    /**
     * Arguments alternate column, value, column, value, so the count must be even.
     */
    private static ContentValues values(String... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put(pairs[i], pairs[i + 1]);
        }
        return v;
    }

    /** Updates the row whose keyColumn is key, inserting it first when it does not exist. */
    private void upsert(String table, String keyColumn, String key, ContentValues v) {
        // Update first; when no row has the key, the key is added to the same values and inserted.
        // For example, the first updateAssessorName("B1", "X") inserts {postname X, bid B1}, and
        // later calls only update it.
        SQLiteDatabase db = getWritableDatabase();
        if (db.update(table, v, keyColumn + " = ?", new String[]{key == null ? "" : key}) == 0) {
            v.put(keyColumn, key);
            db.insert(table, null, v);
        }
    }

    /**
     * Update only: a candidate id with no row changes nothing.
     */
    private void setCandidate(String candidateId, String column, String value) {
        getWritableDatabase().update("candidates", values(column, value), "candidateid = ?",
                bindable(new String[]{candidateId}));
    }

    /**
     * The column name goes into the SQL text; the callers in this class pass only fixed column
     * names.
     */
    private String candidateColumn(String candidateId, String column, String def) {
        return text("SELECT " + column + " FROM candidates WHERE candidateid = ?", def, candidateId);
    }

    private void setSession(String column, String value) {
        // No WHERE clause: every session row is updated, and onCreate creates exactly one.
        getWritableDatabase().update("session", values(column, value), null, null);
    }

    private String sessionColumn(String column, String def) {
        // No key arguments, so text always runs this query.
        return text("SELECT " + column + " FROM session", def);
    }

    /** The id of the candidate's paper of the given type ("Theory"/"Practical"), "" when none. */
    private String paperOf(String candidateId, String type) {
        // Walks candidate to schedule to papers of the given type; LIMIT 1 picks one paper if
        // several match. The "" result, passed on as a paper id, makes later paper lookups return
        // no rows.
        return text("SELECT p.paperid FROM candidates c JOIN schedules s ON s.scheduleid = c.scheduleid"
                + " JOIN papers p ON p.qpid = s.qpid AND p.type = ? WHERE c.candidateid = ? LIMIT 1",
                "", type, candidateId);
    }

    /** The n-th (1-based) option of a question in getOptions order: {optionid, correct}, or null. */
    private String[] nthOption(String paperId, String qsnId, int n) {
        // OFFSET n-1 in rowid order. For example, status "3" reads OFFSET 2, the third option
        // getOptions returns; the second value is the correct flag, '0' unless imported otherwise.
        Cursor c = query("SELECT optionid, correct FROM options WHERE paperid = ? AND qsnid = ?"
                + " ORDER BY rowid LIMIT 1 OFFSET ?", paperId, qsnId, String.valueOf(n - 1));
        try {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : null;
        } finally {
            c.close();
        }
    }

    private static int chosenOption(String status) {
        try {
            // Example: "2" gives 2; "0", "-1", "5", null or non-numeric text give 0, meaning no
            // option chosen.
            int n = Integer.parseInt(status);
            return n >= 1 && n <= 4 ? n : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        // Local time in 24-hour form, used for lastsync.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public Cursor getSettingsCursor() {
        return query("SELECT * FROM settings");
    }

    public String getFolderName() {
        return sessionColumn("folder", "null");
    }

    /**
     * These three getters and getQuestionId all read the same session folder column.
     */
    public String getImageFolder() {
        return getFolderName();
    }

    public String getResponseFolder() {
        return getFolderName();
    }

    public String getResponseFolderName() {
        return getFolderName();
    }

    /** The session folder, where the videos and their thumbnails are kept. */
    public String getQuestionId() {
        return getFolderName();
    }

    public void setFolderName(String folderName) {
        setSession("folder", folderName);
    }

    public void setResponseFolder(String folderName) {
        setFolderName(folderName);
    }

    public void setResponseFolderName(String folderName) {
        setFolderName(folderName);
    }

    /**
     * "null" until a writer stores a name, and again after DataResetter resets it.
     */
    public String getResponseFileName() {
        return sessionColumn("responsefilename", "null");
    }

    public void setResponseFileName(String fileName) {
        setSession("responsefilename", fileName);
    }

    /** The response file's name, which ScheduleFileReader.loadXml reads from the session folder. */
    public String getAssessorAnnexureXml() {
        return getResponseFileName();
    }

    public String getResponse() {
        // Falls back to EMPTY_RESPONSE only when the session row is missing.
        return sessionColumn("responsexml", EMPTY_RESPONSE);
    }

    /**
     * These four getters all return the same response document.
     */
    public String getResponseXml() {
        return getResponse();
    }

    public String getCandidateXml() {
        return getResponse();
    }

    public String getAnnexureXml() {
        return getResponse();
    }

    public String getFacilitatorAnnexureXml() {
        return getResponse();
    }

    public void setResponse(String xml) {
        // The column is NOT NULL, so null is stored as EMPTY_RESPONSE rather than rejected.
        setSession("responsexml", xml == null ? EMPTY_RESPONSE : xml);
    }

    public void saveResponseXml(String xml) {
        setResponse(xml);
    }

    public void saveCandidateXml(String xml) {
        setResponse(xml);
    }

    /** "NO DATA" when no schedule file is stored, otherwise the import flag ("NOTYET"/"DONE"). */
    public String getScheduleStatus() {
        // COUNT(*) comes back as text, so it is compared with "0". With a schedule stored but no
        // statusflags row yet, the result is "NOTYET".
        if (text("SELECT COUNT(*) FROM examschedules", "0").equals("0")) {
            return "NO DATA";
        }
        return text("SELECT importstatus FROM statusflags", "NOTYET");
    }

    /** Stores the whole cleaned schedule XML, replacing any earlier one. */
    public void saveExamSchedules(String xml, String date) {
        SQLiteDatabase db = getWritableDatabase();
        // In one transaction so the delete and insert apply together; if the insert throws,
        // endTransaction rolls back and the earlier schedule stays.
        db.beginTransaction();
        try {
            db.delete("examschedules", null, null);
            db.insert("examschedules", null, values("xml", xml, "date", date));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void clearFileData() {
        getWritableDatabase().delete("filedata", null, null);
    }

    /** One row of per-step import flags: clear, file list, schedules, question papers. */
    public void insertFileData(String clearStatus, String fileListStatus, String schedulesStatus,
                               String questionPapersStatus) {
        // Appends a row; callers that want a single row call clearFileData first.
        getWritableDatabase().insert("filedata", null, values("clearstatus", clearStatus,
                "fileliststatus", fileListStatus, "schedulesstatus", schedulesStatus,
                "questionpapersstatus", questionPapersStatus));
    }

    /** Replaces the status row: import finished, device sync finished, web upload finished. */
    public void setStatusFlags(String importStatus, String syncStatus, String uploadStatus) {
        SQLiteDatabase db = getWritableDatabase();
        // Delete then insert keeps a single row; the previous row's lastsync is dropped with it.
        db.delete("statusflags", null, null);
        db.insert("statusflags", null, values("importstatus", importStatus, "syncstatus", syncStatus,
                "uploadstatus", uploadStatus));
    }

    /** Records that a device-to-device sync finished, and when. */
    public void completeSync() {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = values("syncstatus", "DONE", "lastsync", now());
        // When no status row exists yet, one is inserted with import and upload still "NOTYET".
        if (db.update("statusflags", v, null, null) == 0) {
            v.put("importstatus", "NOTYET");
            v.put("uploadstatus", "NOTYET");
            db.insert("statusflags", null, v);
        }
    }

    /**
     * Wipes the imported and assessed data: the schedule file and its tables, answer statuses,
     * marks, images, videos, annexure, assessor and facilitator. Settings and the session row are
     * kept (DataResetter resets the session).
     */
    public void resetOfflineData() {
        SQLiteDatabase db = getWritableDatabase();
        // settings and session are not in OFFLINE_TABLES, so they survive; each table is emptied
        // by its own delete.
        for (String table : OFFLINE_TABLES) {
            db.delete(table, null, null);
        }
    }

    public Cursor getBatches() {
        // Import order; CameraActivity.sessionFolder builds the folder name from bids in this
        // order.
        return query("SELECT bid, name, centre, date FROM batches ORDER BY rowid");
    }

    public Cursor getBids() {
        return query("SELECT bid FROM batches ORDER BY rowid");
    }

    /** Every candidate in import order, for the launcher's list. */
    public Cursor getCandidates() {
        return query("SELECT candidateid, candidatename, bid, theorystatus, practicalstatus"
                + " FROM candidates ORDER BY rowid");
    }

    public Cursor getCandidate(String candidateId) {
        return query("SELECT * FROM candidates WHERE candidateid = ?", candidateId);
    }

    public Cursor getCandidateCursor(String candidateId) {
        return getCandidate(candidateId);
    }

    public String getCandidateCode(String candidateId) {
        return candidateColumn(candidateId, "candidatecode", "");
    }

    public String getScheduleId(String candidateId) {
        return candidateColumn(candidateId, "scheduleid", "");
    }

    /** scheduleid and assessorid (the assessor of the candidate's batch), plus candidateid and bid. */
    public Cursor getCandidateSchedule(String candidateId) {
        // LEFT JOIN, so assessorid is null when the batch has no assessor row.
        return query("SELECT c.candidateid, c.scheduleid, a.assessorid, c.bid FROM candidates c"
                + " LEFT JOIN assessors a ON a.bid = c.bid WHERE c.candidateid = ?", candidateId);
    }

    /** Column 1 is the schedule's instruction HTML. */
    public Cursor getInstructions(String scheduleId) {
        return query("SELECT scheduleid, instructions FROM schedules WHERE scheduleid = ?", scheduleId);
    }

    /** The candidate's question-paper set id, sent as the assessment's qpid. */
    public String getQpId(String candidateId) {
        // "" when the candidate or its schedule is missing.
        return text("SELECT s.qpid FROM candidates c JOIN schedules s ON s.scheduleid = c.scheduleid"
                + " WHERE c.candidateid = ?", "", candidateId);
    }

    public Cursor getTheoryPaperCursor(String scheduleId) {
        // Only papers of type 'Theory' from the schedule's question-paper set.
        return query("SELECT p.paperid, p.qpid, p.type, p.duration, p.responsetype FROM papers p"
                + " JOIN schedules s ON s.qpid = p.qpid WHERE s.scheduleid = ? AND p.type = 'Theory'", scheduleId);
    }

    public String getTestId(String candidateId) {
        // The test id is the candidate's theory paper id; getSessionId and getTheoryQpTypeId
        // return the same value.
        return paperOf(candidateId, "Theory");
    }

    public String getSessionId(String candidateId) {
        return getTestId(candidateId);
    }

    public String getTheoryQpTypeId(String candidateId) {
        return getTestId(candidateId);
    }

    /** The paper's row; column 2 is the duration in minutes. */
    public Cursor getSession(String paperId) {
        return query("SELECT paperid, type, duration, qpid, responsetype FROM papers WHERE paperid = ?", paperId);
    }

    public Cursor getSections(String candidateId) {
        // An unknown candidate gives paper id "", and so an empty cursor.
        return query("SELECT sectionid, name, paperid, status FROM sections WHERE paperid = ? ORDER BY rowid",
                getTestId(candidateId));
    }

    public String getSectionName(String sectionId) {
        // Section ids are only unique per paper; LIMIT 1 returns the first match from any paper.
        return text("SELECT name FROM sections WHERE sectionid = ? LIMIT 1", "", sectionId);
    }

    /** Marks the section as visited. */
    public void updateSectionStatus(String testId, String sectionId) {
        getWritableDatabase().update("sections", values("status", "Y"), "paperid = ? AND sectionid = ?",
                bindable(new String[]{testId, sectionId}));
    }

    /** Column 2 is the question id. */
    public Cursor getSectionQuestions(String testId, String sectionId) {
        // paperid is selected twice, the second time as qptypeid, which callers pass to
        // insertQuestionStatus.
        return query("SELECT paperid, sectionid, qsnid, paperid AS qptypeid, question, image, weightage"
                + " FROM questions WHERE paperid = ? AND sectionid = ? ORDER BY rowid", testId, sectionId);
    }

    /** All questions of a paper (theory or practical), in import order. */
    public Cursor getQuestions(String paperId) {
        // qsnid is selected twice, the first time under the name questionid.
        return query("SELECT qsnid AS questionid, qsnid, question, sectionid, weightage, image, responsetype"
                + " FROM questions WHERE paperid = ? ORDER BY rowid", paperId);
    }

    public Cursor getQuestion(String paperId, String qsnId) {
        return query("SELECT qsnid, question, sectionid, weightage, image, responsetype FROM questions"
                + " WHERE paperid = ? AND qsnid = ?", paperId, qsnId);
    }

    /** A question's options in import order; column 1 is the option text. */
    public Cursor getOptions(String qsnId, String paperId) {
        // The parameters come in as (qsnId, paperId) but are bound as paperid then qsnid.
        return query("SELECT optionid, option, image, weightage, correct, type FROM options"
                + " WHERE paperid = ? AND qsnid = ? ORDER BY rowid", paperId, qsnId);
    }

    public String getAnswerStatus(String candidateId, String qsnId) {
        // "-1" when there is no answer row or a key is null.
        return text("SELECT status FROM answers WHERE candidateid = ? AND qsnid = ?", "-1", candidateId, qsnId);
    }

    public void insertQuestionStatus(String candidateId, String testId, String qpTypeId, String qsnId,
                                     String status) {
        // Replace on the (candidateid, qsnid) key swaps the whole row, testid and qptypeid
        // included.
        getWritableDatabase().insertWithOnConflict("answers", null, values("candidateid", candidateId,
                "testid", testId, "qptypeid", qpTypeId, "qsnid", qsnId, "status", status),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateAnswer(String candidateId, String qsnId, String status) {
        // Changes the status only, leaving testid and qptypeid as they are.
        int updated = getWritableDatabase().update("answers", values("status", status),
                "candidateid = ? AND qsnid = ?", bindable(new String[]{candidateId, qsnId}));
        if (updated == 0) {
            // With no row yet, the theory paper id is used as both testid and qptypeid.
            String testId = getTestId(candidateId);
            insertQuestionStatus(candidateId, testId, testId, qsnId, status);
        }
    }

    /**
     * "1" when the option chosen for the question, in the paper's latest submitted test, is the
     * correct one; "0" when it is wrong or the question was not answered.
     */
    public String getAnswer(String sessionId, String qsnId) {
        // sessionId is a theory paper id matched against testid. Among candidates who submitted,
        // the one with the highest theoryfinished wins: A at 100 and B at 200 gives B's status.
        // Status "2" then picks the second option, and a correct flag of "1" returns "1".
        String status = text("SELECT a.status FROM answers a JOIN candidates c ON c.candidateid = a.candidateid"
                + " WHERE a.testid = ? AND a.qsnid = ? AND c.theorysubmitted = 'Y'"
                + " ORDER BY c.theoryfinished DESC LIMIT 1", "0", sessionId, qsnId);
        int n = chosenOption(status);
        String[] option = n == 0 ? null : nthOption(sessionId, qsnId, n);
        return option != null && "1".equals(option[1]) ? "1" : "0";
    }

    /** qsnid and optionid of every question the candidate answered, in question order. */
    public Cursor getTheoryResponses(String candidateId) {
        // Built in memory, so the returned cursor holds no database resources.
        MatrixCursor result = new MatrixCursor(new String[]{"qsnid", "optionid"});
        // LEFT JOIN keeps answers whose question row is missing; their NULL q.rowid sorts before
        // the others.
        Cursor c = query("SELECT a.qsnid, a.status, a.testid FROM answers a LEFT JOIN questions q"
                + " ON q.paperid = a.testid AND q.qsnid = a.qsnid WHERE a.candidateid = ? ORDER BY q.rowid", candidateId);
        try {
            while (c.moveToNext()) {
                int n = chosenOption(c.getString(1));
                String[] option = n == 0 ? null : nthOption(c.getString(2), c.getString(0), n);
                // Statuses "0" and "-1", and positions past the last option, add no row.
                if (option != null) {
                    result.addRow(new Object[]{c.getString(0), option[0]});
                }
            }
        } finally {
            c.close();
        }
        return result;
    }

    /** Removes the section's answer statuses of submitted candidates and its visited mark. */
    public void clearSection(String sectionId) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = bindable(new String[]{sectionId});
        // Only answers of submitted candidates are removed, and only for questions of this section
        // in the paper the answer's testid names.
        db.delete("answers", "candidateid IN (SELECT candidateid FROM candidates WHERE theorysubmitted = 'Y')"
                + " AND EXISTS (SELECT 1 FROM questions q WHERE q.sectionid = ? AND q.paperid = answers.testid"
                + " AND q.qsnid = answers.qsnid)", args);
        // Resets the visited mark for the section id in every paper that has it.
        db.update("sections", values("status", "N"), "sectionid = ?", args);
    }

    public String getCaptureStatus(String candidateId) {
        // The capture status is the theory mid image: "null" until setMidImage stores a file name.
        return getTheoryMidImage(candidateId);
    }

    public void setMidImage(String candidateId, String fileName) {
        setCandidate(candidateId, "theorymidimage", fileName);
    }

    public String getTheoryMidImage(String candidateId) {
        return candidateColumn(candidateId, "theorymidimage", "null");
    }

    public void saveTheoryIdentityImage(String fileName, String candidateId) {
        setCandidate(candidateId, "theoryidentity", fileName);
    }

    public String getTheoryIdentityImage(String candidateId) {
        return candidateColumn(candidateId, "theoryidentity", "null");
    }

    public String getTheoryIdentity(String candidateId) {
        return getTheoryIdentityImage(candidateId);
    }

    public void saveTheoryStartImage(String fileName, String candidateId) {
        setCandidate(candidateId, "theorystartimage", fileName);
    }

    public String getTheoryStartImage(String candidateId) {
        // Java null, not "null", while no start image is stored.
        return candidateColumn(candidateId, "theorystartimage", null);
    }

    public void setTheoryImage(String candidateId, String fileName) {
        setCandidate(candidateId, "theoryendimage", fileName);
    }

    public String getTheoryEndImage(String candidateId) {
        return candidateColumn(candidateId, "theoryendimage", null);
    }

    public void setTheoryStatus(String candidateId, String status) {
        setCandidate(candidateId, "theorystatus", status);
    }

    /** Marks the theory test submitted, with the time so the latest submission can be found. */
    public void finishTheory(String candidateId) {
        ContentValues v = values("theorysubmitted", "Y");
        // Milliseconds, so getAnswer can order submissions with ORDER BY theoryfinished DESC.
        v.put("theoryfinished", System.currentTimeMillis());
        getWritableDatabase().update("candidates", v, "candidateid = ?", bindable(new String[]{candidateId}));
    }

    public boolean isTheorySubmitted(String candidateId) {
        // Case-insensitive; "N" when the row is missing.
        return "Y".equalsIgnoreCase(candidateColumn(candidateId, "theorysubmitted", "N"));
    }

    public Cursor getPracticalPaperCursor(String candidateId) {
        // With no practical paper the id is "", and the cursor is empty.
        return query("SELECT paperid, qpid, type, duration, responsetype FROM papers WHERE paperid = ?",
                paperOf(candidateId, "Practical"));
    }

    public String getPracticalQpTypeId(String candidateId) {
        return paperOf(candidateId, "Practical");
    }

    /** bcode (the candidate's code), qpid (the practical paper id) and bid. */
    public Cursor getBookingDetails(String candidateId) {
        // The first ? is bound to the practical paper id and returned as a constant qpid column;
        // the second is the candidate.
        return query("SELECT candidatecode AS bcode, ? AS qpid, bid FROM candidates WHERE candidateid = ?",
                paperOf(candidateId, "Practical"), candidateId);
    }

    /** The practical paper's response type from the schedule, e.g. "Video" or "Normal". */
    public String getResponseType(String candidateId) {
        // "Normal" when there is no practical paper or its responsetype is NULL.
        return text("SELECT responsetype FROM papers WHERE paperid = ?", "Normal", paperOf(candidateId, "Practical"));
    }

    public Cursor getPracticalQuestions(String candidateId) {
        return query("SELECT qsnid AS questionid, sectionid, weightage, question FROM questions"
                + " WHERE paperid = ? ORDER BY rowid", paperOf(candidateId, "Practical"));
    }

    /**
     * One row per option of the question: optnid, the saved marks as vivamarks or observationmarks
     * by the option's type (the other "0"), and the candidate's video for the question ("null").
     */
    public Cursor getPracticalOptions(String candidateId, String qsnId) {
        // ?1 is the candidate, ?2 the question and ?3 the practical paper, each reused. Example: a
        // 'viva' option with marks "4" gives vivamarks "4" and observationmarks "0"; with no marks
        // row both are "0". The video is any non-"null" file name stored for the question,
        // whatever the option.
        return query("SELECT o.optionid AS optnid,"
                + " CASE WHEN o.type = 'viva' THEN IFNULL(m.marks, '0') ELSE '0' END AS vivamarks,"
                + " CASE WHEN o.type = 'viva' THEN '0' ELSE IFNULL(m.marks, '0') END AS observationmarks,"
                + " IFNULL((SELECT v.videofilename FROM marks v WHERE v.candidateid = ?1 AND v.qsnid = ?2"
                + " AND v.videofilename IS NOT NULL AND v.videofilename <> 'null' LIMIT 1), 'null') AS videofilename"
                + " FROM options o LEFT JOIN marks m ON m.candidateid = ?1 AND m.qsnid = o.qsnid"
                + " AND m.optionid = o.optionid WHERE o.paperid = ?3 AND o.qsnid = ?2 ORDER BY o.rowid",
                candidateId, qsnId, paperOf(candidateId, "Practical"));
    }

    /** Saves the marks of one option, replacing earlier marks for the same candidate, question and option. */
    public void saveMarks(String candidateId, String qsnId, String optionId, String marks,
                          String videoFileName, String candidateCode) {
        // Replace on the (candidateid, qsnid, optionid) key overwrites marks and the video name
        // together.
        getWritableDatabase().insertWithOnConflict("marks", null, values("candidateid", candidateId,
                "qsnid", qsnId, "optionid", optionId, "marks", marks, "videofilename", videoFileName,
                "candidatecode", candidateCode), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getMarks(String candidateId, String qsnId, String optionId) {
        // "null" when no marks are saved for that option.
        return text("SELECT marks FROM marks WHERE candidateid = ? AND qsnid = ? AND optionid = ?", "null",
                candidateId, qsnId, optionId);
    }

    public String getVideoFileName(String candidateId, String qsnId) {
        // Skips rows whose video name is NULL or the text 'null'; LIMIT 1 takes the first
        // remaining one.
        return text("SELECT videofilename FROM marks WHERE candidateid = ? AND qsnid = ?"
                + " AND videofilename IS NOT NULL AND videofilename <> 'null' LIMIT 1", "null", candidateId, qsnId);
    }

    public void savePracticalIdentityImage(String fileName, String candidateId) {
        setCandidate(candidateId, "practicalidentity", fileName);
    }

    public String getPracticalIdentityImage(String candidateId) {
        return candidateColumn(candidateId, "practicalidentity", "null");
    }

    public String getPracticalIdentity(String candidateId) {
        return getPracticalIdentityImage(candidateId);
    }

    public void savePracticalStartImage(String fileName, String candidateId) {
        setCandidate(candidateId, "practicalstartimage", fileName);
    }

    public String getPracticalStartImage(String candidateId) {
        return candidateColumn(candidateId, "practicalstartimage", null);
    }

    public void setPracticalImage(String candidateId, String fileName) {
        setCandidate(candidateId, "practicalendimage", fileName);
    }

    public String getPracticalEndImage(String candidateId) {
        return candidateColumn(candidateId, "practicalendimage", null);
    }

    public void setStatus(String candidateId, String status) {
        setCandidate(candidateId, "practicalstatus", status);
    }

    public void markSubmitted(String candidateId) {
        setCandidate(candidateId, "practicalsubmitted", "Y");
    }

    public boolean isPracticalSubmitted(String candidateId) {
        return "Y".equalsIgnoreCase(candidateColumn(candidateId, "practicalsubmitted", "N"));
    }

    /** One row per file name: a second insert replaces the details and marks it unsent again. */
    private void putImage(String fileName, String timestamp, String latitude, String longitude) {
        // Both status flags are reset to 'N' on every write, so a replaced image is uploaded and
        // synced again.
        getWritableDatabase().insertWithOnConflict("images", null, values("filename", fileName,
                "timestamp", timestamp, "latitude", latitude, "longitude", longitude, "status", "N",
                "local_sync_status", "N"), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * insertImage, insertMedia and insertImageDetails all write the same row through putImage.
     */
    public void insertImage(String fileName, String timestamp, String latitude, String longitude) {
        putImage(fileName, timestamp, latitude, longitude);
    }

    public void insertMedia(String fileName, String timestamp, String latitude, String longitude) {
        putImage(fileName, timestamp, latitude, longitude);
    }

    public void insertImageDetails(String fileName, String timestamp, String latitude, String longitude) {
        putImage(fileName, timestamp, latitude, longitude);
    }

    public Cursor getImages() {
        return query("SELECT * FROM images ORDER BY rowid");
    }

    public Cursor getImagesCursor() {
        return getImages();
    }

    /** The image's capture time, or null when none is recorded. */
    public String getTimestamp(String fileName) {
        String timestamp = text("SELECT timestamp FROM images WHERE filename = ?", null, fileName);
        // A stored "" is reported as null too, the same as no row.
        return timestamp == null || timestamp.isEmpty() ? null : timestamp;
    }

    public String getLatitude(String fileName) {
        // "" when there is no row or no fix was recorded, matching CameraActivity's empty
        // coordinates.
        return text("SELECT latitude FROM images WHERE filename = ?", "", fileName);
    }

    public String getLongitude(String fileName) {
        return text("SELECT longitude FROM images WHERE filename = ?", "", fileName);
    }

    /** Web upload done; once no image is left unsent the upload flag reads "DONE". */
    public void markUploaded(String fileName) {
        SQLiteDatabase db = getWritableDatabase();
        // Marks this file uploaded, then checks whether any image is still pending.
        db.update("images", values("status", "Y"), "filename = ?", bindable(new String[]{fileName}));
        // COUNT(*) is compared as text. The upload flag changes only when a statusflags row
        // already exists, since update inserts nothing.
        if (text("SELECT COUNT(*) FROM images WHERE status = 'N'", "0").equals("0")) {
            db.update("statusflags", values("uploadstatus", "DONE"), null, null);
        }
    }

    public void setImageSynced(String fileName) {
        getWritableDatabase().update("images", values("local_sync_status", "Y"), "filename = ?",
                bindable(new String[]{fileName}));
    }

    /** Removes the image's row and its file in the session folder. */
    public void deleteImage(String fileName) {
        // The row is deleted before the file; a file that is missing or is a directory is skipped
        // by the isFile check below.
        getWritableDatabase().delete("images", "filename = ?", bindable(new String[]{fileName}));
        deleteMediaFile(fileName);
    }

    private void deleteMediaFile(String fileName) {
        // Same path as CameraActivity.sessionFolder: external storage, then R.string.sdcardpath,
        // then the stored folder name. String.valueOf turns a null name into the text "null".
        File file = new File(Environment.getExternalStorageDirectory().getPath()
                + appContext.getString(R.string.sdcardpath) + getFolderName(), String.valueOf(fileName));
        if (file.isFile()) {
            file.delete();
        }
    }

    public void insertVideo(String fileName, String syncStatus, String timestamp, String extra) {
        // Replace on the filename key overwrites an earlier record of the same video.
        getWritableDatabase().insertWithOnConflict("videos", null, values("filename", fileName,
                "sync_status", syncStatus, "timestamp", timestamp, "extra", extra), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveVideoRecord(String fileName, String syncStatus, String timestamp, String extra) {
        insertVideo(fileName, syncStatus, timestamp, extra);
    }

    public String getVideoSyncStatus(String fileName) {
        // "null" when the video has no row.
        return text("SELECT sync_status FROM videos WHERE filename = ?", "null", fileName);
    }

    /** The device-sync status of the video's thumbnail (the same name ending ".jpg"). */
    public String getThumbnailSyncStatus(String videoName) {
        // Example: "clip.mp4" becomes "clip.jpg"; every ".mp4" in the name is replaced. A null
        // name returns "null" without a query.
        String thumbnail = videoName == null ? null : videoName.replace(".mp4", ".jpg");
        return text("SELECT local_sync_status FROM images WHERE filename = ?", "null", thumbnail);
    }

    public void updateVideoStatus(String fileName, String status) {
        getWritableDatabase().update("videos", values("sync_status", status), "filename = ?",
                bindable(new String[]{fileName}));
    }

    public void setVideoSynced(String fileName) {
        updateVideoStatus(fileName, "Y");
    }

    /** Removes the video's row and its file in the session folder. */
    public void deleteVideo(String fileName) {
        getWritableDatabase().delete("videos", "filename = ?", bindable(new String[]{fileName}));
        deleteMediaFile(fileName);
    }

    public Cursor getAssessor(String bid) {
        return query("SELECT bid, assessorid, prename, postname, nameselected, filename FROM assessors"
                + " WHERE bid = ?", bid);
    }

    public void updateAssessorImage(String bid, String fileName) {
        // A fresh row made by one of these upserts has its other columns NULL until their own
        // setters run.
        upsert("assessors", "bid", bid, values("filename", fileName));
    }

    public void updateAssessorName(String bid, String name) {
        upsert("assessors", "bid", bid, values("postname", name));
    }

    public void updateAssessorNameSelection(String bid, String selection) {
        upsert("assessors", "bid", bid, values("nameselected", selection));
    }

    public Cursor getFacilitator(String bid) {
        return query("SELECT bid, facilitatorid, prename, postname, nameselected, filename, saved"
                + " FROM facilitators WHERE bid = ?", bid);
    }

    public void updateFacilitatorImage(String bid, String fileName) {
        upsert("facilitators", "bid", bid, values("filename", fileName));
    }

    public void updateFacilitatorName(String bid, String name) {
        upsert("facilitators", "bid", bid, values("postname", name));
    }

    public void updateFacilitatorNameSelection(String bid, String selection) {
        upsert("facilitators", "bid", bid, values("nameselected", selection));
    }

    public void markFacilitatorSaved(String bid) {
        // saved starts as 'N' by the column default; DetailsActivity reads "Y" here to open the
        // checklist step.
        upsert("facilitators", "bid", bid, values("saved", "Y"));
    }

    /** The batch's checklist row: spocName, spocMobile, then each field followed by its remark. */
    public Cursor getAnnexure(String bid) {
        // With SELECT *, column order follows onCreate, so a field's remark is at
        // getColumnIndex(field) + 1, except for the three image-only fields.
        return query("SELECT * FROM annexure WHERE bid = ?", bid);
    }

    public void updateSpoc(String bid, String name, String mobile) {
        // Creates the batch's checklist row when it does not exist, like every annexure writer.
        upsert("annexure", "bid", bid, values("spocName", name, "spocMobile", mobile));
    }

    /** Stores a field's answer ("Y", "N" or an image name) and, where it has one, its remark ("" for none). */
    private void updateAnnexure(String bid, String field, String value, String remark) {
        ContentValues v = values(field, value);
        // Image-only fields get no remark column, so their remark argument is ignored; a null
        // remark on other fields is stored as "".
        if (hasRemark(field)) {
            v.put(field + "Remark", remark == null ? "" : remark);
        }
        upsert("annexure", "bid", bid, v);
    }

    public void updateCenterLocation(String bid, String value, String remark) {
        updateAnnexure(bid, "centerLocation", value, remark);
    }

    public void updateInfrastructure(String bid, String value, String remark) {
        updateAnnexure(bid, "infrastructure", value, remark);
    }

    public void updateSameCenter(String bid, String value, String remark) {
        updateAnnexure(bid, "sameCenter", value, remark);
    }

    public void updateScheduleDate(String bid, String value, String remark) {
        updateAnnexure(bid, "scheduleDate", value, remark);
    }

    public void updateTraineeJobRole(String bid, String value, String remark) {
        updateAnnexure(bid, "traineeJobRole", value, remark);
    }

    public void updateIdentityCheck(String bid, String value, String remark) {
        updateAnnexure(bid, "identityCheck", value, remark);
    }

    public void updateAssessmentFee(String bid, String value, String remark) {
        updateAnnexure(bid, "assessmentfee", value, remark);
    }

    public void updateEnrollAware(String bid, String value, String remark) {
        updateAnnexure(bid, "enrollAware", value, remark);
    }

    public void updateCertificationAware(String bid, String value, String remark) {
        updateAnnexure(bid, "certificationAware", value, remark);
    }

    public void updateRewardAware(String bid, String value, String remark) {
        updateAnnexure(bid, "rewardAware", value, remark);
    }

    public void updateCourseFee(String bid, String value, String remark) {
        updateAnnexure(bid, "courseFee", value, remark);
    }

    public void updateAutoDebit(String bid, String value, String remark) {
        updateAnnexure(bid, "autoDebit", value, remark);
    }

    public void updatePlacementAware(String bid, String value, String remark) {
        updateAnnexure(bid, "placementAware", value, remark);
    }

    public void updateFeedbackImage(String bid, String value, String remark) {
        updateAnnexure(bid, "feedbackImage", value, remark);
    }

    public void updateAttendanceImage(String bid, String value, String remark) {
        updateAnnexure(bid, "attendanceImage", value, remark);
    }

    public void updateEnrollmentForm(String bid, String value, String remark) {
        updateAnnexure(bid, "enrollmentForm", value, remark);
    }

    public void updateEnrollmentRecordTally(String bid, String value, String remark) {
        updateAnnexure(bid, "enrollmentRecordTally", value, remark);
    }

    public void updateBooklet(String bid, String value, String remark) {
        updateAnnexure(bid, "booklet", value, remark);
    }

    public void updatePosterCounsellingRoomImage(String bid, String value, String remark) {
        updateAnnexure(bid, "posterCounsellingRoomImage", value, remark);
    }

    public void updatePosterClassroomImage(String bid, String value, String remark) {
        updateAnnexure(bid, "posterClassroomImage", value, remark);
    }

    public void updatePosterOutsideCenterImage(String bid, String value, String remark) {
        updateAnnexure(bid, "posterOutsideCenterImage", value, remark);
    }

    /**
     * The remark is passed as null and dropped by updateAnnexure, since batchImage has no remark
     * column.
     */
    public void updateBatchImage(String bid, String imageName) {
        updateAnnexure(bid, "batchImage", imageName, null);
    }

    public void updateCenterImage(String bid, String imageName) {
        updateAnnexure(bid, "centerImage", imageName, null);
    }

    public void updateInternalAttendanceImage(String bid, String imageName) {
        updateAnnexure(bid, "internalAttendanceImage", imageName, null);
    }
}
