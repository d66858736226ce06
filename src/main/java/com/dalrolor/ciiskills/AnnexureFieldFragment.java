/*
 * Lets the user answer one yes/no annexure question for a batch and stores the answer, a remark or
 * an image file name in that batch's annexure row. The arguments "bid", "field" and "position"
 * pick the batch, the column and the question text, and they must be set before onActivityCreated
 * reads them. onResume reloads the stored value into the radios, remark and imagePath, and
 * onActivityResult rereads the column after the camera screen returns. The radio, OK and attach
 * listeners all lead to saveField, which writes through the DatabaseHelper method for the field
 * and pops back to the list on success.
 */
package com.dalrolor.ciiskills;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.database.DatabaseHelper;

public class AnnexureFieldFragment extends Fragment {
    /**
     * answer is "" until a radio is picked, then "Y" or "N"; imagePath is "" while no image file
     * name is known, and both are read by saveField.
     */
    private String imagePath, field, answer, bid,questionText;
    private DatabaseHelper database;
    private RadioButton yesRadio, noRadio;
    private Button attachButton, okButton;
    private EditText remarkEdit;
    private TextView questionView;
    private int position;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_annexure_field, viewGroup, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the camera launch in the attach listener.
        if (requestCode == 1) {
            // For any result code other than 1, the stored column is read again: null or "N"
            // clears imagePath, and any other string becomes the path.
            if (resultCode != 1) {
                Cursor cursor = database.getAnnexure(bid);
                // moveToNext moves onto the first row returned for bid; the column reads below
                // depend on that row being there.
                cursor.moveToNext();
                if (cursor.getString(cursor.getColumnIndex(field)) == null || cursor.getString(cursor.getColumnIndex(field)).equalsIgnoreCase("N"))
                    imagePath = "";
                else
                    imagePath = cursor.getString(cursor.getColumnIndex(field));
                cursor.close();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        database = DatabaseHelper.getInstance(getActivity().getApplicationContext());
        bid = getArguments().getString("bid");
        field = getArguments().getString("field");
        position = getArguments().getInt("position");
        questionView = (TextView) getView().findViewById(R.id.question);
        // position indexes annexure_questions; the list screen passes the same position it uses to
        // pick the field from annexure_fields.
        questionText=getResources().getStringArray(R.array.annexure_questions)[position];
        questionView.setText("Q)"+questionText);
        yesRadio = (RadioButton) getView().findViewById(R.id.radioYes);
        noRadio = (RadioButton) getView().findViewById(R.id.radioNo);
        remarkEdit = (EditText) getView().findViewById(R.id.remark);
        answer = "";
        imagePath = "";
        // Choosing Yes saves at once with an empty remark, so a plain yes/no field is stored and
        // the screen closes on a single tap. Image fields with no imagePath stay open and show the
        // image-mandatory toast instead.
        yesRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noRadio.setSelected(false);
                noRadio.setChecked(false);
                answer = "Y";
                remarkEdit.setVisibility(View.GONE);
                saveField("");
            }
        });
        // Choosing No only shows the remark box; saving waits for OK, because a remark is required
        // for "N".
        noRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yesRadio.setSelected(false);
                yesRadio.setChecked(false);
                answer = "N";
                remarkEdit.setVisibility(View.VISIBLE);
            }
        });
        attachButton = (Button) getView().findViewById(R.id.attach);
        // The attach button is made visible only for the listed image-backed fields. Other
        // fields leave it as the layout defines it.
        if (field.equalsIgnoreCase("feedbackImage") || field.equalsIgnoreCase("attendanceImage") || field.equalsIgnoreCase("posterCounsellingRoomImage") || field.equalsIgnoreCase("posterClassroomImage") || field.equalsIgnoreCase("posterOutsideCenterImage") || field.equalsIgnoreCase("enrollmentForm") || field.equalsIgnoreCase("infrastructure")) {
            attachButton.setVisibility(View.VISIBLE);
        }
        // For these three fields only Yes is offered. performClick runs the Yes listener, and
        // because imagePath is still "" here, its saveField call shows the image-mandatory toast
        // and the screen stays open until an image is attached.
        if(field.equalsIgnoreCase("batchImage")||field.equalsIgnoreCase("internalAttendanceImage")||field.equalsIgnoreCase("centerImage")){
           attachButton.setVisibility(View.VISIBLE);
           noRadio.setVisibility(View.INVISIBLE);
           yesRadio.performClick();
        }
        okButton = (Button) getView().findViewById(R.id.ok);
        // Checks in order: an option must be chosen, then "Y" saves with no remark, and "N" saves
        // only when the trimmed remark is not empty.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!answer.equalsIgnoreCase("")) {
                    if (answer.equalsIgnoreCase("Y")) {
                        saveField("");
                    } else {
                        if (!remarkEdit.getText().toString().trim().equalsIgnoreCase("")) {
                            saveField(remarkEdit.getText().toString().trim());
                        } else
                            Toast.makeText(getActivity().getApplicationContext(), "Remark is mandatory in case of 'NO'", Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(getActivity().getApplicationContext(), "Select either of the options", Toast.LENGTH_LONG).show();
            }
        });
        // Keeps an existing imagePath and builds a new name only when it is empty. For example,
        // bid "B12", field "batchImage" and a time of 1000 ms give
        // "Image-B12-batchImage-1000.jpg". Later attaches reuse that name.
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imagePath.equalsIgnoreCase("")) {
                    imagePath = "Image-" + bid + "-" + field + "-" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                }
                // The name goes to CameraActivity as "filename" with caller "Annexure". Request
                // code 1 routes the result back to onActivityResult.
                startActivityForResult(new Intent(getActivity().getApplicationContext(), CameraActivity.class).putExtra("filename", imagePath).putExtra("caller","Annexure"), 1);
            }
        });
    }

    /**
     * Dispatches on the column name to its DatabaseHelper update. For image-backed fields a "Y"
     * answer stores imagePath in place of "Y", while "N" stores "N" with the remark. Every failed
     * check and any unknown field return early, so popBackStack runs only after a write.
     */
    private void saveField(String remark){
        Log.e("edittext---->", remark);
        // A switch on a String compares with equals, so the case labels must match the field
        // argument exactly, including case, unlike the equalsIgnoreCase checks in
        // onActivityCreated.
        switch (field) {
            case "centerLocation":
                database.updateCenterLocation(bid, answer, remark);
                break;
            case "infrastructure":
                // A "Y" answer needs an attached image. The stored value becomes the path, which
                // onResume() later reads back as "Yes with image".
                if (answer.equalsIgnoreCase("Y")) {
                    if(!imagePath.equalsIgnoreCase("")) {
                        database.updateInfrastructure(bid, imagePath, remark);
                    }
                    else{
                        Toast.makeText(getActivity().getApplicationContext(),"Image is mandatory for this field.",Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else
                    database.updateInfrastructure(bid, answer, remark);
                break;
            case "sameCenter":
                database.updateSameCenter(bid, answer, remark);
                break;
            case "scheduleDate":
                database.updateScheduleDate(bid, answer, remark);
                break;
            case "traineeJobRole":
                database.updateTraineeJobRole(bid, answer, remark);
                break;
            case "identityCheck":
                database.updateIdentityCheck(bid, answer, remark);
                break;
            case "assessmentfee":
                database.updateAssessmentFee(bid, answer, remark);
                break;
            case "enrollAware":
                database.updateEnrollAware(bid, answer, remark);
                break;
            case "certificationAware":
                database.updateCertificationAware(bid, answer, remark);
                break;
            case "rewardAware":
                database.updateRewardAware(bid, answer, remark);
                break;
            case "courseFee":
                database.updateCourseFee(bid, answer, remark);
                break;
            case "autoDebit":
                database.updateAutoDebit(bid, answer, remark);
                break;
            case "placementAware":
                database.updatePlacementAware(bid, answer, remark);
                break;
            case "feedbackImage":
                if (answer.equalsIgnoreCase("Y")) {
                    if(!imagePath.equalsIgnoreCase("")) {
                        database.updateFeedbackImage(bid, imagePath, remark);
                    }
                    else{
                        Toast.makeText(getActivity().getApplicationContext(),"Image is mandatory for this field.",Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else
                    database.updateFeedbackImage(bid, answer, remark);
                break;
            case "attendanceImage":
                if (answer.equalsIgnoreCase("Y")) {
                    if(!imagePath.equalsIgnoreCase("")) {
                        database.updateAttendanceImage(bid, imagePath, remark);
                    }
                    else{
                        Toast.makeText(getActivity().getApplicationContext(),"Image is mandatory for this field.",Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else
                    database.updateAttendanceImage(bid, answer, remark);
                break;
            case "enrollmentForm":
                if (answer.equalsIgnoreCase("Y")) {
                    if(!imagePath.equalsIgnoreCase("")) {
                        database.updateEnrollmentForm(bid, imagePath, remark);
                    }
                    else{
                        Toast.makeText(getActivity().getApplicationContext(),"Image is mandatory for this field.",Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else{
                    database.updateEnrollmentForm(bid, answer, remark);
                }
                break;
            case "enrollmentRecordTally":
                database.updateEnrollmentRecordTally(bid, answer, remark);
                break;
            case "booklet":
                database.updateBooklet(bid, answer, remark);
                break;
            case "posterCounsellingRoomImage":
                if (answer.equalsIgnoreCase("Y")) {
                    if(!imagePath.equalsIgnoreCase("")) {
                        database.updatePosterCounsellingRoomImage(bid, imagePath, remark);
                    }
                    else{
                        Toast.makeText(getActivity().getApplicationContext(),"Image is mandatory for this field.",Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else
                    database.updatePosterCounsellingRoomImage(bid, answer, remark);
                break;
            case "posterClassroomImage":
                if (answer.equalsIgnoreCase("Y")) {
                    if(!imagePath.equalsIgnoreCase("")) {
                        database.updatePosterClassroomImage(bid, imagePath, remark);
                    }
                    else{
                        Toast.makeText(getActivity().getApplicationContext(),"Image is mandatory for this field.",Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else
                    database.updatePosterClassroomImage(bid, answer, remark);
                break;
            case "posterOutsideCenterImage":
                if (answer.equalsIgnoreCase("Y")) {
                    if(!imagePath.equalsIgnoreCase("")) {
                        database.updatePosterOutsideCenterImage(bid, imagePath, remark);
                    }
                    else{
                        Toast.makeText(getActivity().getApplicationContext(),"Image is mandatory for this field.",Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else
                    database.updatePosterOutsideCenterImage(bid, answer, remark);
                break;
            // These three cases pass only imagePath, with no answer or remark. The check stops a
            // "Y" that has no image.
            case "batchImage":
                    if(answer.equalsIgnoreCase("Y")&&imagePath.equalsIgnoreCase("")){
                        Toast.makeText(getActivity().getApplicationContext(),"Image is mandatory for this field.",Toast.LENGTH_LONG).show();
                        return;
                    }
                database.updateBatchImage(bid, imagePath);
                break;
            case "centerImage":
                if(answer.equalsIgnoreCase("Y")&&imagePath.equalsIgnoreCase("")){
                    Toast.makeText(getActivity().getApplicationContext(),"Image is mandatory for this field.",Toast.LENGTH_LONG).show();
                    return;
                }
                database.updateCenterImage(bid, imagePath);
                break;
            case "internalAttendanceImage":
                if(answer.equalsIgnoreCase("Y")&&imagePath.equalsIgnoreCase("")){
                    Toast.makeText(getActivity().getApplicationContext(),"Image is mandatory for this field.",Toast.LENGTH_LONG).show();
                    return;
                }
                database.updateInternalAttendanceImage(bid, imagePath);
                break;
            default:
                return;
        }
        // Going back to the list lets its onResume recount which fields now have a stored value.
        getFragmentManager().popBackStack();
    }

    /**
     * Maps the stored value back to the screen: null leaves the defaults, "N" selects No and shows
     * the remark, "Y" selects Yes with no image, and any other string selects Yes and is taken as
     * the image path.
     */
    @Override
    public void onResume() {
        super.onResume();
        Cursor cursor = database.getAnnexure(bid);
        cursor.moveToNext();
        if (cursor.getString(cursor.getColumnIndex(field)) != null) {
            Log.e("resume--->", cursor.getString(cursor.getColumnIndex(field)));
            if (cursor.getString(cursor.getColumnIndex(field)).equalsIgnoreCase("N")) {
                noRadio.setSelected(true);
                noRadio.setChecked(true);
                yesRadio.setSelected(false);
                yesRadio.setChecked(false);
                answer = "N";
                remarkEdit.setVisibility(View.VISIBLE);
                // the remark is stored in the column right after the answer column
                remarkEdit.setText(cursor.getString(cursor.getColumnIndex(field) + 1));
            } else {
                yesRadio.setSelected(true);
                yesRadio.setChecked(true);
                noRadio.setSelected(false);
                noRadio.setChecked(false);
                if (cursor.getString(cursor.getColumnIndex(field)).equalsIgnoreCase("Y")) {
                    answer = "Y";
                    // Clears any path left from earlier, since a plain "Y" column holds no file
                    // name.
                    imagePath = "";
                } else {
                    answer = "Y";
                    // For example, a stored "Image-B12-feedbackImage-1000.jpg" sets answer to "Y",
                    // and that name is reused by the next attach and by saveField.
                    imagePath = cursor.getString(cursor.getColumnIndex(field));
                }
            }
        }
        cursor.close();
    }
}
