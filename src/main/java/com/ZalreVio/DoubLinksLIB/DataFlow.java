/*
 * Shows three rows of Wi-Fi and mobile values, each row with a bar text and a byte text, all read
 * from arrays on the running MainActivity instance. The slot for each row is found by stepping
 * back from that activity's current Data_Flow_Point index. Each step starts from the previous
 * row's slot, so the three wrap-and-decrement blocks must stay in their order. The views are bound
 * only after the layout is set, and the values are copied once, so the screen does not change
 * while it stays open.
 */
package com.ZalreVio.DoubLinksLIB;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class DataFlow extends AppCompatActivity {

    /**
     * Twelve views, three rows of four; row 0 shows the slot nearest before the index and row 2
     * the oldest of the three.
     */
    TextView text_WiFi_Bar_0,
            text_Mobile_Bar_0,
            text_WiFi_Bytes_0,
            text_Mobile_Bytes_0,
            text_WiFi_Bar_1,
            text_Mobile_Bar_1,
            text_WiFi_Bytes_1,
            text_Mobile_Bytes_1,
            text_WiFi_Bar_2,
            text_Mobile_Bar_2,
            text_WiFi_Bytes_2,
            text_Mobile_Bytes_2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The findViewById lookups below resolve only against the layout set here, so this call
        // must come first.
        setContentView(R.layout.activity_data_flow);


        text_WiFi_Bar_0 = findViewById(R.id.WiFi_Bar_0);
        text_Mobile_Bar_0 = findViewById(R.id.Mobile_Bar_0);
        text_WiFi_Bytes_0 = findViewById(R.id.WiFi_Bytes_0);
        text_Mobile_Bytes_0 = findViewById(R.id.Mobile_Bytes_0);
        text_WiFi_Bar_1 = findViewById(R.id.WiFi_Bar_1);
        text_Mobile_Bar_1 = findViewById(R.id.Mobile_Bar_1);
        text_WiFi_Bytes_1 = findViewById(R.id.WiFi_Bytes_1);
        text_Mobile_Bytes_1 = findViewById(R.id.Mobile_Bytes_1);
        text_WiFi_Bar_2 = findViewById(R.id.WiFi_Bar_2);
        text_Mobile_Bar_2 = findViewById(R.id.Mobile_Bar_2);
        text_WiFi_Bytes_2 = findViewById(R.id.WiFi_Bytes_2);
        text_Mobile_Bytes_2 = findViewById(R.id.Mobile_Bytes_2);


        // Read once. Rows 0, 1 and 2 step back one, two and three slots from this index. For
        // example, 1 gives slots 0, 29 and 28.
        int data_flow_point = MainActivity.getmInstanceActivity().Data_Flow_Point;

        // Step back through the 30-slot ring buffer, wrapping from 0 to 29
        if(data_flow_point == 0)
        {
            data_flow_point = 29;
        }
        else
        {
            data_flow_point--;
        }
        // setText receives the array entry as it is now, so later changes to these arrays do not
        // reach this screen.
        text_WiFi_Bar_0.setText( MainActivity.getmInstanceActivity().WiFi_Bar[data_flow_point]);
        text_Mobile_Bar_0.setText( MainActivity.getmInstanceActivity().Mobile_Bar[data_flow_point] );


        text_WiFi_Bytes_0.setText( MainActivity.getmInstanceActivity().WiFi_Bytes[data_flow_point] );
        text_Mobile_Bytes_0.setText( MainActivity.getmInstanceActivity().Mobile_Bytes[data_flow_point] );

        // Steps back from row 0's slot, not from the original index, so this block relies on the
        // one above having run.
        if(data_flow_point == 0)
        {
            data_flow_point = 29;
        }
        else
        {
            data_flow_point--;
        }
        text_WiFi_Bar_1.setText( MainActivity.getmInstanceActivity().WiFi_Bar[data_flow_point]);
        text_Mobile_Bar_1.setText( MainActivity.getmInstanceActivity().Mobile_Bar[data_flow_point] );


        text_WiFi_Bytes_1.setText( MainActivity.getmInstanceActivity().WiFi_Bytes[data_flow_point] );
        text_Mobile_Bytes_1.setText( MainActivity.getmInstanceActivity().Mobile_Bytes[data_flow_point] );

        // With an index of 0 the three rows use slots 29, 28 and 27.
        if(data_flow_point == 0)
        {
            data_flow_point = 29;
        }
        else
        {
            data_flow_point--;
        }
        text_WiFi_Bar_2.setText( MainActivity.getmInstanceActivity().WiFi_Bar[data_flow_point]);
        text_Mobile_Bar_2.setText( MainActivity.getmInstanceActivity().Mobile_Bar[data_flow_point] );


        text_WiFi_Bytes_2.setText( MainActivity.getmInstanceActivity().WiFi_Bytes[data_flow_point] );
        text_Mobile_Bytes_2.setText( MainActivity.getmInstanceActivity().Mobile_Bytes[data_flow_point] );

    }
}
