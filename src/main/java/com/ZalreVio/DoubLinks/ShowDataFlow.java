/*
 * Builds a 30-row table of recent traffic history, newest first, when the activity is created.
 * Starting at the shared Data_Flow_Point slot, each row shows the WiFi bar and bytes, the mobile
 * bar and bytes, and a time label, then steps one slot back with wraparound. The table is a
 * snapshot and is not refreshed afterwards.
 */
package com.ZalreVio.DoubLinks;

import static com.ZalreVio.DoubLinksLIB.MainActivity.getmInstanceActivity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ShowDataFlow extends AppCompatActivity {
    TableLayout t1;

    TextView text_Mobile_Bar_0;
    TextView text_WiFi_Bar_0;

    TextView text_Mobile_Bar_1;
    TextView text_WiFi_Bar_1;

    TextView text_Mobile_Bar_2;
    TextView text_WiFi_Bar_2;

    TextView text_Mobile_Bar_i;
    TextView text_WiFi_Bar_i;

    TextView text_Mobile_Bytes_0;
    TextView text_WiFi_Bytes_0;

    TextView text_Mobile_Bytes_1;
    TextView text_WiFi_Bytes_1;

    TextView text_Mobile_Bytes_2;
    TextView text_WiFi_Bytes_2;

    TextView text_Mobile_Bytes_i;
    TextView text_WiFi_Bytes_i;

    TextView text_Time;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_data_flow);
        int i=getmInstanceActivity().Data_Flow_Point; //last transferred bytes at time point i
        TableLayout layout=findViewById(R.id.main_table);
        // With Data_Flow_Point at 2, the rows read slots 2, 1, 0, 29, 28 and so on. Indices wrap
        // within 0 to 29, so the shared arrays need at least 30 entries.
        for (int j=0; j<30; j++){
            // These fields are reassigned on every pass, so each row gets its own new views.
            text_WiFi_Bar_i=new TextView(this);
            text_Mobile_Bar_i=new TextView(this);
            text_WiFi_Bytes_i=new TextView(this);
            text_Mobile_Bytes_i=new TextView(this);
            text_Time=new TextView(this);
            text_Time.setTextColor(Color.GRAY);
            text_Time.setTypeface(null, Typeface.BOLD);
            text_Time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            // Labels assume 5 seconds per slot, so row j is j*5 seconds old. Row 12 reads "1 min
            // ago" (60/60), row 24 reads "2 min ago" (120/60), and other rows read like "-35sec".
            if (j==0) text_Time.setText("Present"); else
            if((j==12)||(j==24)) text_Time.setText(j*5/60+" min ago"); else{
                text_Time.setText("-"+(j*5)+"sec");
            }
            text_WiFi_Bar_i.setTextColor(Color.parseColor("#FF3D00"));
            text_WiFi_Bar_i.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            text_WiFi_Bar_i.setTypeface(null, Typeface.BOLD);
            text_WiFi_Bar_i.setText(getmInstanceActivity().WiFi_Bar[i]);
            text_WiFi_Bytes_i.setTextColor(Color.parseColor("#FF3D00"));
            text_WiFi_Bytes_i.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            text_WiFi_Bytes_i.setTypeface(null, Typeface.BOLD);
            text_WiFi_Bytes_i.setText(getmInstanceActivity().WiFi_Bytes[i]);

            text_Mobile_Bar_i.setTextColor(Color.parseColor("#00E5FF"));
            text_Mobile_Bar_i.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            text_Mobile_Bar_i.setTypeface(null, Typeface.BOLD);
            text_Mobile_Bar_i.setText(getmInstanceActivity().Mobile_Bar[i]);
            text_Mobile_Bytes_i.setTextColor(Color.parseColor("#00E5FF"));
            text_Mobile_Bytes_i.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            text_Mobile_Bytes_i.setTypeface(null, Typeface.BOLD);
            // The trailing spaces keep the mobile byte text apart from the time column.
            text_Mobile_Bytes_i.setText(getmInstanceActivity().Mobile_Bytes[i]+"     ");
            TableRow tr=new TableRow(this);
            tr.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            tr.addView(text_WiFi_Bar_i);
            tr.addView(text_WiFi_Bytes_i);
            tr.addView(text_Mobile_Bar_i);
            tr.addView(text_Mobile_Bytes_i);
            tr.addView(text_Time);
            // Rows are appended in loop order, so the top row is the newest slot.
            layout.addView(tr, new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));
            // walk back through the circular history buffer
            if (i==0) i=29; else i=i-1;
        }
    }
}
