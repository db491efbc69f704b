/*
 * Shows the live state of two network links, WiFi and mobile, by reading shared fields and arrays
 * from the instance returned by getmInstanceActivity(). onCreate only binds views, most of them
 * into static fields that the poller and listeners later use. Each onResume starts a poller
 * thread. Every five seconds it posts a refresh of the bar text, byte counts, link colors and
 * status message, all taken from the history slot at Data_Flow_Point. onPause interrupts that
 * thread. When VPNStarted is set, onResume also syncs the two priority switches to SocketPriority
 * and turns the button into STOP, and the switch listeners send user changes back through
 * SetLinkPriority.
 */
package com.ZalreVio.DoubLinks;

import static com.ZalreVio.DoubLinksLIB.MainActivity.getmInstanceActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationWindow extends AppCompatActivity {
    /**
     * Each onCreate overwrites the static views it assigns, so they point at the most recently
     * created instance's views; the poller and onResume reach the screen through these fields.
     */
    static TextView tv;
    static TextView text_WiFi_Bar;
    static TextView tvSent2;
    static TextView text_Mobile_Bar;
    static TextView text_Mobile_Bytes;
    static TextView text_WiFi_Bytes;
    static TextView tvSent;

    static TextView tvNetwork2;
    static TextView tvNetwork;
    static TextView tvSampleText;
    /**
     * Unlike the static views, these switches belong to one activity instance, and so does the
     * poller that refreshes them.
     */
    Switch sb_Mobile;
    Switch sb_WiFi;

    /**
     * i holds the history slot copied from Data_Flow_Point on each refresh, and W_Line and M_Line
     * are 0 to 10 levels scaled from the two byte counts.
     */
    static int i=0,  W_Line,M_Line;
    /**
     * Base_Data is the divisor that maps the larger count onto 10 levels in the proportional
     * branches.
     */
    static long M_Data, W_Data, Base_Data = 1;
    String Mobile_Bar, WiFi_Bar;

    Button btn_vpn;
    Button btn_setup;
    String TAG="MyAPP";
    /**
     * Set just before onResume calls setChecked and cleared by the next listener call; the
     * listeners only log it and still apply the priority.
     */
    static boolean fromResume;
    static Context context;
    /**
     * Set after the first onResume in the process; it is only logged.
     */
    static boolean WindowOnResumed=false;
    /**
     * This instance's polling thread: started in onResume and interrupted in onPause.
     */
    Thread poller;

    /**
     * Called by the setup button when the first element from GetUPZFromAPP is anything other than
     * "False".
     */
    public void openActivityAppActivity() {
        Intent intent=new Intent(this, AppActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_window);
        // The screen stays on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context=this;
        tv = findViewById(R.id.sample_text);
        text_WiFi_Bar = findViewById(R.id.tvReceive);
        tvSent2 = findViewById(R.id.tvSent2);
        text_Mobile_Bar = findViewById(R.id.tvReceive2);
        text_Mobile_Bytes=findViewById(R.id.tvReceive2data);
        text_WiFi_Bytes=findViewById(R.id.tvReceivedata);
        tvSampleText = findViewById(R.id.sample_text);

        sb_Mobile= findViewById(R.id.switch2);
        sb_WiFi= findViewById(R.id.switch1);
        Log.d(TAG, "Notification Window init");
        btn_vpn= findViewById(R.id.btn_vpn);
        btn_setup= findViewById(R.id.SetUpButton);
        // The leading spaces push the labels right; once CREATE_VPN is true the poller and
        // onResume replace this text with strings from the shared history.
        text_Mobile_Bar.setText("                                 Mobile");
        text_WiFi_Bar.setText("                                     WiFi");


    }
    @Override
    protected void onResume() {
        super.onResume();
        // Shows the connected label at once, without waiting for the poller's first pass.
        if (getmInstanceActivity().CREATE_VPN==true) tvSampleText.setText(" DoubLinks\n(connected)");
        Log.d(TAG, "Notification Window on resume "+ WindowOnResumed);
        // Each resume starts a poller for this instance, and onPause stops it.
        if (poller == null) {
            // Refreshes the link bars, byte counters and status text every 5 seconds
            poller = new Thread() {
                @Override
                public void run() {
                    try {
                        while (!isInterrupted()) {
                            // The 10 ms sleep only delays the first refresh; after that the loop
                            // waits 5000 ms between posts. An interrupt during either sleep ends
                            // the thread through the empty catch.
                            Thread.sleep(10);
                            // Views must be changed on the main thread, so each refresh is posted
                            // through runOnUiThread; a post already queued can still run after
                            // onPause interrupts the thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Counters and colors are refreshed only while CREATE_VPN is
                                    // true, but the status message below is updated either way.
                                    if (getmInstanceActivity().CREATE_VPN == true) {
                                        // Data_Flow_Point selects the newest slot of the shared
                                        // per-link history arrays, and every read below uses that
                                        // same slot, so the figures belong to one time point.
                                        i = getmInstanceActivity().Data_Flow_Point;
                                        Log.d(TAG, "before read M_Data on Mobile !!!");
                                        M_Data = getmInstanceActivity().Mobile_data[i];
                                        Log.d(TAG, "read M_Data on Mobile:" + M_Data);
                                        W_Data = getmInstanceActivity().WiFi_data[i];
                                        Log.d(TAG, "read W_Data on WiFi:" + W_Data);
                                        // A zero count gives level 0 and the other link gets 10;
                                        // otherwise the larger link gets 10 and the smaller gets
                                        // its share. For example, W_Data 500 and M_Data 20 give a
                                        // ratio of 25, so W_Line is 10 and M_Line is 1.
                                        if (M_Data == 0) {
                                            if (W_Data == 0) {
                                                W_Line = 0;
                                                M_Line = 0;
                                            } else {
                                                W_Line = 10;
                                                M_Line = 0;
                                            }
                                        } else {
                                            if (W_Data == 0) {
                                                W_Line = 0;
                                                M_Line = 10;
                                            } else {
                                                if (W_Data > M_Data) {
                                                    // Integer division truncates, so a true ratio of
                                                    // 10.9 counts as 10 and takes the proportional
                                                    // branch: W_Data 109 and M_Data 10 give Base_Data 11
                                                    // and M_Line 0.
                                                    if ((W_Data / M_Data) > 10) {
                                                        W_Line = 10;
                                                        M_Line = 1;
                                                    } else {
                                                        Base_Data = (W_Data + 9) / 10;
                                                        // Rounding up keeps M_Line within 10. For
                                                        // example, W_Data 7 and M_Data 3 give Base_Data 1
                                                        // and M_Line 3.
                                                        if (Base_Data == 0) Base_Data = 1;
                                                        M_Line = (int) (M_Data / Base_Data);
                                                        W_Line = 10;
                                                    }
                                                } else {
                                                    // This mirrors the branch above with mobile as the
                                                    // larger link. Equal counts also land here: 40 and
                                                    // 40 give Base_Data 4 and W_Line 10.
                                                    if ((M_Data / W_Data) > 10) {
                                                        W_Line = 1;
                                                        M_Line = 10;
                                                    } else {
                                                        Base_Data = (M_Data + 9) / 10;
                                                        if (Base_Data == 0) Base_Data = 1;
                                                        W_Line = (int) (W_Data / Base_Data);
                                                        M_Line = 10;
                                                    }
                                                }
                                            }
                                        }

                                        // Each level maps to a right-aligned run of that many
                                        // underscores; a level outside 0 to 10 leaves Mobile_Bar
                                        // unchanged.
                                        switch (M_Line) {
                                            case 0:
                                                Mobile_Bar = "                                             ";
                                                break;
                                            case 1:
                                                Mobile_Bar = "                                           _";
                                                break;
                                            case 2:
                                                Mobile_Bar = "                                         __";
                                                break;
                                            case 3:
                                                Mobile_Bar = "                                       ___";
                                                break;
                                            case 4:
                                                Mobile_Bar = "                                     ____";
                                                break;
                                            case 5:
                                                Mobile_Bar = "                                   _____";
                                                break;
                                            case 6:
                                                Mobile_Bar = "                                 ______";
                                                break;
                                            case 7:
                                                Mobile_Bar = "                               _______";
                                                break;
                                            case 8:
                                                Mobile_Bar = "                             ________";
                                                break;
                                            case 9:
                                                Mobile_Bar = "                           _________";
                                                break;
                                            case 10:
                                                Mobile_Bar = "                         __________";
                                                break;
                                            default:
                                                break;
                                        }
                                        // The bar text shown is the shared Mobile_Bar history
                                        // entry at slot i.
                                        text_Mobile_Bar.setText(getmInstanceActivity().Mobile_Bar[i]);

                                        // Same underscore mapping for the WiFi level.
                                        switch (W_Line) {
                                            case 0:
                                                WiFi_Bar = "                                             ";
                                                break;
                                            case 1:
                                                WiFi_Bar = "                                           _";
                                                break;
                                            case 2:
                                                WiFi_Bar = "                                         __";
                                                break;
                                            case 3:
                                                WiFi_Bar = "                                       ___";
                                                break;
                                            case 4:
                                                WiFi_Bar = "                                     ____";
                                                break;
                                            case 5:
                                                WiFi_Bar = "                                   _____";
                                                break;
                                            case 6:
                                                WiFi_Bar = "                                 ______";
                                                break;
                                            case 7:
                                                WiFi_Bar = "                               _______";
                                                break;
                                            case 8:
                                                WiFi_Bar = "                             ________";
                                                break;
                                            case 9:
                                                WiFi_Bar = "                           _________";
                                                break;
                                            case 10:
                                                WiFi_Bar = "                         __________";
                                                break;
                                            default:
                                                break;
                                        }
                                        text_WiFi_Bar.setText(getmInstanceActivity().WiFi_Bar[i]);

                                        // The byte strings arrive already formatted in the shared
                                        // arrays and are shown as they are.
                                        text_Mobile_Bytes.setText(getmInstanceActivity().Mobile_Bytes[i]);
                                        text_WiFi_Bytes.setText(getmInstanceActivity().WiFi_Bytes[i]);

                                        sb_Mobile.setText(" Mobile  First:");
                                        sb_WiFi.setText(" WiFi      First:");
                                        // SocketAlive index 0 is WiFi and 1 is mobile, as in
                                        // SocketPriority. A live link gets its color, the same
                                        // ones ShowDataFlow uses, and a dead one turns gray.
                                        if (getmInstanceActivity().SocketAlive[0] == true) {
                                            sb_WiFi.setTextColor(0xFFFF3D00);
                                            text_WiFi_Bytes.setTextColor(0xFFFF3D00);
                                        } else {
                                            sb_WiFi.setTextColor(Color.GRAY);
                                            text_WiFi_Bytes.setTextColor(Color.GRAY);
                                        }
                                        if (getmInstanceActivity().SocketAlive[1] == true) {
                                            sb_Mobile.setTextColor(0xFF00E5FF);
                                            text_Mobile_Bytes.setTextColor(0xFF00E5FF);
                                        } else {
                                            sb_Mobile.setTextColor(Color.GRAY);
                                            text_Mobile_Bytes.setTextColor(Color.GRAY);
                                        }
                                    }
                                    // Status precedence: an auth or allocate failure wins, then
                                    // READUPZ_FAIL, then the connected label. If none of these
                                    // flags is set, the text stays as it was.
                                    if ((getmInstanceActivity().AUTH_FAIL == true) ||(getmInstanceActivity().ALLOCATE_FAIL == true)){
                                        tvSampleText.setText("Please Stop and\nTry Again !!");}else{
                                        if (getmInstanceActivity().READUPZ_FAIL == true) {
                                            tvSampleText.setText("Please Stop and\nCreate an Account !!");
                                        } else {
                                            if (getmInstanceActivity().CREATE_VPN == true) {
                                                tvSampleText.setText(" DoubLinks\n(connected)");
                                            }
                                        }
                                    }
                                }
                            });
                            Thread.sleep(5000);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            };
            poller.start();
        }
        WindowOnResumed=true;
        // VPNStarted is read from AppActivity's instance, while every other shared field here
        // comes from the statically imported MainActivity instance.
        if (AppActivity.getmInstanceActivity().VPNStarted==true) {
            // This local i shadows the static field; it picks the slot used to fill the views
            // right away, before the poller's first refresh.
            int i=getmInstanceActivity().Data_Flow_Point;
            btn_vpn= findViewById(R.id.btn_vpn);
            // Priority 1 checks the switch and 0 clears it; any other value leaves the switch as
            // it was. fromResume is set before each setChecked so the listener can log that the
            // change came from here.
            if (getmInstanceActivity().SocketPriority[1]==1) {
                Log.d("ConfigActivity", "from resume Set Mobile priority true");
                fromResume =true;
                sb_Mobile.setChecked(true);
            } else {
                if (getmInstanceActivity().SocketPriority[1]==0){
                    Log.d("ConfigActivity", "from resume Set Mobile priority false");
                    fromResume =true;
                    sb_Mobile.setChecked(false);
                }
            }
            if (getmInstanceActivity().SocketPriority[0]==1) {
                Log.d("ConfigActivity", "from resume Set wifi priority true");
                fromResume =true;
                sb_WiFi.setChecked(true);
            } else {
                if (getmInstanceActivity().SocketPriority[0]==0){
                    Log.d("ConfigActivity", "from resume Set wifi priority false");
                    fromResume =true;
                    sb_WiFi.setChecked(false);
                }
            }
            // Same label and color logic as the poller, applied once so the screen is filled
            // before the first timed refresh.
            sb_Mobile.setText(" Mobile  First:");
            sb_WiFi.setText(" WiFi      First:");
            if (getmInstanceActivity().SocketAlive[0]==true) {
                sb_WiFi.setTextColor(0xFFFF3D00);
                text_WiFi_Bytes.setTextColor(0xFFFF3D00);
            } else{
                sb_WiFi.setTextColor(Color.GRAY);
                text_WiFi_Bytes.setTextColor(Color.GRAY);
            }
            if (getmInstanceActivity().SocketAlive[1]==true) {
                sb_Mobile.setTextColor(0xFF00E5FF);
                text_Mobile_Bytes.setTextColor(0xFF00E5FF);
            }else{
                sb_Mobile.setTextColor(Color.GRAY);
                text_Mobile_Bytes.setTextColor(Color.GRAY);
            }

            text_WiFi_Bar.setText(getmInstanceActivity().WiFi_Bar[i]);
            text_Mobile_Bar.setText(getmInstanceActivity().Mobile_Bar[i]);
            text_WiFi_Bytes.setText(getmInstanceActivity().WiFi_Bytes[i]);
            text_Mobile_Bytes.setText(getmInstanceActivity().Mobile_Bytes[i]);
            // While the VPN runs, this button becomes STOP and ends the whole process.
            btn_vpn.setText("STOP");
            btn_vpn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The byte history is written first because nothing after killProcess is
                    // guaranteed to run.
                    getmInstanceActivity().WriteByteHistoryToAPP();
                    Log.e(TAG, "WriteByteHistoryToAPP");
                    moveTaskToBack(true);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            });
        }

        btn_setup= findViewById(R.id.SetUpButton);
        btn_setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the first element equals "False", the login activity opens; any other value
                // opens AppActivity. This listener is set again on every resume, replacing the
                // previous one.
                String UPZ[]=getmInstanceActivity().GetUPZFromAPP();
                Log.d("ConfigActivity", "GetUPZFromAPP  "+UPZ[0]);
                if (UPZ[0].equals("False")) {
                    getmInstanceActivity().openActivityLogin();
                } else {
                    openActivityAppActivity();
                }
            }
        });


        // Both switch listeners are attached on every resume. On a later resume the setChecked
        // calls above reach them, and CompoundButton calls a listener only when the checked state
        // actually changes.
        sb_Mobile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (fromResume ==true) {
                    Log.d("ConfigActivity", "from resume");
                    fromResume =false;
                }
                // Changes go to the shared SocketPriority array and to SetLinkPriority only while
                // VPNStarted is true; otherwise the switch moves but nothing is stored. Link 1 is
                // mobile.
                if (AppActivity.getmInstanceActivity().VPNStarted ==true) {
                    if (isChecked) {
                        getmInstanceActivity().SocketPriority[1] = 1;
                        getmInstanceActivity().SetLinkPriority(1, 1);
                    } else {
                        getmInstanceActivity().SocketPriority[1] = 0;
                        getmInstanceActivity().SetLinkPriority(1, 0);
                    }
                    Log.d("ConfigActivity", "Set Mobile priority " + getmInstanceActivity().SocketPriority[1]);
                }
            }
        });
        sb_WiFi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (fromResume ==true) {
                    Log.d("ConfigActivity", "from resume");
                    fromResume =false;
                }
                // Same handling as the mobile switch, for link 0, WiFi.
                if (AppActivity.getmInstanceActivity().VPNStarted ==true) {
                    if (isChecked) {
                        getmInstanceActivity().SocketPriority[0] = 1;
                        getmInstanceActivity().SetLinkPriority(0, 1);
                    } else {
                        getmInstanceActivity().SocketPriority[0] = 0;
                        getmInstanceActivity().SetLinkPriority(0, 0);
                    }
                    Log.d("ConfigActivity", "Set WiFi priority " + getmInstanceActivity().SocketPriority[0]);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume always runs before onPause, so poller is set here; clearing it lets the next
        // onResume start a fresh thread.
        poller.interrupt();
        poller = null;
    }

}
