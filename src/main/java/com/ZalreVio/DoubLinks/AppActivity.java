/*
 * Runs the app's main screen on top of a companion library: it first launches the library's
 * MainActivity (request 2), then lets the user set WiFi and Mobile priorities and start the VPN.
 * Start passes through VPN_Start_Outside, which checks account data and the last stop time, then
 * asks for VPN consent and starts MyVpnService. onResumeThread then polls the library instance's
 * flags (CREATE_VPN, AUTH_FAIL, SocketAlive and others) and refreshes the prompt, the link labels
 * and a grouped bar chart. State is shared through the many static fields and through public
 * fields of MainActivity.getmInstanceActivity(). Nothing on Start works until DoublinksMainStarted
 * is set when the library returns.
 */
package com.ZalreVio.DoubLinks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ZalreVio.DoubLinksLIB.Config;
import com.ZalreVio.DoubLinksLIB.MainActivity;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;

public class AppActivity extends AppCompatActivity {

    /**
     * Application context captured in onCreate; VPN_Start_Outside and VpnService.prepare use it.
     */
    private Context appContext;

    Button btn_Start;
    Button btn_SystemSetting;
    Button btn_ShowDataFlow;
    /**
     * Static views are shared by all instances and are re-bound on each onCreate, so they point at
     * the views of the most recently created instance.
     */
    static Switch switch_Mobile;
    static Switch switch_WiFi;
    /**
     * Set true when VPN_Start_Outside finds no account and opens the login screen; onResume reads
     * it.
     */
    public static boolean FirstimeLogin;
    static TextView text_PromptText;
    static TextView text_Mobile_Active;
    static TextView text_WiFi_Active;
    /**
     * False until the first onResume. Because it is static, a recreated instance redraws the chart
     * even on its first resume.
     */
    static boolean WindowOnResumed;
    /**
     * Prompt's original text colors, saved before any warning recolors it, so Start can restore
     * them.
     */
    static ColorStateList oldColors;
    static TextView text_Location;
    String TAG = "MyAPP";
    /**
     * Set by VPN_Start_Outside just before VPN consent is requested. Once true, VPN_Start_Outside
     * returns at once and onResume turns Start into STOP.
     */
    public static boolean VPNStarted;
    /**
     * Priorities are 1 when the matching switch is checked and 0 otherwise.
     */
    static int Mobile_Priority;
    static int WiFi_Priority;
    /**
     * Set in onActivityResult for requests 2 and 3, whatever the result code. Until then Start
     * does nothing, and System Setting opens the library first.
     */
    public static boolean DoublinksMainStarted;
    /**
     * Last instance to run onCreate; getmInstanceActivity returns null before the first onCreate.
     */
    private static AppActivity mInstanceActivity;
    /**
     * This instance's polling thread from onResumeThread. It is interrupted in onDestroy, and a
     * new instance starts its own in onResume.
     */
    private Thread resumeThread;

	/**
	 * Account data from GetUPZFromAPP. Indexes 0 to 3 are read, so it must hold at least four
	 * entries. Entry 0 equal to "False" sends the user to login, and entry 3 is shown as the
	 * location.
	 */
	static String[] UPZ;
	/**
	 * Stays at its previous value, initially 0, if the global setting is absent, and 0 shows the
	 * warning.
	 */
	static int MobileAlwaysOn;
	/**
	 * Delay between polling passes. It is raised to 5000 ms once the state is connected or failed.
	 */
	static int SleepMSec = 1000;

	private static final String GROUP_1_LABEL = "Mobile";
	private static final String GROUP_2_LABEL = "WiFi";
	/**
	 * With two bars per group, groupBars gives a group width of 0.5 + 2 × (0.2 + 0.05) = 1.0, so
	 * each group takes exactly one x unit.
	 */
	private static final float BAR_WIDTH = 0.2f;
	private static final float BAR_SPACE = 0.05f;
    /**
     * Number of bar groups shown out of the 30-slot history arrays.
     */
    private static final int MAX_X_VALUE = 15;
	private static final int GROUPS = 2;

