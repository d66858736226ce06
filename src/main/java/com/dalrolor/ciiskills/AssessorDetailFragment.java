/*
 * Runs the assessor identity step for the booking passed in the "bid" argument. onActivityCreated
 * wires the views: the photo tap starts CameraActivity with a generated filename, the YES and NO
 * radios record in the database which name is used ("prename" or "postname"), and Save checks for
 * a choice and a photo before passing the booking and save time to AnnexureXmlWriter and moving to
 * FacilitatorDetailFragment through DetailsActivity. onResume then reloads the stored filename,
 * photo, prompt and choice from the first assessor row. A text watcher writes the typed name back
 * as it changes. If the stored annexure XML already holds an assessorname for this booking, the
 * radios, photo and Save are made unclickable and the name field is disabled.
 */
package com.dalrolor.ciiskills;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.annexure.AnnexureXmlWriter;
import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.miscellaneous.ScheduleFileReader;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AssessorDetailFragment extends Fragment {

    private DatabaseHelper database;
    /**
     * Reused for every database query; each path that assigns it closes it before the method ends,
     * including the early return in onResume.
     */
    private Cursor cursor;
    private ImageView photoView;
    /**
     * An empty imageFileName means no photo name yet; the photo tap and Save both test for it, and
     * onResume replaces it with the stored filename.
     */
    private String imageFileName, bookingId, nameText, saveDate;
    private TextView statusText;
    /**
     * Created in onActivityCreated, so Save relies on that having run first.
     */
    private AnnexureXmlWriter annexureStore;
    private RadioButton yesRadio, noRadio;
    private Button saveButton;
    private EditText nameInput;

    public AssessorDetailFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_assessor_detail, container, false);

        return rootView;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the camera launch from the photo tap. Any result other than 1 means no
        // picture was kept. If the stored filename is still null or empty, imageFileName is cleared
        // so the next tap builds a fresh name. Only the first row is examined.
        if (requestCode == 1 && resultCode != 1) {
            cursor = database.getAssessor(bookingId);
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndex("filename")) == null || cursor.getString(cursor.getColumnIndex("filename")).equalsIgnoreCase(""))
                    imageFileName = "";
                break;
            }
            cursor.close();
        } else if (requestCode == 1 && resultCode == 1) {
            // Stores the same name that was passed to CameraActivity, so the row names the file
            // the camera was given.
            database.updateAssessorImage(bookingId, imageFileName);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle extras = getArguments();
        // getArguments must be non-null and carry "bid"; every query and write below is keyed by
        // this value.
        bookingId = extras.getString("bid");

        // Starts empty so a first photo tap builds a new name; onResume runs after this and may
        // replace it with the stored filename.
        imageFileName = "";
        database = DatabaseHelper.getInstance(getActivity()
                .getApplicationContext());

        photoView = (ImageView) getView()
                .findViewById(R.id.assessorImage);
        photoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An existing name is reused, so a retake passes the same filename to
                // CameraActivity. For example, booking 42 at time 1700000000000 gives
                // Image-Assessor-42-1700000000000.jpg.
                if (imageFileName.equalsIgnoreCase("")) {
                    imageFileName = "Image-Assessor-" + bookingId + "-" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                }
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult with request code 1.
                startActivityForResult(new Intent(
                                getActivity()
                                        .getApplicationContext(),
                                CameraActivity.class).putExtra("filename",
                                imageFileName),
                        1);
            }
        });


        statusText = (TextView) getView()
                .findViewById(R.id.tv);

        yesRadio = (RadioButton) getView().findViewById(R.id.radioYes);
        yesRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isSelected holds the toggle state, separate from isChecked. A second tap on a
                // selected YES clears it, leaving neither option selected, so Save will refuse.
                if (yesRadio.isSelected()) {
                    yesRadio.setSelected(false);
                    yesRadio.setChecked(false);
                } else {
                    // Only a new selection writes to the database; deselecting leaves the stored
                    // choice unchanged.
                    database.updateAssessorNameSelection(bookingId, "prename");
                    yesRadio.setSelected(true);
                    noRadio.setSelected(false);
                    noRadio.setChecked(false);
                }
                // Clearing the field fires nameWatcher, which writes nothing because the trimmed
                // text is empty.
                nameInput.setText("");
                nameInput.setVisibility(View.GONE);
            }
        });

        noRadio = (RadioButton) getView().findViewById(R.id.radioNo);
        noRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (noRadio.isSelected()) {
                    noRadio.setSelected(false);
                    noRadio.setChecked(false);
                } else {
                    database.updateAssessorNameSelection(bookingId, "postname");
                    yesRadio.setChecked(false);
                    yesRadio.setSelected(false);
                    noRadio.setSelected(true);

                }
                // Unlike YES, NO keeps any typed text and shows the field even when the tap
                // deselects it.
                nameInput.setVisibility(View.VISIBLE);
            }
        });

        saveButton = (Button) getView().findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();
                // Set before validation, so saveDate changes on every tap, even when the save is
                // refused.
                saveDate = dateFormat.format(date);
                nameText = nameInput.getText().toString();
                // Checks run in order: a choice, then a photo name, then a name if NO is selected.
                // Each failure shows a toast and stays on this screen.
                if (!(yesRadio.isSelected() || noRadio.isSelected()))
                    Toast.makeText(getActivity()
                            .getApplicationContext(), "Please select any of the options.", Toast.LENGTH_LONG).show();
                else if (!imageFileName.equalsIgnoreCase("")) {
                    // One instance serves both success branches; DetailsActivity receives it with
                    // the same booking id.
                    FacilitatorDetailFragment facilitatorFragment = new FacilitatorDetailFragment();
                    if (yesRadio.isSelected()) {
                        // YES needs no typed name; only the booking and save time go to the
                        // annexure writer.
                        annexureStore.updateAssessor(bookingId,saveDate);
                        ((DetailsActivity) getActivity()).showFragment(facilitatorFragment, bookingId);
                        ((DetailsActivity) getActivity()).setHeaderTitle("Facilitator's Details");
                    } else if (!nameText.equalsIgnoreCase("")){
                        // The untrimmed field text is stored here, while nameWatcher stores it
                        // trimmed.
                        database.updateAssessorName(bookingId, nameText);
                        annexureStore.updateAssessor(bookingId,saveDate);
                        ((DetailsActivity) getActivity()).showFragment(facilitatorFragment, bookingId);
                        ((DetailsActivity) getActivity()).setHeaderTitle("Facilitator's Details");
                    }else
                        Toast.makeText(getActivity()
                                .getApplicationContext(), "Assessor's name is mandatory in case of a no.", Toast.LENGTH_LONG).show();

                } else
                    Toast.makeText(getActivity()
                            .getApplicationContext(), "Assessor's image is mandatory.", Toast.LENGTH_LONG).show();

            }
        });
        // The listeners above read nameInput only when tapped, which happens after this
        // assignment.
        nameInput = (EditText) getView().findViewById(R.id.name);

        annexureStore = new AnnexureXmlWriter(getActivity());

        // The result is compared with the literal "null", so that text marks no stored XML; a Java
        // null here would fail on equalsIgnoreCase.
        String existingData = database.getAssessorAnnexureXml();

        if (!existingData.equalsIgnoreCase("null")) {
            Log.e("Working--->",existingData);
            ScheduleFileReader parser = new ScheduleFileReader(getActivity().getApplicationContext());
            Document doc = parser.loadXml(existingData);
            NodeList annexureNodes = doc.getElementsByTagName("annexure");
            // Lock the form if the assessor of this batch was already saved
            for (int i = 0; i < annexureNodes.getLength(); i++) {
                Element annexure = (Element) annexureNodes.item(i);
                // Only the first annexure whose bid matches is examined; the break ends the search
                // whether or not it locks the form.
                if(annexure.getAttribute("bid").equalsIgnoreCase(bookingId)) {
                    if(annexure.hasAttribute("assessorname")) {
                        yesRadio.setClickable(false);
                        noRadio.setClickable(false);
                        photoView.setClickable(false);
                        saveButton.setClickable(false);
                        // The restyled button labelled "saved" shows the locked state.
                        saveButton.setBackgroundColor(Color.parseColor("#F7FE2E"));
                        saveButton.setText("saved");
                        nameInput.setEnabled(false);
                    }
                    break;
                }

            }
        }

        // Later setText calls, from onResume and the YES tap, pass through this watcher.
        nameInput.addTextChangedListener(nameWatcher);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first row is used: the loop always leaves by break or return after one pass.
        cursor = database.getAssessor(bookingId);
        while (cursor.moveToNext()) {
            if (cursor.getString(cursor.getColumnIndex("filename")) != null) {
                if (!cursor.getString(cursor.getColumnIndex("filename")).equalsIgnoreCase("")) {
                    imageFileName = cursor.getString(cursor.getColumnIndex("filename"));
                    // The path is the external storage root, then R.string.sdcardpath, then the
                    // helper's image folder, "/" and the filename. A missing file leaves the
                    // current image in place.
                    String filePath = Environment.getExternalStorageDirectory().getPath() + getResources().getString(R.string.sdcardpath) + database.getImageFolder() + "/" + imageFileName;
                    Log.e("filepath-->", filePath);
                    if (new File(filePath).exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A sample size of 4 decodes a quarter of the width and height. For
                        // example, a 4000x3000 photo becomes 1000x750, about a sixteenth of the
                        // pixels.
                        options.inSampleSize = 4;
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                        photoView.setImageBitmap(bitmap);
                    }
                }
            }
            statusText.setText("Tap 'YES' to confirm that you are " + cursor.getString(cursor.getColumnIndex("prename")) + " else tap 'NO', mention your name and click a photo for identification.");
            // A null selection is written back as "prename" and shown as YES, so Save finds a
            // choice. Any other value that is not "postname" also selects YES.
            if (cursor.getString(cursor.getColumnIndex("nameselected")) != null) {
                if (cursor.getString(cursor.getColumnIndex("nameselected")).equalsIgnoreCase("postname")) {
                    noRadio.setSelected(true);
                    noRadio.setChecked(true);
                    yesRadio.setSelected(false);
                    yesRadio.setChecked(false);
                    nameInput.setVisibility(View.VISIBLE);
                    // This setText fires nameWatcher, which writes the same stored name back when
                    // it is non-empty.
                    nameInput.setText(cursor.getString(cursor.getColumnIndex("postname")));
                    // Closed here because the return skips the close after the loop.
                    cursor.close();
                    return;
                }
            } else {
                database.updateAssessorNameSelection(bookingId, "prename");
            }
            noRadio.setSelected(false);
            noRadio.setChecked(false);
            yesRadio.setSelected(true);
            yesRadio.setChecked(true);
            nameInput.setVisibility(View.GONE);
            break;
        }
        cursor.close();
    }

    /**
     * Writes the trimmed text on each edit while it is non-empty. Emptying the field writes
     * nothing, so the last non-empty name stays stored.
     */
    TextWatcher nameWatcher = new TextWatcher() {

        long lastChangeTime = 0;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (System.currentTimeMillis() - lastChangeTime > 100) {
                nameText = nameInput.getText().toString();
                nameText = nameText.trim();
                if (nameText.length() > 0) {
                    database.updateAssessorName(bookingId, nameText);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    };
}
