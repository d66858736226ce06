/*
 * Runs the facilitator identity step, reusing the assessor layout and view ids. Arguments, camera
 * capture, the YES/NO choice and the name watcher behave as on the assessor screen, but they go to
 * the facilitator rows of DatabaseHelper. Save validates the same way, then records the name for
 * NO, passes the save time to AnnexureXmlWriter, marks the facilitator saved and shows
 * AnnexureListFragment. The stored facilitator annexure XML is always parsed; a matching booking
 * with a facilitatorname locks the controls.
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
import com.dalrolor.xml.XmlParser;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Identity step for the facilitator of one booking. It mirrors the assessor screen, and a
 * successful save opens AnnexureListFragment.
 */
public class FacilitatorDetailFragment extends Fragment {

    private DatabaseHelper database;
    /**
     * Shared by onActivityResult and onResume; each closes it before leaving.
     */
    private Cursor cursor;
    private ImageView photoView;
    /**
     * An empty imageFileName means no photo name yet; both the photo tap and Save depend on it.
     */
    private String imageFileName, bookingId, nameText;
    private TextView statusText;
    private AnnexureXmlWriter annexureStore;
    private RadioButton yesRadio, noRadio;
    private Button saveButton;
    private EditText nameInput;

    public FacilitatorDetailFragment() {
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
        // Request code 1 is the camera launch. A result other than 1 clears imageFileName only if
        // no filename (null or empty) is stored for the first row.
        if (requestCode == 1 && resultCode != 1) {
            cursor = database.getFacilitator(bookingId);
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndex("filename")) == null || cursor.getString(cursor.getColumnIndex("filename")).equalsIgnoreCase(""))
                    imageFileName = "";
                break;
            }
            cursor.close();
        } else if (requestCode == 1 && resultCode == 1) {
            // Saves the filename passed to CameraActivity against this booking's facilitator row.
            database.updateFacilitatorImage(bookingId, imageFileName);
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
        // Arguments must be present and hold "bid"; a missing Bundle would fail here.
        bookingId = extras.getString("bid");

        // Reset before onResume, which may load the stored filename.
        imageFileName = "";
        database = DatabaseHelper.getInstance(getActivity()
                .getApplicationContext());

        photoView = (ImageView) getView()
                .findViewById(R.id.assessorImage);
        photoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (imageFileName.equalsIgnoreCase("")) {
                    // Reused on retakes, so the camera keeps getting one name. For example,
                    // booking 7 at time 1700000000000 gives Image-Facilitator-7-1700000000000.jpg.
                    imageFileName = "Image-Facilitator-" + bookingId + "-" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                }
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
                // A second tap on a selected YES clears it, so Save rejects with no option chosen.
                if (yesRadio.isSelected()) {
                    yesRadio.setSelected(false);
                    yesRadio.setChecked(false);
                } else {
                    // Only a fresh selection writes; a deselect keeps the stored choice.
                    database.updateFacilitatorNameSelection(bookingId, "prename");
                    yesRadio.setSelected(true);
                    noRadio.setSelected(false);
                    noRadio.setChecked(false);
                }
                // The emptied text triggers nameWatcher, which skips the write.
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
                    database.updateFacilitatorNameSelection(bookingId, "postname");
                    yesRadio.setChecked(false);
                    yesRadio.setSelected(false);
                    noRadio.setSelected(true);

                }
                // NO shows the field on every tap, even one that deselects it.
                nameInput.setVisibility(View.VISIBLE);
            }
        });

        saveButton = (Button) getView().findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                nameText = nameInput.getText().toString();
                // Checks run in order: a choice, a photo name, then a name for NO. A failure shows
                // a toast and stays here.
                if (!(yesRadio.isSelected() || noRadio.isSelected()))
                    Toast.makeText(getActivity()
                            .getApplicationContext(), "Please select any of the options.", Toast.LENGTH_LONG).show();
                else if (!imageFileName.equalsIgnoreCase("")) {

                    AnnexureListFragment annexureFragment = new AnnexureListFragment();
                    // Unlike the assessor screen, the timestamp is made only after the choice and
                    // photo checks pass.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();
                    // For NO, an empty name returns before any annexure or saved-state write.
                    if (!yesRadio.isSelected()) {
                        if (!nameText.equalsIgnoreCase("")) {
                            // Stored untrimmed, while nameWatcher stores the trimmed text.
                            database.updateFacilitatorName(bookingId, nameText);
                        } else {
                            Toast.makeText(getActivity()
                                    .getApplicationContext(), "Facilitator's name is mandatory in case of a no.", Toast.LENGTH_LONG).show();
                            return;

                        }
                    }
                    // Runs for both YES and a valid NO: the annexure update, the saved mark, then
                    // the switch to AnnexureListFragment.
                    annexureStore.updateFacilitator(bookingId,dateFormat.format(date));
                    database.markFacilitatorSaved(bookingId);
                    ((DetailsActivity) getActivity()).showFragment(annexureFragment, bookingId);
                    ((DetailsActivity) getActivity()).setHeaderTitle("Annexure-M");

                } else
                    Toast.makeText(getActivity()
                            .getApplicationContext(), "Facilitator's image is mandatory.", Toast.LENGTH_LONG).show();

            }
        });

        nameInput = (EditText) getView().findViewById(R.id.name);
        // The hint is changed because the shared layout is built for the assessor.
        nameInput.setHint("Facilitator's name");

        annexureStore = new AnnexureXmlWriter(getActivity());

        // Parsed without the "null" text check used on the assessor screen, so the parser gets
        // whatever the helper returns.
        String existingData = database.getFacilitatorAnnexureXml();

        XmlParser parser = new XmlParser();
        Document doc = parser.parse(existingData);
        NodeList annexureNodes = doc.getElementsByTagName("annexure");
        // Lock the form if the facilitator of this batch was already saved
        for(int i=0; i<annexureNodes.getLength(); i++){
            Element annexure = (Element) annexureNodes.item(i);
            // Skips non-matching bookings; the break below stops at the first match, locked or
            // not.
            if(!annexure.getAttribute("bid").equalsIgnoreCase(bookingId))
                continue;
            if(annexure.hasAttribute("facilitatorname")) {
                yesRadio.setClickable(false);
                noRadio.setClickable(false);
                photoView.setClickable(false);
                saveButton.setClickable(false);
                // The button is restyled and labelled "saved" to show the form is locked.
                saveButton.setBackgroundColor(Color.parseColor("#F7FE2E"));
                saveButton.setText("saved");
                nameInput.setEnabled(false);
            }
            break;
        }
        // Attached last; later setText calls from onResume and the YES tap pass through it.
        nameInput.addTextChangedListener(nameWatcher);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first facilitator row is read; every path leaves the loop after one pass.
        cursor = database.getFacilitator(bookingId);
        while (cursor.moveToNext()) {
            if (cursor.getString(cursor.getColumnIndex("filename")) != null) {
                if (!cursor.getString(cursor.getColumnIndex("filename")).equalsIgnoreCase("")) {
                    imageFileName = cursor.getString(cursor.getColumnIndex("filename"));
                    // Built from the external storage root, R.string.sdcardpath, the helper's
                    // image folder and the filename. If the file is missing, the view keeps its
                    // current image.
                    String filePath = Environment.getExternalStorageDirectory().getPath() + getResources().getString(R.string.sdcardpath) + database.getImageFolder() + "/" + imageFileName;
                    Log.e("filepath-->", filePath);
                    if (new File(filePath).exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decodes at a quarter of each side. For example, 4000x3000 becomes
                        // 1000x750.
                        options.inSampleSize = 4;
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                        photoView.setImageBitmap(bitmap);
                    }
                }
            }
            statusText.setText("Tap 'YES' to confirm that you are " + cursor.getString(cursor.getColumnIndex("prename")) + " else tap 'NO', mention your name and click a photo for identification.");
            // Null is stored as "prename" and shown as YES; only "postname" selects NO.
            if (cursor.getString(cursor.getColumnIndex("nameselected")) != null) {
                if (cursor.getString(cursor.getColumnIndex("nameselected")).equalsIgnoreCase("postname")) {
                    noRadio.setSelected(true);
                    noRadio.setChecked(true);
                    yesRadio.setSelected(false);
                    yesRadio.setChecked(false);
                    nameInput.setVisibility(View.VISIBLE);
                    // Fires nameWatcher, which rewrites the stored name if it is non-empty.
                    nameInput.setText(cursor.getString(cursor.getColumnIndex("postname")));
                    // Needed because the return skips the close after the loop.
                    cursor.close();
                    return;
                }
            } else {
                database.updateFacilitatorNameSelection(bookingId, "prename");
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
     * Saves the trimmed name on each change while it is non-empty; an emptied field leaves the
     * last stored name.
     */
    TextWatcher nameWatcher = new TextWatcher() {

        long lastChangeTime = 0;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (System.currentTimeMillis() - lastChangeTime > 100) {
                nameText = nameInput.getText().toString();
                nameText = nameText.trim();
                if (nameText.length() > 0) {
                    database.updateFacilitatorName(bookingId, nameText);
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
