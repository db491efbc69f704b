/*
 * Shows and edits the connection settings that MainActivity holds: region, realtime latency
 * adjust, roaming mode and per-link rates, along with account and data-usage figures. onCreate
 * binds the views and draws the WiFi and mobile usage bars. It then fills five spinners from
 * MyData arrays whose listeners push each chosen value into MainActivity. Finally it reads the
 * saved state back and selects the matching rows through SetSpinnerSelection. Every read and write
 * goes through MainActivity.getmInstanceActivity(), so that call must return a live instance while
 * this screen runs. The roaming-mode listener also decides which of the latency and rate controls
 * are visible.
 */
package com.ZalreVio.DoubLinksLIB;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

public class Config extends AppCompatActivity {
    Button btn_create, btn_history;

    Button btn_modify;
    TextView  text_UserName,text_PW;
    TextView text_Prompt,text_WiFi_Bar,text_Mobile_Bar,text_Mobile_Bytes,text_WiFi_Bytes;
    Spinner s_5G_Latency,s_Roaming_Mode,s_WiFi_Rate,s_Mobile_Rate;
    String Latency_Key, Roaming_Algo_Key,WiFi_Rate_Key,Mobile_Rate_Key;
    EditText text_Zone;
    String  Zone_Key;
    Spinner s_Zone;
    /**
     * These defaults stand until a spinner listener overwrites them, and each equals the value of
     * its spinner's first row, such as Latency "50" for "Default".
     */
    String Zone_Value = "NONE",Latency_Value = "50",Roaming_Algo_Value= "0",WiFi_Rate_Value ="100",Mobile_Rate_Value ="100";
    TextView text_Latency_Adjust,text_WiFi_Rate,text_Mobile_Rate;

    TextView textBytes,textBytesHistory,textNextRecursiveDate;

    /**
     * Because the field is static, the switch reference is shared by all instances. onCreate sets
     * it from MainActivity.GetRealtime() and then hides it.
     */
    static Switch switch_Real_Time;

