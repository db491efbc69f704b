/*
 * Collects an account name, a password, an optional promotion code and a location code, and hands
 * them to the running MainActivity instance to create or log in to an account. Picking a location
 * passes its code to MainActivity at once. If MainActivity reports stored credentials, the name
 * and password fields are filled and the spinner is set to the stored location. The button checks
 * the inputs in a fixed order, calls VPN_Start_Create, then reads the outcome back with
 * GetCreateResultFromAPP and locks the inputs on success. The switch only changes its own colour;
 * its checked state is read when the button is clicked.
 */
package com.ZalreVio.DoubLinksLIB;

import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Login extends AppCompatActivity {
    Switch switch_Mobile_Always_On;
    EditText text_UserName;
    EditText text_PW;
    EditText text_PromotionCode;
    TextView text_Prompt;
    Button btn_create;
    /**
     * "NONE" stays here until the spinner reports a selection, and the click handler refuses to
     * continue while it does.
     */
    String Zone_Value = "NONE";
    int retry = 3;
    /**
     * Codes in the same order as the items list below, so an index found here is also a spinner
     * position; reordering one list without the other selects the wrong location.
     */
    String  Zone_Spinner_Array[] =
            { "USW",   "TW",   "SG",   "IN",      "DE"};

    /**
     * Holds the display label of the current selection.
     */
    String Zone_Key;
    Spinner s_Zone;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);



        btn_create = findViewById(R.id.ButtonCreate);
        text_UserName = findViewById(R.id.editUserName);
        text_PW = findViewById(R.id.editPW);
        text_PromotionCode = findViewById(R.id.editPromotionCode);
        text_Prompt = findViewById(R.id.textPrompt);
        switch_Mobile_Always_On = findViewById(R.id.switch_MobileAlwaysOn);

        s_Zone = findViewById(R.id.spinnerZone);

        // Each entry pairs a label shown in the spinner with the code sent to MainActivity.
        final MyData[] items = new MyData[]{
                new MyData("US West", "USW"),
                new MyData("Taiwan" , "TW" ),
                new MyData("SouthEast Asia" , "SG" ),
                new MyData("India", "IN" ),
                new MyData("EU Central", "DE" ),
        };

        // The adapter shows each entry's toString, which is its label.
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s_Zone.setAdapter(adapter);


        s_Zone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the adapter position and indexes items directly, because the adapter was
                // built from this same array.
                MyData data = items[i];
                Zone_Value = data.getValue();
                Zone_Key = data.getSpinnerText();
                // The code goes to MainActivity as soon as it is chosen, before the button is
                // pressed.
                MainActivity.getmInstanceActivity().SetLocation( Zone_Value );
                Log.d("LoginActivity" ,"Location set to "+ Zone_Value );
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // UPZ[0] is compared with "True", UPZ[1] fills the name and UPZ[2] the password.
        String UPZ[] = MainActivity.getmInstanceActivity().GetUPZFromAPP();
        Log.d("ConfigActivity" ,"GetUPZFromAPP  "+ UPZ[0] );
        if( UPZ[0].equals("True") )
        {
            Log.d("ConfigActivity" ,"GetUPZFromAPP Created = "+ UPZ[0] );
            Log.d("ConfigActivity" ,"GetUPZFromAPP  "+ UPZ[1] );
            Log.d("ConfigActivity" ,"GetUPZFromAPP  "+ UPZ[3] );

            btn_create.setEnabled(true);
            text_UserName.setText(UPZ[1]);
            text_PW.setText(UPZ[2]);
            // Selects the spinner position whose code matches the location MainActivity already
            // holds.
            SetSpinnerSelection(s_Zone , Zone_Spinner_Array, MainActivity.getmInstanceActivity().GetLocation() );
            text_UserName.setEnabled(true);
            text_PW.setEnabled(true);
        }


        btn_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The error colour is set first, and only the final branch switches it to blue.
                text_Prompt.setTextColor(Color.parseColor("#FF3D00"));
                // Only the first failing check is shown; for example, an empty name and an empty
                // password show just the account message.
                if( Zone_Value.equals( "NONE" ) )
                {
                    text_Prompt.setText("Please select a Location");
                }
                else if( text_UserName.getText().toString().equals("") )
                {
                    text_Prompt.setText("Please edit an Account ID");
                }
                else if( text_PW.getText().toString().equals("") )
                {
                    text_Prompt.setText("Please edit a PassWord");
                }

                else if(!switch_Mobile_Always_On.isChecked()) {
                    text_Prompt.setText("Please go back to Google Play and read Step 1 2 3, then check the above item");

                }
                else {

                    text_Prompt.setTextColor(Color.parseColor("#0A42A0"));
                    text_Prompt.setText("Connecting...");

                    Log.d("LoginActivity" ,"Print Connecting "  );

                    // The result is read right after this call returns, with no wait in between.
                    MainActivity.getmInstanceActivity().VPN_Start_Create( text_UserName.getText().toString() , text_PW.getText().toString() , Zone_Value , text_PromotionCode.getText().toString());

                    String result = MainActivity.getmInstanceActivity().GetCreateResultFromAPP();
                    Log.d("LoginActivity" ,"GetCreateResultFromAPP = "+ result );

                    // Both success codes disable the button and fields, so the same details cannot
                    // be submitted again from this screen.
                    if( result.equals( "SUCCESS" ) || result.equals( "LOGINSUCCESS" ) )
                    {
                        btn_create.setEnabled(false);
                        text_UserName.setEnabled(false);
                        text_PW.setEnabled(false);
                        s_Zone.setEnabled(false);
                        text_Prompt.setTextColor(Color.parseColor("#0A42A0"));

                        // Reloads the stored credentials after a successful create or login.
                        MainActivity.getmInstanceActivity().LoadUPZFromAPP();

                        if( result.equals( "SUCCESS" ) )
                        {
                            text_Prompt.setText("You have successfully created an Account, please go back to START window and press START to begin");
                        }
                        else if( result.equals( "LOGINSUCCESS" ) )
                        {
                            text_Prompt.setText("You have successfully login an Account, and you can go back to START window and press START to connect");
                        }

                    }
                    else if( result.equals( "FAIL" ))
                    {
                        text_Prompt.setTextColor(Color.parseColor("#FF3D00"));
                        text_Prompt.setText("You have not successfully created or logined an Account, possible due to Internet problem or conflict with an existing Account, please Retry");
                    }

                }

            }
        });


        switch_Mobile_Always_On.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // b is the new checked state; only the text colour changes here.
                if(b) {
                    switch_Mobile_Always_On.setTextColor(Color.parseColor("#0A42A0"));
                }
                else
                {
                    switch_Mobile_Always_On.setTextColor(Color.parseColor("#F436C8"));
                }

                Log.d("ConfigActivity" , "Set Mobile Always On Check Color");
            }
        });

        setupHyperlink();

    }
    private void setupHyperlink() {
        TextView textView = findViewById(R.id.URL);
        // LinkMovementMethod makes links in this text view respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
    /**
     * Scans the whole array and calls setSelection on each match, so with duplicates the last
     * match wins and with no match the selection is left as it was; for example, "TW" selects
     * position 1.
     */
    public void SetSpinnerSelection( Spinner spinner, String myArray[] , String KeyName)
    {
        for (int i=0;i<myArray.length;i++) {
            if (myArray[i].equals(KeyName))
                spinner.setSelection(i);
        }

    }

    /**
     * Pairs a spinner label with its location code.
     */
    class MyData
    {
        String spinnerText;
        String value;

        public MyData(String spinnerText, String value)
        {
            this.spinnerText = spinnerText;
            this.value = value;
        }
        public String getSpinnerText()
        {
            return spinnerText;
        }
        public String getValue()
        {
            return value;
        }

        public String toString()
        {
            return spinnerText; // This is used within the ArrayAdapter as the Spinner label.
        }
    }

}
