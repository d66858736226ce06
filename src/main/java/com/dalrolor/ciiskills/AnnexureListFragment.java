/*
 * Lists every annexure question of one batch with a status per question and opens the
 * single-question screen for a tapped row through DetailsActivity. onResume rebuilds the
 * answered/unanswered list from the batch's annexure row each time the screen comes back into
 * view. The submit button needs no earlier submission, a SPOC name and mobile, every field stored
 * and a 10-character mobile. It then stores the SPOC details and has AnnexureXmlWriter update the
 * annexure fields for the batch.
 */
package com.dalrolor.ciiskills;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.annexure.AnnexureXmlWriter;
import com.dalrolor.xml.XmlParser;
import com.dalrolor.miscellaneous.AnnexureFieldAdapter;

public class AnnexureListFragment extends Fragment {
    private ListView annexureList;
    private ArrayList<String> annexureQuestions;
    private String[] annexureFields;
    private DatabaseHelper database;
    private Button submitButton;
    private AnnexureFieldAdapter adapter;
    private EditText spocNameEdit, spocMobileEdit;
    private String bid;
    private AnnexureXmlWriter submitter;
    /**
     * Holds one "Y"/"N" entry per question, rebuilt in onResume; the submit check reads it.
     */
    private ArrayList<String> answers;

    /**
     * Parses the stored annexure XML and returns true when some <annexure> element whose bid
     * attribute equals this bid (ignoring case) serialises to text containing "spoc". Any
     * exception during parsing or serialising is logged and gives false, so the submit path goes
     * on.
     */
    private Boolean hasSubmittedAnnexure() {
        try {
            XmlParser parser = new XmlParser();
            String xmlString = database.getAnnexureXml();
            Document doc = parser.parse(xmlString);
            NodeList annexureNodes = doc.getElementsByTagName("annexure");
            for (int i = 0; i < annexureNodes.getLength(); i++) {
                Element annexure = (Element) annexureNodes.item(i);
                if (annexure.getAttribute("bid").equalsIgnoreCase(bid)) {
                    DOMSource domSource = new DOMSource(annexure);
                    StringWriter writer = new StringWriter();
                    StreamResult result = new StreamResult(writer);
                    // A default Transformer copies the matched element and all its children into
                    // the StringWriter, so the check below sees the whole subtree.
                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer transformer = tf.newTransformer();
                    transformer.transform(domSource, result);
                    String xml = writer.toString();
                    Log.e("xml---->", xml);
                    // This is a plain substring test on the serialised text, so "spoc" in a tag
                    // name, attribute or text node all count.
                    if (xml.contains("spoc"))/*If any previous submission has been made*/ {
                        return true;
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e("AnnexureVerify-->", e.toString());
        } catch (Exception e) {
            Log.e("AnnexureVerify2-->", e.toString());
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_annexure_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bid = getArguments().getString("bid");
        database = DatabaseHelper.getInstance(getActivity().getApplicationContext());
        annexureList = (ListView) getView().findViewById(R.id.annexureList);
        annexureQuestions = new ArrayList<String>();
        // Rows come from annexure_questions, and a tap sends annexure_fields at the same index, so
        // the two arrays must line up entry for entry.
        Collections.addAll(annexureQuestions, getResources().getStringArray(R.array.annexure_questions));
        adapter = new AnnexureFieldAdapter(getActivity().getApplicationContext(), annexureQuestions);
        annexureFields = getResources().getStringArray(R.array.annexure_fields);
        annexureList.setAdapter(adapter);
        annexureList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                AnnexureFieldFragment annexureFieldFragment = new AnnexureFieldFragment();
                ((DetailsActivity) getActivity()).openAnnexureField(annexureFieldFragment, annexureFields[position], position);
            }
        });
        spocNameEdit = (EditText) getView().findViewById(R.id.spocName);
        spocMobileEdit = (EditText) getView().findViewById(R.id.spocMobile);
        // A stored spocName means the details were saved before, so both boxes are filled from the
        // row and locked.
        Cursor cursor = database.getAnnexure(bid);
        cursor.moveToNext();
        if (cursor.getString(cursor.getColumnIndex("spocName")) != null) {
            spocNameEdit.setText(cursor.getString(cursor.getColumnIndex("spocName")));
            spocMobileEdit.setText(cursor.getString(cursor.getColumnIndex("spocMobile")));
            spocNameEdit.setEnabled(false);
            spocMobileEdit.setEnabled(false);
        }
        cursor.close();
        submitButton = (Button) getView().findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order, and only the first one that fails shows its toast.
                if (!hasSubmittedAnnexure()) {
                    if (!spocMobileEdit.getText().toString().trim().equalsIgnoreCase("") && !spocNameEdit.getText().toString().trim().equalsIgnoreCase("")) {
                        // answers is rebuilt in onResume(). Here "N" marks a null column, meaning an
                        // unanswered field, not a stored "No" answer. A stored "N" counts as
                        // answered.
                        if (!answers.contains("N")) {
                            // The length check and the value stored both use the trimmed text.
                            if (spocMobileEdit.getText().toString().trim().length() == 10) {
                                // For example, " 9876543210 " trims to 10 characters and is stored
                                // trimmed, while a 9-character entry shows the phone toast.
                                database.updateSpoc(bid, spocNameEdit.getText().toString().trim(), spocMobileEdit.getText().toString().trim());
                                // SPOC details are written first and the XML update runs after,
                                // and then the activity goes back.
                                submitter = new AnnexureXmlWriter(getActivity());
                                submitter.updateAnnexureFields(bid);
                                getActivity().onBackPressed();
                            } else
                                Toast.makeText(getActivity().getApplicationContext(), "Provide a valid phone no.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), "All the questions are mandatory.", Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(getActivity().getApplicationContext(), "SPOC name and phone no is mandatory.", Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(getActivity().getApplicationContext(), "Annexure for this batch has already been submitted.", Toast.LENGTH_LONG).show();
            }
        });
    }
    @Override
    public void onResume(){
        super.onResume();
        // A new list each time means answers that were saved in AnnexureFieldFragment are counted
        // as soon as this screen resumes.
        answers=new ArrayList<String>();
        Cursor cursor=database.getAnnexure(bid);
        cursor.moveToNext();
        // The loop runs for as many questions as there are and reads annexureFields[i], so the
        // fields array needs at least that many entries. For example, three columns where only the
        // second is null give ["Y","N","Y"].
        for(int i=0;i<annexureQuestions.size();i++){
            if(cursor.getString(cursor.getColumnIndex(annexureFields[i]))==null){
                answers.add("N");
            }
            else{
                answers.add("Y");
            }
        }
        cursor.close();
        // The adapter gets the same list the submit check reads, so each row shows whether its
        // column holds a value.
        adapter.setStatusList(answers);
    }
}