	static BarChart chart;
    static boolean FirstPringChart = true;

    public static AppActivity getmInstanceActivity(){
        return mInstanceActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before anything else so that other code asking for the instance during this
        // creation sees this one.
        mInstanceActivity = this;
        appContext = getApplicationContext();

        ///////////////////////////////////////////////////////////////////
        setContentView(R.layout.activity_app);
        btn_Start = findViewById(R.id.button_start);
        btn_ShowDataFlow = findViewById(R.id.button_ShowDataFlow);
        btn_SystemSetting = findViewById(R.id.button_SystemSetting);

        text_PromptText =findViewById(R.id.textPrompt);
        text_Mobile_Active = findViewById(R.id.Mobile_Active);
        text_WiFi_Active = findViewById(R.id.WiFi_Active);

        switch_WiFi = findViewById(R.id.switchWiFi);
        switch_Mobile = findViewById(R.id.switchMobile);
        chart = findViewById(R.id.chart);
        text_Location = findViewById(R.id.Location);

        // Captured before the MobileAlwaysOn warning below can recolor the prompt.
        oldColors =  text_PromptText.getTextColors();

		// getInt throws SettingNotFoundException when the key is absent. The exception is only
		// printed, and MobileAlwaysOn keeps its old value.
		try {
			MobileAlwaysOn= Settings.Global.getInt(getContentResolver(), "mobile_data_always_on");
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "mobile_data_always_on "+ MobileAlwaysOn);

		// 0 means the setting is off or could not be read; either way the red warning is shown at
		// 16 dp.
		if (MobileAlwaysOn == 0) {
			text_PromptText.setText("To make WiFi/Mobile both active, You need to enable Android -> Setting -> Developer Option -> Mobile Data Always Active");
			text_PromptText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16); // 16dp
			text_PromptText.setTextColor(0xFFFF1744);
		}

		// These stay disabled until a polling pass or onResume sees CREATE_VPN.
		btn_ShowDataFlow.setEnabled(false);
		text_Mobile_Active.setEnabled(false);
		text_WiFi_Active.setEnabled(false);