    /**
     * onCreate sets this to the newest instance and nothing here clears it. getmInstanceActivity
     * returns null until the first onCreate.
     */
    private static Config mInstanceActivity = null;
    public static Config getmInstanceActivity(){
        return mInstanceActivity;
    }
    /**
     * This is how many further polls check() may schedule while the create result is "PENDING". It
     * is decremented and never reset, so the limit covers all calls on this instance.
     */
    int retry = 3;
    /**
     * These are lookup tables for SetSpinnerSelection. Each must list the same values in the same
     * order as the MyData array of the matching spinner, because the matched index becomes the
     * spinner position. For example, "3" is index 2 here, and "Aggregate: Auto" is row 2 of
     * items_Algo.
     */
    String[] Zone_Spinner_Array = new String[]{"USW","TW","SG","IN","DE"};
    String[] Latency_Spinner_Array = new String[]{"50","5","10","15","20","25","30","35","40","45"};
    String[] Roaming_Algo_Spinner_Array = new String[]{"0","1","3","2"};
    String[] WiFi_Rate_Array = new String[]{"100","10","20","30","40","50","60","70","80","90"};
    String[] Mobile_Rate_Array = new String[]{"100","10","20","30","40","50","60","70","80","90"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstanceActivity = this;
        setContentView(R.layout.activity_config);
        btn_create=findViewById(R.id.ButtonCreate);
        btn_modify=findViewById(R.id.ButtonModify);
        btn_history=findViewById(R.id.ButtonHistoryFlow);
        text_UserName=findViewById(R.id.editUserName);
        text_PW=findViewById(R.id.editPW);
        text_Prompt=findViewById(R.id.textPrompt);
        text_WiFi_Bar=findViewById(R.id.tvReceive);
        text_Mobile_Bar=findViewById(R.id.tvReceive2);
        text_Mobile_Bytes=findViewById(R.id.tvReceive2data);
        text_WiFi_Bytes=findViewById(R.id.tvReceivedata);
        s_Zone=findViewById(R.id.spinnerZone);
        s_5G_Latency=findViewById(R.id.spinner5GLatency);
        s_Roaming_Mode=findViewById(R.id.spinnerRoaming_Algo);
        s_WiFi_Rate=findViewById(R.id.spinnerWiFi_Rate);
        s_Mobile_Rate=findViewById(R.id.spinnerMobile_Rate);
        text_Latency_Adjust=findViewById(R.id.LatencyParameter);
        text_WiFi_Rate = findViewById(R.id.Aggregate_WiFi_Rate);
        text_Mobile_Rate = findViewById(R.id.Aggregate_Moble_Rate);
        textBytes = findViewById(R.id.textBytes);
        textBytesHistory = findViewById(R.id.textBytesHistory);
        textNextRecursiveDate = findViewById(R.id.textNextRecursiveDate);
        switch_Real_Time = findViewById(R.id.switchRealTime);

        // The bars are drawn before any spinner is set up, since they read only MainActivity
        // counters.
        PrintDataUsage();
        // Each MyData pairs the label the spinner shows with the code sent to MainActivity; for
        // example, "Taiwan" sends "TW".
        final MyData[] items = {
                new MyData("US West","USW"),
                new MyData("Taiwan","TW"),
                new MyData("SouthEast Asia","SG"),
                new MyData("India","IN"),
                new MyData("EU Central","DE")
                };
        ArrayAdapter<MyData> adapter = new ArrayAdapter<MyData>(this,android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s_Zone.setAdapter(adapter);

        // A Spinner reports its initial row and later changes through this listener, so the zone
        // code in MainActivity follows the row on screen.
        s_Zone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
                MyData data = items[pos];
                Zone_Value = data.getValue();
                Zone_Key = data.getSpinnerText();
                MainActivity.getmInstanceActivity().SetLocation(Zone_Value);
                Log.d("ConfigActivity", "Location set to "+Zone_Value);
            }

            public void onNothingSelected(AdapterView<?> parent){

            }
        }
        );
        final MyData[] items_5G = {
                new MyData("Default","50"),
                new MyData("First","5"),
                new MyData("Second","10"),
                new MyData("Third","15"),
                new MyData("Forth","20"),
                new MyData("Fifth","25"),
                new MyData("Sixth","30"),
                new MyData("Seventh","35"),
                new MyData("Eighth","40"),
                new MyData("Ninth","45")};
        ArrayAdapter<MyData> adapter1 = new ArrayAdapter<MyData>(this,android.R.layout.simple_spinner_item, items_5G);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s_5G_Latency.setAdapter(adapter1);

        // The latency code is sent as its string; for example, "Third" sends "15". This control is
        // visible only in roaming mode 0.
        s_5G_Latency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                                             public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
                MyData data = items_5G[pos];
                Latency_Value = data.getValue();
                Latency_Key = data.getSpinnerText();
                MainActivity.getmInstanceActivity().SetLatency_Adjust(Latency_Value);
                Log.d("ConfigActivity", "Latency adjust set to "+Latency_Value);
            }

            public void onNothingSelected(AdapterView<?> parent){

            }
        }
        );
        // The codes are not in row order: "Aggregate: Auto" is 3 and "Failover" is 2. Lookups must
        // therefore go by value through Roaming_Algo_Spinner_Array, not by position.
        final MyData[] items_Algo = {
                new MyData("Realtime","0"),
                new MyData("Aggregate: Fix Rate","1"),
                new MyData("Aggregate: Auto","3"),
                new MyData("Failover","2")};
        ArrayAdapter<MyData> adapter2 = new ArrayAdapter<MyData>(this,android.R.layout.simple_spinner_item, items_Algo);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s_Roaming_Mode.setAdapter(adapter2);

        s_Roaming_Mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                                                 public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
                MyData data = items_Algo[pos];
                Roaming_Algo_Value = data.getValue();
                // Mode 1 shows only the rate controls, mode 0 only the latency controls, and modes
                // 2 and 3 show neither. Integer.valueOf cannot fail here, because the value always
                // comes from items_Algo.
                Roaming_Algo_Key = data.getSpinnerText();

                // Rate spinners only apply to the fixed-rate aggregate mode
                if(Integer.valueOf(Roaming_Algo_Value)!= 1){
                    s_Mobile_Rate.setVisibility(View.GONE);
                    s_WiFi_Rate.setVisibility(View.GONE);
                    text_WiFi_Rate.setVisibility(View.GONE);
                    text_Mobile_Rate.setVisibility(View.GONE);
                }
                else{
                    s_Mobile_Rate.setVisibility(View.VISIBLE);
                    s_WiFi_Rate.setVisibility(View.VISIBLE);
                    text_WiFi_Rate.setVisibility(View.VISIBLE);
                    text_Mobile_Rate.setVisibility(View.VISIBLE);
                }
                // Latency adjustment only applies to the realtime mode
                if(Integer.valueOf(Roaming_Algo_Value)!= 0){
                    s_5G_Latency.setVisibility(View.GONE);
                    text_Latency_Adjust.setVisibility(View.GONE);
                }
                else{
                    s_5G_Latency.setVisibility(View.VISIBLE);
                    text_Latency_Adjust.setVisibility(View.VISIBLE);
                }
                // The code is sent after the visibility change, so the controls already match the
                // new mode.
                MainActivity.getmInstanceActivity().SetRoaming_Algo(Roaming_Algo_Value);
                Log.d("ConfigActivity", "Roaming Algo set to "+Roaming_Algo_Value);

            }

            public void onNothingSelected(AdapterView<?> parent){

            }
        }
        );

        // Label and value are identical, and "100" comes first so that position 0 lines up with
        // WiFi_Rate_Array.
        final MyData[] items_WiFi_Rate = {
                new MyData("100","100"),
                new MyData("10","10"),
                new MyData("20","20"),
                new MyData("30","30"),
                new MyData("40","40"),
                new MyData("50","50"),
                new MyData("60","60"),
                new MyData("70","70"),
                new MyData("80","80"),
                new MyData("90","90")};
        ArrayAdapter<MyData> adapter3 = new ArrayAdapter<MyData>(this,android.R.layout.simple_spinner_item, items_WiFi_Rate);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s_WiFi_Rate.setAdapter(adapter3);
        s_WiFi_Rate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                                                 public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
                                                     MyData data = items_WiFi_Rate[pos];
                                                     WiFi_Rate_Value = data.getValue();
                                                     WiFi_Rate_Key = data.getSpinnerText();
                                                     // This follows the same pattern as the zone
                                                     // listener: index into the row array and push the
                                                     // string value to MainActivity.
                                                     MainActivity.getmInstanceActivity().SetWiFi_Rate(WiFi_Rate_Value);
                                                     Log.d("ConfigActivity", "WiFi_Rate adjust set to "+WiFi_Rate_Value);
                                                 }

                                                 public void onNothingSelected(AdapterView<?> parent){

                                                 }
                                             }
        );
        final MyData[] items_Mobile_Rate = {
                new MyData("100","100"),
                new MyData("10","10"),
                new MyData("20","20"),
                new MyData("30","30"),
                new MyData("40","40"),
                new MyData("50","50"),
                new MyData("60","60"),
                new MyData("70","70"),
                new MyData("80","80"),
                new MyData("90","90")};
        ArrayAdapter<MyData> adapter4 = new ArrayAdapter<MyData>(this,android.R.layout.simple_spinner_item, items_Mobile_Rate);
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s_Mobile_Rate.setAdapter(adapter4);
        s_Mobile_Rate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                                              public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
                                                  MyData data = items_Mobile_Rate[pos];
                                                  Mobile_Rate_Value = data.getValue();
                                                  Mobile_Rate_Key = data.getSpinnerText();
                                                  MainActivity.getmInstanceActivity().SetMobile_Rate(Mobile_Rate_Value);
                                                  Log.d("ConfigActivity", "Mobile_Rate adjust set to "+Mobile_Rate_Value);
                                              }

                                              public void onNothingSelected(AdapterView<?> parent){

                                              }
                                          }
        );

        // The reply is read as follows: [0] is "True" when history is available, [1] is the
        // current byte count, [2] is text shown as-is in textNextRecursiveDate, and [3] is the
        // historical byte count. Index 0 is read before the check, so the array needs at least one
        // element, and four when [0] is "True". Both counts must parse as long.
        String[] BytesResultArrary = MainActivity.getmInstanceActivity().GetBytesHistoryFromAPP();
        Log.d("ConfigActivity", "GetBytesHistoryFromAPP  " + BytesResultArrary[0]);
        String Result = BytesResultArrary[0];
        if (Result.equals("True"))
        {

            Log.d("ConfigActivity", "GetBytesHistoryFromAPP Result = " + Result);
            Log.d("ConfigActivity", "GetBytesHistoryFromAPP  " + BytesResultArrary[1]);
            Log.d("ConfigActivity", "GetBytesHistoryFromAPP  " + BytesResultArrary[2]);
            Log.d("ConfigActivity", "GetBytesHistoryFromAPP  " + BytesResultArrary[3]);

            // Counts are formatted with DataLongToXB; for example, "2500000" shows as "2.50
            // MByte".
            textBytes.setText(DataLongToXB(Long.parseLong(BytesResultArrary[1])));
            textNextRecursiveDate.setText(BytesResultArrary[2]);
            textBytesHistory.setText(DataLongToXB(Long.parseLong(BytesResultArrary[3])));

        }
        // In the account reply, [0] "True" means an account exists, [1] is the user name, [2] the
        // password, and [3] and [4] are only logged. When the account exists, the fields are
        // filled and locked against editing. Otherwise only the modify button is disabled.
        String[] ResultArrary = MainActivity.getmInstanceActivity().GetUPZFromAPP();
        Log.d("ConfigActivity", "GetUPZFromAPP  " + ResultArrary[0]);
        Result = ResultArrary[0];
        if (Result.equals("True"))
        {
            Log.d("ConfigActivity", "GetUPZFromAPP Created = " + Result);
            Log.d("ConfigActivity", "GetUPZFromAPP  " + ResultArrary[1]);          //Text_UserName
            Log.d("ConfigActivity", "GetUPZFromAPP  <password hidden>");
            Log.d("ConfigActivity", "GetUPZFromAPP  " + ResultArrary[3]);
            Log.d("ConfigActivity", "GetUPZFromAPP  " + ResultArrary[4]);
            btn_create.setEnabled(true);
            text_UserName.setText(ResultArrary[1]);          //Text_UserName
            text_PW.setText(ResultArrary[2]);          //Text_PW
            text_UserName.setEnabled(false);
            text_PW.setEnabled(false);

        }
        else{
            btn_modify.setEnabled(false);
        }
        // The realtime flag is copied onto the switch, which is hidden further down, so the state
        // is kept but not shown.
        if(MainActivity.getmInstanceActivity().GetRealtime()) {
            switch_Real_Time.setChecked(true);
        }
        else{
            switch_Real_Time.setChecked(false);
        }
        // Each spinner is moved to the value MainActivity holds, and a value missing from the
        // array leaves the current row. The listeners are already attached, so a changed row is
        // written back to MainActivity and, for the roaming spinner, updates control visibility.
        SetSpinnerSelection(s_Zone,Zone_Spinner_Array,MainActivity.getmInstanceActivity().GetLocation());
        SetSpinnerSelection(s_5G_Latency,Latency_Spinner_Array,MainActivity.getmInstanceActivity().GetLatency_Adjust());
        SetSpinnerSelection(s_Roaming_Mode,Roaming_Algo_Spinner_Array,MainActivity.getmInstanceActivity().GetRoaming_Algo());
        SetSpinnerSelection(s_WiFi_Rate,WiFi_Rate_Array,MainActivity.getmInstanceActivity().GetWiFi_Rate());
        SetSpinnerSelection(s_Mobile_Rate,Mobile_Rate_Array,MainActivity.getmInstanceActivity().GetMobile_Rate());
        switch_Real_Time.setVisibility(View.GONE);
        // Create opens the login screen through MainActivity. When this screen returns, onResume
        // reloads the user name and password.
        btn_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getmInstanceActivity().openActivityLogin();
            }
        });
        btn_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ClassNotFoundException from opening the history screen is only printed, and
                // the user stays on this screen.
                try {
                    MainActivity.getmInstanceActivity().openActivityOutsideShowDataFlow();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        // Modify always ends up disabled and hidden, whatever the account check above decided.
        btn_modify.setEnabled(false);
        btn_modify.setVisibility(View.GONE);
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ConfigActivity", "ConfigActivity on resume ");

        // This runs after onCreate and on every return to this screen, re-reading the zone and
        // credentials so changes made elsewhere appear. The other spinners are not refreshed here.
        SetSpinnerSelection(s_Zone,Zone_Spinner_Array,MainActivity.getmInstanceActivity().GetLocation());
        text_UserName.setText(MainActivity.getmInstanceActivity().GetUser_Name());          //Text_UserName
        text_PW.setText(MainActivity.getmInstanceActivity().GetPWord());          //Text_PW

    }
    /**
     * Polls MainActivity for the account-create result. "PENDING" schedules another check 2000 ms
     * later while retry is above 0. Any other result, or retry at 0, ends polling with no further
     * action here. With retry at 3, the first call plus three retries gives at most four reads
     * over about six seconds.
     */
    public void check(){
        Log.d("ConfigActivity", "GetCreateResultFromAPP  retry "+retry);
        String Result = MainActivity.getmInstanceActivity().GetCreateResultFromAPP();
        Log.d("ConfigActivity", "GetCreateResultFromAPP = " + Result+" retry "+retry);
        if (Result.equals("PENDING")){    //"PENDING,SUCCESS,FAIL"
            if(retry > 0){
                retry--;
                // new Handler() binds to the calling thread's Looper, so check must run on a
                // thread that has one, such as the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        check();
                    }
                }, 2000);
            }
        }

    }

    /**
     * Sums received and sent bytes per link, with index 0 for WiFi and 1 for mobile. It scales the
     * two sums into bars of up to 10 segments and writes the totals with units. A negative WiFi
     * total returns before anything is drawn, leaving the views as they were.
     */
    public void PrintDataUsage() {
        int DataReceiveWiFi = MainActivity.getmInstanceActivity().GetByteReceive(0) + MainActivity.getmInstanceActivity().GetByteSent(0);
        Log.d("ConfigActivity", "GetByteReceive  on WiFi " + DataReceiveWiFi);
        if(DataReceiveWiFi <= -1){
            return;
        }
        int DataReceiveMobile = MainActivity.getmInstanceActivity().GetByteReceive(1)+MainActivity.getmInstanceActivity().GetByteSent(1);
            Log.d("ConfigActivity", "GetByteReceive  on Mobile " + DataReceiveMobile);
            int Mobile_Line = 0;
            int WiFi_Line = 0;
            // The zero cases come first because the ratio branches divide by the smaller total.
            // One idle link gets 0 segments and the active one gets 10.
            if (DataReceiveMobile == 0) {
                if (DataReceiveWiFi == 0) {
                    WiFi_Line = 0;
                    Mobile_Line = 0;
                } else {
                    WiFi_Line = 10;
                    Mobile_Line = 0;
                }
            } else if (DataReceiveWiFi == 0) {
                WiFi_Line = 0;
                Mobile_Line = 10;
            } else if (DataReceiveWiFi > DataReceiveMobile) {
                // Bars are scaled so the larger total gets 10 segments and the smaller a share of
                // 10. For example, WiFi 5000 and Mobile 2000 give Base_Data = 500, so Mobile gets
                // 2000 / 500 = 4 and WiFi gets 10. If the larger side is more than 10 times the
                // smaller, the smaller bar is pinned to 1 so it stays visible.
                if ((DataReceiveWiFi / DataReceiveMobile) > 10) {   //WiFi usage very large compared to Mobile, set Mobile bar to 1
                    // This branch is reached when the integer ratio is 11 or more. For example,
                    // WiFi 11000 and Mobile 1000 give 11, so Mobile is pinned at 1.
                    WiFi_Line = 10;
                    Mobile_Line = 1;
                } else {
                    int Base_Data = (DataReceiveWiFi + 9) / 10;
                    // Base_Data is rounded up, so the smaller side never gets more than 10
                    // segments and Base_Data is at least 1. With WiFi 7 and Mobile 3, Base_Data is
                    // 1 and Mobile gets 3 segments.
                    if (Base_Data == 0) {
                        Base_Data = 1;
                    }
                    // Integer division can drop a small but nonzero side to 0. With WiFi 1000 and
                    // Mobile 99, the ratio is 10 (not above 10), Base_Data = 100, and Mobile gets
                    // 0, shown as an empty bar.
                    Mobile_Line = DataReceiveMobile / Base_Data;
                    WiFi_Line = 10;
                }
            } else {  //Mobile >= WiFi
                // This branch also takes equal totals. With 3000 each, the ratio is 1, Base_Data
                // is 300, and WiFi also gets 10 segments.
                if ((DataReceiveMobile / DataReceiveWiFi) > 10) {   //Mobile usage very large compared to WiFi, set WiFi bar to 1
                    Mobile_Line = 10;
                    WiFi_Line = 1;
                } else {
                    int Base_Data = (DataReceiveMobile + 9) / 10;
                    if (Base_Data == 0) {
                        Base_Data = 1;
                    }
                    Mobile_Line = 10;
                    WiFi_Line = DataReceiveWiFi / Base_Data;
                }
            }

            // The four views are looked up again, although onCreate already bound them.
            text_WiFi_Bar=findViewById(R.id.tvReceive);
            text_Mobile_Bar=findViewById(R.id.tvReceive2);
            text_Mobile_Bytes=findViewById(R.id.tvReceive2data);
            text_WiFi_Bytes=findViewById(R.id.tvReceivedata);
            // Each case picks a fixed string of padded underscores, one underscore per segment. A
            // value outside 0 to 10 matches the default and leaves the previous text.
            switch (WiFi_Line) {
                case 1:
                    text_WiFi_Bar.setText("                                           _");
                    break;
                case 2:
                    text_WiFi_Bar.setText("                                         __");
                    break;
                case 3:
                    text_WiFi_Bar.setText("                                       ___");
                    break;
                case 4:
                    text_WiFi_Bar .setText("                                     ____");
                    break;
                case 5:
                    text_WiFi_Bar.setText("                                   _____");
                    break;
                case 6:
                    text_WiFi_Bar.setText("                                 ______");
                    break;
                case 7:
                    text_WiFi_Bar.setText("                               _______");
                    break;
                case 8:
                    text_WiFi_Bar.setText("                             ________");
                    break;
                case 9:
                    text_WiFi_Bar.setText("                           _________");
                    break;
                case 10:
                    text_WiFi_Bar.setText("                         __________");
                    break;
                case 0:
                    text_WiFi_Bar.setText("                                             ");
                    break;
                default:
                    break;
            }
            switch (Mobile_Line) {
                case 1:
                    text_Mobile_Bar.setText("                                           _");
                    break;
                case 2:
                    text_Mobile_Bar.setText("                                         __");
                    break;
                case 3:
                    text_Mobile_Bar.setText("                                       ___");
                    break;
                case 4:
                    text_Mobile_Bar .setText("                                     ____");
                    break;
                case 5:
                    text_Mobile_Bar.setText("                                   _____");
                    break;
                case 6:
                    text_Mobile_Bar.setText("                                 ______");
                    break;
                case 7:
                    text_Mobile_Bar.setText("                               _______");
                    break;
                case 8:
                    text_Mobile_Bar.setText("                             ________");
                    break;
                case 9:
                    text_Mobile_Bar.setText("                           _________");
                    break;
                case 10:
                    text_Mobile_Bar.setText("                         __________");
                    break;
                case 0:
                    text_Mobile_Bar.setText("                                             ");
                    break;
                default:
                    break;
            }
            // Units step by decimal thousands, and the int is cast to float before dividing so the
            // fraction survives: 1500000 shows as "1.50 MByte" and 999 as "999 Byte".
            // String.format uses the default locale, so the decimal separator may be a comma.
            if(DataReceiveMobile >= 1000000000) {
                text_Mobile_Bytes.setText(String.format("%.02f", (float)DataReceiveMobile/1000000000)+" GByte");
            }
            else if(DataReceiveMobile >= 1000000) {
                text_Mobile_Bytes.setText(String.format("%.02f", (float)DataReceiveMobile/1000000)+" MByte");
            }
            else if(DataReceiveMobile >= 1000) {
                text_Mobile_Bytes.setText(String.format("%.02f", (float)DataReceiveMobile/1000)+" KByte");
            }
            else{
                text_Mobile_Bytes.setText((DataReceiveMobile+" Byte"));
            }
            // The WiFi total uses the same thresholds and format as the mobile total above.
            if(DataReceiveWiFi >= 1000000000) {
                text_WiFi_Bytes.setText(String.format("%.02f", (float)DataReceiveWiFi/1000000000)+" GByte");
            }
            else if(DataReceiveWiFi >= 1000000) {
                text_WiFi_Bytes.setText(String.format("%.02f", (float)DataReceiveWiFi/1000000)+" MByte");
            }
            else if(DataReceiveWiFi >= 1000) {
                text_WiFi_Bytes.setText(String.format("%.02f", (float)DataReceiveWiFi/1000)+" KByte");
            }
            else{
                text_WiFi_Bytes.setText((DataReceiveWiFi+" Byte"));
            }


    }

    /**
     * Applies the same decimal scaling as PrintDataUsage to a long count, and one branch always
     * replaces the starting "0". For example, 2500 gives "2.50 KByte", and a negative count falls
     * to the last branch, such as "-5 Byte".
     */
    public String DataLongToXB(long data) {
        String OutputString ="0";

        if(data >= 1000000000) {
            OutputString = String.format("%.02f", (float)data/1000000000)+" GByte";
        }
        else if(data >= 1000000) {
            OutputString = String.format("%.02f", (float)data/1000000)+" MByte";
        }
        else if(data >= 1000) {
            OutputString = String.format("%.02f", (float)data/1000)+" KByte";
        }
        else{
            OutputString = (data+" Byte");
        }

        return OutputString;
    }
    /**
     * This is the row type for every spinner here. ArrayAdapter displays toString, which returns
     * the label, while getValue returns the code passed to MainActivity. It is an inner class, so
     * each row holds a reference to this activity.
     */
    class MyData {
        String spinnerText;
        String value;
        public MyData(String spinnerText, String value){
            this.spinnerText = spinnerText;
            this.value = value;
        }
        public String getSpinnerText(){
            return spinnerText;
        }
        public String getValue(){
            return value;
        }
        public String toString(){
            return spinnerText;
        }
    }
    /**
     * Searches the array linearly by value and uses the matching index as the spinner position, so
     * Spinner_Array must mirror the adapter's row order. With no match the selection is unchanged,
     * and with duplicate values the last match wins because the loop never stops early. A null
     * Spin_Key matches nothing, since equals(null) is false.
     */
    public void SetSpinnerSelection(Spinner spinner,String[] Spinner_Array,String Spin_Key){
        for(int i = 0;i<Spinner_Array.length;i++) {
            if(Spinner_Array[i].equals(Spin_Key)){
                spinner.setSelection(i);
            }
        }
    }
    /**
     * The up arrow navigates through NavUtils to the parent activity declared for this one. Any
     * other item falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
