package com.dalrolor.ciiskills;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.dalrolor.annexure.AnnexureXmlWriter;
import com.dalrolor.database.DatabaseHelper;

import org.w3c.dom.Element;

/**
 * Hosts one batch's identity and Annexure-M steps: the assessor, then the facilitator, then the
 * checklist, opened at the step the batch has reached.
 */
public class DetailsActivity extends AppCompatActivity {

    private int steps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        if (savedInstanceState != null) {
            return;
        }
        // Each saved step is shown in turn, so the step reached is on top and the saved ones,
        // locked, are one back press below it.
        String bid = getIntent().getStringExtra("bid");
        showFragment(new AssessorDetailFragment(), bid);
        setHeaderTitle("Assessor's Details");
        Element annexure = new AnnexureXmlWriter(this).findAnnexure(bid);
        if (annexure != null && annexure.hasAttribute("assessorname")) {
            showFragment(new FacilitatorDetailFragment(), bid);
            setHeaderTitle("Facilitator's Details");
            if (isFacilitatorSaved(bid)) {
                showFragment(new AnnexureListFragment(), bid);
                setHeaderTitle("Annexure-M");
            }
        }
    }

    private boolean isFacilitatorSaved(String bid) {
        Cursor cursor = DatabaseHelper.getInstance(getApplicationContext()).getFacilitator(bid);
        boolean saved = cursor.moveToNext() && "Y".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("saved")));
        cursor.close();
        return saved;
    }

    /**
     * Shows the fragment in place of the current step, with the batch as its "bid" argument.
     */
    public void showFragment(Fragment fragment, String bid) {
        Bundle args = new Bundle();
        args.putString("bid", bid);
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment);
        if (steps++ > 0) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void setHeaderTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Opens one checklist field over the list; saving the field pops back to the list.
     */
    public void openAnnexureField(Fragment fragment, String field, int position) {
        Bundle args = new Bundle();
        args.putString("bid", getIntent().getStringExtra("bid"));
        args.putString("field", field);
        args.putInt("position", position);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }
}