		btn_ShowDataFlow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
				// Runs the back handling before the data-flow screen is opened.
				onBackPressed();
            	openNotificationWindow();
            }
        });

        btn_Start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undoes any warning styling so that later status text uses the default size and
                // color.
                text_PromptText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20); // 20dp
                text_PromptText.setTextColor(oldColors);
                text_PromptText.setText("");

                // Without the library's result, Start is a silent no-op.
                if (DoublinksMainStarted) {
					if (switch_WiFi.isChecked()) {
						WiFi_Priority = 1;
					}
					else {
						WiFi_Priority = 0;
					}

					Log.d(TAG, "WiFi Priority " + WiFi_Priority);

					if (switch_Mobile.isChecked()) {
						Mobile_Priority = 1;
					} else {
						Mobile_Priority = 0;
					}

					// In SocketPriority, index 0 is WiFi and index 1 is Mobile; the values are
					// written before the VPN start so the library sees the current switches.
					MainActivity.SocketPriority[0] = WiFi_Priority;
					MainActivity.SocketPriority[1] = Mobile_Priority;

					VPN_Start_Outside(appContext);
				}
            }
        });

        btn_SystemSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first press launches the library with request 3, and its result then opens
                // Config. Later presses open Config directly.
                if (!DoublinksMainStarted) {
                    openDoubLinksMainActivityLibrary_SystemSetting();
                }
                else{
                    openSystemSetting();
                }
            }
        });

        Log.d(TAG, "AppActivity on create "+ WindowOnResumed);
        // The library is launched only while DoublinksMainStarted is false; its result arrives as
        // request 2.
        if (!DoublinksMainStarted){
            openDoubLinksMainActivityLibrary();
        }

		setupHyperlink();
    }

	/**
	 * Makes the links in the privacy policy text clickable.
	 */
	private void setupHyperlink() {
		TextView linkTextView = findViewById(R.id.URL_Privacy_Policy);
		linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Guards the VPN start. It returns early if a start is already in progress, if there is no
	 * account (it opens login), or if the last stop was under 15 seconds ago. Otherwise it marks
	 * the start, launches polling, and asks for VPN consent off the UI thread.
	 */
	public void VPN_Start_Outside(Context appContext){

		if (VPNStarted) {
			return;
		}

		UPZ = MainActivity.getmInstanceActivity().GetUPZFromAPP();

		Log.d("AppActivity", "GetUPZFromAPP  "+ UPZ[0]);
		Log.d("AppActivity", "GetUPZFromAPP  "+ UPZ[1]);
		Log.d("AppActivity", "GetUPZFromAPP  "+ UPZ[2]);
		Log.d("AppActivity", "GetUPZFromAPP  "+ UPZ[3]);

		// The string "False" in entry 0 is the no-account marker; FirstimeLogin records that login
		// was opened.
		if (UPZ[0].equals("False")) {
			MainActivity.getmInstanceActivity().openActivityLogin();
			FirstimeLogin = true;
			return;
		}

		int TimeElapse = MainActivity.getmInstanceActivity().CheckLastStopFromAPP(); //Check last stop

		text_Location.setText("Location: " + MainActivity.getmInstanceActivity().GetLocation());

		// For example, TimeElapse 9 gives "Please wait 6 seconds", and VPNStarted stays false so a
		// later press can retry.
		if (TimeElapse < 15) {
			text_PromptText.setText("Please wait "+ (15 - TimeElapse)+ "\nseconds and try again");
			return;
		}

		// Set before consent is requested, so a second press during the request returns early. The
		// polling started next shows the result.
		VPNStarted = true;
		onResumeThread();
		text_PromptText.setText("Connecting ...");

		//////////////////// Start VPN service //////////////////////
		Log.d(TAG, "DoubLinks Start");

		// VpnService.prepare returns an Intent when the user must still grant VPN access; that
		// goes out as request 0 and is handled in onActivityResult. A null Intent means access is
		// already granted, so the service starts directly.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run()  {
				Log.d(TAG, "START Button start !");
				Intent intent = VpnService.prepare(appContext);
				if (intent != null) {
					Log.d(TAG, "need to request VPN");
					startActivityForResult(intent, 0);
				} else {
					onActivityResult_VPN(0, Activity.RESULT_OK, null);
				}
			}
		});
		thread.start();
	}

	/**
	 * Starts MyVpnService in the same way as request 0 in onActivityResult; here it is called on
	 * the worker thread with RESULT_OK when no consent screen is needed.
	 */
	protected void onActivityResult_VPN(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (result == Activity.RESULT_OK) {
			Intent intent = new Intent(this, MainActivity.MyVpnService.class);
			startService(intent);
		}
	}

	public void openNotificationWindow(){
        Intent intent = new Intent(this, NotificationWindow.class);
        startActivity(intent);
    }

    public void openSystemSetting(){
        Intent intent = new Intent(this, Config.class);
        startActivity(intent);
    }

    /**
     * Sends the current switch states as extras "WiFi_Priority" and "Mobile_Priority" (1 or 0).
     * The result comes back as request 2.
     */
    public void openDoubLinksMainActivityLibrary(){
        Intent intent = new Intent(this, MainActivity.class);

        if (switch_WiFi.isChecked()) {
            WiFi_Priority = 1;
        }
        else {
            WiFi_Priority = 0;
        }

        Log.d(TAG, "WiFi Priority " + WiFi_Priority);

        if (switch_Mobile.isChecked()) {
            Mobile_Priority = 1;
        } else {
            Mobile_Priority = 0;
        }

        Log.d(TAG, "Mobile Priority " + Mobile_Priority);

        intent.putExtra("WiFi_Priority", WiFi_Priority);
        intent.putExtra("Mobile_Priority", Mobile_Priority);

        startActivityForResult(intent, 2);
    }

    public void openDoubLinksMainActivityLibrary_SystemSetting(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivityForResult(intent, 3);
    }

    /**
     * Request 0 is VPN consent, 2 is the library launched from onCreate, and 3 is the library
     * launched from System Setting. For 2 and 3 the flag is set whatever the result, and a
     * LoadUPZFromAPP failure is only logged.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 0) {
			if (result == Activity.RESULT_OK) {
				Log.d(TAG, "return from system VPN confirm admition from user");
				Intent intent = new Intent(this, MainActivity.MyVpnService.class);
				startService(intent);
			}
        }
        else if (request == 2){
            Log.d(TAG, "before VPN_Start, resultCode = " + result);
            DoublinksMainStarted = true;
            if (!MainActivity.getmInstanceActivity().LoadUPZFromAPP()) { //error handler
                Log.d(TAG, "AppActivity on create Load UPZ Failed");
            }
        }
        else if (request == 3){
            Log.d(TAG, "before show System Setting, resultCode = " + result);
            DoublinksMainStarted = true;
            if (!MainActivity.getmInstanceActivity().LoadUPZFromAPP()) { //error handler
                Log.d(TAG, "AppActivity on create Load UPZ Failed");
            }
            openSystemSetting();
        }
    }

    /**
     * Checks once per second until the library reports ActivityStarted and no VPN start is marked,
     * then calls VPN_Start_Outside and stops. It returns true at once, without waiting for that.
     */
    public boolean VPN_Start_Thread(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (; ; ) {
                        Log.d(TAG, "VPNStarted " + VPNStarted);
                        if (MainActivity.getmInstanceActivity().ActivityStarted && (!VPNStarted)) {
                            VPN_Start_Outside(appContext);
                            VPNStarted = true;
                            break;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                catch (Exception e1){
                    e1.printStackTrace();
                }
            }
        });
        thread.start();
        return true;
    }

    /**
     * Reads the last 15 of 30 ring slots. The start is Data_Flow_Point + 16, less 30 when it
     * reaches 30. For example, 20 gives 36, then 6, so slots 6 to 20 are read and the last bar is
     * slot 20. A value of 3 gives 19, so slots 19 to 29 and then 0 to 3 are read.
     */
    private BarData createChartData_ExactBytes() {
		final ArrayList<BarEntry> values1 = new ArrayList<>();
		final ArrayList<BarEntry> values2 = new ArrayList<>();
		int pointer = MainActivity.getmInstanceActivity().Data_Flow_Point + (30 - MAX_X_VALUE + 1);
		if (pointer >= 30) pointer = pointer - 30;

		for (int i = 0; i < MAX_X_VALUE; i++) {
			values1.add(new BarEntry(i, MainActivity.getmInstanceActivity().Mobile_data[pointer]));
			values2.add(new BarEntry(i, MainActivity.getmInstanceActivity().WiFi_data[pointer]));

			// Wrapping after 29 assumes arrays of 30 slots.
			if (pointer == 29) {
				pointer = 0;
			} else
				pointer++;
		}

		BarDataSet set1, set2;
		set1 = new BarDataSet(values1, GROUP_1_LABEL);
		set2 = new BarDataSet(values2, GROUP_2_LABEL);

		set1.setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				// Values are cut to int. Zero bars get no label, so empty slots stay unlabeled;
				// others are formatted by DataIntToXB.
				int value_int = (int) value;
				if (value_int == 0) return "";
				return MainActivity.getmInstanceActivity().DataIntToXB(value_int);
			}
		});

		set2.setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				int value_int = (int) value;
				if (value_int == 0) return "";
				return MainActivity.getmInstanceActivity().DataIntToXB(value_int);
			}
		});

		// Mobile is cyan and WiFi is orange-red, matching the link status label colors set during
		// polling.
		set1.setColor(0xFF00E5FF);
		set1.setValueTextSize(5f);
		set1.setValueTextColor(0xFF00E5FF);

		set2.setColor(0xFFFF3D00);
		set2.setValueTextSize(5f);
		set2.setValueTextColor(0xFFFF3D00);

		ArrayList<IBarDataSet> dataSets = new ArrayList<>();
		dataSets.add(set1);
		dataSets.add(set2);

		return new BarData(dataSets);
	}

    private void configureChartAppearance() {
        chart.setPinchZoom(false);
        chart.setDrawBarShadow(false);
        chart.setDrawGridBackground(false);

        Description description = chart.getDescription();
        description.setEnabled(false);

        // Configure X-axis
        XAxis xAxis = chart.getXAxis();
		xAxis.setTextSize(6f);
		xAxis.setValueFormatter(new ValueFormatter() {
			@Override public String getFormattedValue(float value) {
				// The label is 15 minus the x position, at 5 seconds per bar. For example, x = 0
				// gives "75 sec ago", x = 14 gives "-5 sec" and x = 15 gives "Present".
				int value_int = (int) (MAX_X_VALUE - value);
				if (value_int == 0) return "Present  ";
				else if (value_int == MAX_X_VALUE) return "  75 sec ago";
				else return "-" + String.valueOf(value_int*5) + " sec";
			}
		});

        // Configure Y-axis
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(false);  // Disable the left axis

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);  // Disable the right axis

		// The axis range 0..15 matches the 15 groups, each one x unit wide, so the labels from the
		// x-axis formatter above line up with the groups.
		chart.getXAxis().setAxisMinimum(0);
		chart.getXAxis().setAxisMaximum(MAX_X_VALUE);
	}

    /**
     * Reads 15 consecutive slots of Mobile_Line and WiFi_Line, starting after Data_Flow_Point and
     * wrapping after 29, with every value label blanked.
     */
    private BarData createChartData() {
        final ArrayList<BarEntry> values1 = new ArrayList<>();
        final ArrayList<BarEntry> values2 = new ArrayList<>();
        int pointer = MainActivity.getmInstanceActivity().Data_Flow_Point + 1;

        for (int i = 0; i < MAX_X_VALUE; i++) {
            values1.add(new BarEntry(i, MainActivity.getmInstanceActivity().Mobile_Line[pointer]));
            values2.add(new BarEntry(i, MainActivity.getmInstanceActivity().WiFi_Line[pointer]));

            if (pointer == 29) {
                pointer = 0;
            } else
                pointer++;
        }

        BarDataSet set1, set2;
        set1 = new BarDataSet(values1, GROUP_1_LABEL);
        set2 = new BarDataSet(values2, GROUP_2_LABEL);

        set1.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return "";
            }
        });

        set2.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return "";
            }
        });

        set1.setColor(0xFF00E5FF);
        set2.setColor(0xFFFF3D00);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        dataSets.add(set2);

        return new BarData(dataSets);
    }

    private void prepareChartData( BarData data) {
		chart.setData(data);
		// The bar width must be set before groupBars, because the group width is computed from it.
		// Bars are grouped from x = 0 with a 0.5 group space, and invalidate redraws the chart.
		chart.getBarData().setBarWidth(BAR_WIDTH);
		chart.groupBars(0f, 0.5f, BAR_SPACE);
		chart.invalidate();
	}

	/**
	 * Rebuilds the chart from createChartData_ExactBytes each time. It is called from onResume and
	 * from each connected polling pass on the UI thread.
	 */
	public void DrawnChart(){
		// Create chart data
		BarData data = createChartData_ExactBytes();
		// Configure chart appearance
		configureChartAppearance();
		// Apply data to chart
		prepareChartData(data);
		Log.d(TAG, "Drawn Chart ");
	}

    /**
     * Polls the library state and refreshes the UI. It starts at once per SleepMSec (1000 ms),
     * which drops to every 5000 ms once connected or failed. Nothing in this class sets SleepMSec
     * back to 1000. The thread ends when this instance is destroyed.
     */
    public void onResumeThread() {
        Thread myThread = new Thread(){
            @Override
            public void run(){
                try {
                    while (!isInterrupted()) {
                        sleep(10);
						// Read on the worker thread and captured by the posted Runnable, so the UI
						// pass and the sleep choice use the same value.
						boolean VPNcreated = MainActivity.getmInstanceActivity().CREATE_VPN;
						if (VPNcreated) {
							SleepMSec = 5000;
						}
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
								Log.d(TAG, "AppActivity onresume thread, CREATE_VPN " + VPNcreated);
								boolean slow_retry = false;
                                if (VPNcreated) {
									// Looks up the views again from this instance's layout instead
									// of relying only on the static references.
									text_PromptText = findViewById(R.id.textPrompt);
									text_PromptText.setText("DoubLinks Connected");
									text_PromptText.setTextColor(Color.parseColor("#0A42A0"));

                                    btn_ShowDataFlow = findViewById(R.id.button_ShowDataFlow);
                                    btn_ShowDataFlow.setEnabled(true);
									DrawnChart();

									// SocketAlive uses the same index order as SocketPriority: 0
									// is WiFi and 1 is Mobile.
									if (MainActivity.getmInstanceActivity().SocketAlive[0]) {
										text_WiFi_Active.setText("WiFi: Active");
										text_WiFi_Active.setTextColor(0xFFFF3D00);
									} else {
										text_WiFi_Active.setText("WiFi: Inactive");
										text_WiFi_Active.setTextColor(Color.GRAY);
									}

									if (MainActivity.getmInstanceActivity().SocketAlive[1]) {
										text_Mobile_Active.setText("Mobile: Active");
										text_Mobile_Active.setTextColor(0xFF00E5FF);
									} else {
										text_Mobile_Active.setText("Mobile: Inactive");
										text_Mobile_Active.setTextColor(Color.GRAY);
									}

									slow_retry = true;
                                }
                                else if (MainActivity.getmInstanceActivity().AUTH_FAIL ||
											MainActivity.getmInstanceActivity().ALLOCATE_FAIL) {
                                	text_PromptText.setText("Please Stop and\nTry Again !!");
									slow_retry = true;
								}
                                else if (MainActivity.getmInstanceActivity().READUPZ_FAIL) {
									text_PromptText.setText("Please Stop and\nCreate an Account !!");
									slow_retry = true;
								}

								// runOnUiThread only posts from this worker, so the worker may
								// already be in its sleep when this runs; the new delay applies
								// from the next sleep.
								if (slow_retry) SleepMSec = 5000;

                                if (VPNStarted) {
                                    btn_Start.setText("STOP");
                                    btn_Start.setEnabled(true);
                                    // Replaces Start's listener on every pass while a VPN start is
                                    // marked.
                                    btn_Start.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The byte history is written first, because the
                                            // process is then killed and System.exit ends anything
                                            // still running.
                                            MainActivity.getmInstanceActivity().WriteByteHistoryToAPP(); //Save byte history before QUIT

                                            moveTaskToBack(true);
                                            android.os.Process.killProcess(android.os.Process.myPid());
                                            System.exit(1);
                                        }
                                    });
                                    Log.d(TAG, "Start turn to STOP ");
								}
                            }
                        });
                        sleep(SleepMSec);
                    }
                }catch(InterruptedException e){
                    Log.d(TAG, "AppActivity onresume thread, Interrupted " + e);
                }
            }
        };
        myThread.start();
        // Kept so onDestroy can interrupt it and onResume can avoid starting a second thread.
        resumeThread = myThread;
    }

    @Override
    protected void onDestroy() {
        // Interrupted before super.onDestroy so the polling stops posting UI updates for this
        // instance.
        if (resumeThread != null) resumeThread.interrupt();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "AppActivity on resume "+ WindowOnResumed);

        if (!WindowOnResumed){
            WindowOnResumed = true;
        }
        else{
			DrawnChart();
        }

        if (VPNStarted) {
            // A recreated instance has no thread of its own yet, so polling restarts here.
            if (resumeThread == null) onResumeThread();
            UPZ = MainActivity.getmInstanceActivity().GetUPZFromAPP();
            text_Location.setText("Location: " + UPZ[3]);
            btn_Start.setEnabled(false);
            if (MainActivity.getmInstanceActivity().CREATE_VPN) {
                text_PromptText.setText("DoubLinks Connected");
                text_PromptText.setTextColor(Color.parseColor("#0A42A0"));
                btn_ShowDataFlow.setEnabled(true);
                text_WiFi_Active.setEnabled(true);
                text_Mobile_Active.setEnabled(true);

            }
			else if (MainActivity.getmInstanceActivity().AUTH_FAIL ||
					MainActivity.getmInstanceActivity().ALLOCATE_FAIL) {
				text_PromptText.setText("Please Stop and\nTry Again !!");
			}
			else if (MainActivity.getmInstanceActivity().READUPZ_FAIL) {
				text_PromptText.setText("Please Stop and\nCreate an Account !!");
			}
			else if (FirstimeLogin) {
				btn_Start.setEnabled(true);
			}

            // Whatever the branch above, Start ends enabled as STOP with the same quit handler
            // that the polling thread installs.
            btn_Start.setText("STOP");
            btn_Start.setEnabled(true);
            btn_Start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.getmInstanceActivity().WriteByteHistoryToAPP(); //Save byte history before QUIT

                    moveTaskToBack(true);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            });
        }

        if (DoublinksMainStarted) {
			// Values other than 0 or 1 leave the switch as it is.
			if (MainActivity.getmInstanceActivity().SocketPriority[1] == 1){
				Log.d("ConfigActivity","from resume Set Mobile priority true");
				switch_Mobile.setChecked(true);
			}
			else if (MainActivity.getmInstanceActivity().SocketPriority[1] == 0){
				Log.d("ConfigActivity","from resume Set Mobile priority false");
				switch_Mobile.setChecked(false);
			}

			if (MainActivity.getmInstanceActivity().SocketPriority[0] == 1){
				Log.d("ConfigActivity","from resume Set wifi priority true");
				switch_WiFi.setChecked(true);
			}
			else if (MainActivity.getmInstanceActivity().SocketPriority[0] == 0){
				Log.d("ConfigActivity","from resume Set wifi priority false");
				switch_WiFi.setChecked(false);
			}

            // The listeners are attached after the sync, so on the first sync the setChecked calls
            // do not reach SetLinkPriority.
            switch_WiFi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
						// Updates the shared array and passes the change to the library through
						// SetLinkPriority(link index, priority).
						MainActivity.getmInstanceActivity().SocketPriority[0] = 1;
						MainActivity.getmInstanceActivity().SetLinkPriority(0, 1);
					}
                    else {
						MainActivity.getmInstanceActivity().SocketPriority[0] = 0;
						MainActivity.getmInstanceActivity().SetLinkPriority(0, 0);
					}
					Log.d("ConfigActivity","Set WiFi priority " +  MainActivity.getmInstanceActivity().SocketPriority[0]);
                }
            });

			switch_Mobile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						MainActivity.getmInstanceActivity().SocketPriority[1] = 1;
						MainActivity.getmInstanceActivity().SetLinkPriority(1, 1);
					}
					else {
						MainActivity.getmInstanceActivity().SocketPriority[1] = 0;
						MainActivity.getmInstanceActivity().SetLinkPriority(1, 0);
					}
					Log.d("ConfigActivity","Set Mobile priority " +  MainActivity.getmInstanceActivity().SocketPriority[1]);
				}
			});
        }
    }
}
