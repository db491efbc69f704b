/*
 * Runs a tunnel over WiFi and mobile data at once. The activity asks the system for a cellular
 * network and a WiFi network together. Each time one comes up, it makes a native socket, binds it
 * to that network and passes the descriptor to the native library. When one goes away, it tells
 * the library which link was lost. The nested VPN service starts the native session on a worker
 * thread, polls the library for the tunnel address, builds the VPN interface and passes its
 * descriptor down. Settings sit in static fields that are read from and written to files in the
 * app's internal directory through native calls, and a sampler thread records per-link byte rates
 * every five seconds.
 */
package com.ZalreVio.DoubLinksLIB;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Instant;

/**
 * Does its setup in onCreate and then finishes. Most state is static, so it outlives the activity
 * and the nested service can reach it without an instance.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Returns an int that NetworkChangeUpdateFromCallBack_V_2 treats as a fresh socket descriptor
     * and binds to a network.
     */
    public static native int stringFromJNI();
    public native String SendAndReceive(int socket,int RoamingAlgo);
    public native String SendAndReceiveTwo(int socket,int RoamingAlgo);
    public static native String VPNandUDP(int fd,int RoamingAlgo,int WiFiRate, int MobileRate,int LatencyAdjust);

    /**
     * VPN_Start_Thread calls this with FD 0. The tunnel descriptor reaches the native side later
     * through SetJNIFD, once the interface exists.
     */
    public static native String VPNandUDPV2(String DataDir, int FD, boolean RealTime, int RoamingAlgo,int WiFiRate, int MobileRate,String Version_ID, int wifi_priority, int mobile_priority);
    /**
     * Called only from VPN_Start_Create, with the account fields passed in and the rest taken from
     * the static settings.
     */
    public static native String VPNandUDPV2Create(String DataDir, int FD, String User_Name, String PW, String Location,String EXTRA, String Version_ID,  int wifi_priority, int mobile_priority, int LatencyAdjust, int RoamingAlgo,int WiFiRate, int MobileRate);

    public static native String VPNandUDPwith2Socket(String InternalDataPath, int wifi_priority, int mobile_priority, int RoamingAlgo,int LatencyAdjust,int WiFiRate, int MobileRate,int RealTime);
    public static native String VPNandUDPwith2SocketCreate(String InternalDataPath,int wifi_priority, int mobile_priority, int RoamingAlgo,int LatencyAdjust,int WiFiRate, String User_Name, String PW, String Location,String EXTRA,int MobileRate,int RealTime);
    public static native String SendAndReceiveVPNandUDP(int socket,int RoamingAlgo);
    /**
     * Receives the tunnel descriptor after establish, and -1 from onDestroy before the tunnel is
     * closed.
     */
    public static native int SetJNIFD(int fd);
    /**
     * The Link index is 0 for WiFi and 1 for mobile, the same layout as SocketAlive,
     * SocketPriority and socketID.
     */
    public static native int ByteRateReceiveFromJNI(int Link);
    public static native int ByteRateSentFromJNI(int Link);
    public static native int ByteReceiveFromJNI(int Link);
    public static native int ByteSentFromJNI(int Link);
    /**
     * The service polls this for one of four things: the tunnel address, or one of the status
     * strings VPNAUTHFAIL, VPNREADUPZFAIL, VPNALLOCATEFAIL or VPNIPNOTREADY.
     */
    public static native String GetJNIIP();

    public static native String ModifyUPZ(String path,String USRNAME, String PW, String Location,String LatencyAdjust, String Version_ID);
    /**
     * Writes every setting as text into the settings file under path. VPN_Start_Thread calls it
     * just before the native start.
     */
    public static native String ModifyUPZB4Start(String path,String USRNAME, String PW, String Location,String LatencyAdjust, String Version_ID,String RoamingAlgo, String WiFi_Priority,String Mobile_Priority, String WiFi_Rate,String Mobile_Rate);
    public static native String SetLinkPriority(int wifi_priority, int mobile_priority);
    public static native String WriteBytesHistory(String path);
    /**
     * Callers read ten String elements from this array. Element 0 is a status, and "False" is the
     * case that sends the user to login.
     */
    public static native Object[] CheckUPZ(String path);
    /**
     * Callers read four String elements. Element 0 is compared with "True", and element 3 is
     * parsed as a long byte balance.
     */
    public static native Object[] CheckBytesHistory(String path);
    /**
     * UpdateNewSocket is told about a descriptor only after it is bound. UpdateNewSocketLoss is
     * told which link index went down.
     */
    public static native int UpdateNewSocket(int SocketIndex,int fd);
    public static native int UpdateNewSocketLoss(int SocketIndex);
    public static native String GetCreateResult();
    /**
     * VPN_Start_Outside compares the result with 15 and reports the difference as seconds to wait.
     */
    public static native int CheckLastStopTime(String path);

    static{
        // Runs when the class loads, so the library is present before any native method here is
        // called.
        System.loadLibrary("native-lib");
    }
    /**
     * Set in onCreate and set back to null in the service's onDestroy.
     */
    private static MainActivity mInstanceActivity;

    /**
     * The app's internal files directory, set in onCreate. It is static so that static code such
     * as VPN_Start_Thread can use it, and it stays null until an onCreate has run.
     */
    static String InternalDataPath;
    public static MainActivity getmInstanceActivity() {
        return mInstanceActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context =this;
        mInstanceActivity = this;
        InternalDataPath=getFilesDir().toString();
        Log.d(TAG,"DoubLinks Main init");
        // When Created is already true, this whole block is skipped, so the activity neither sets
        // a result nor finishes.
        if(!Created) {
            // Priorities come from the launching intent and default to 0. LoadUPZFromAPP may
            // overwrite them later.
            SocketPriority[0] =getIntent().getIntExtra("WiFi_Priority",0);
            SocketPriority[1] =getIntent().getIntExtra("Mobile_Priority",0);
            Log.d("ConfigActivity", "WiFi Priority " + SocketPriority[0]);
            Log.d("ConfigActivity", "Mobile Priority " + SocketPriority[1]);
            // Asset copying comes before the history read, so the files are in place first.
            copyAssets();
            String[] Result=GetBytesHistoryFromAPP();
            Log.d("ConfigActivity", "GetBytesHistoryFromAPP  " + Result[0]);
            if(Result[0].equals("True")){
                Log.d("ConfigActivity", "GetBytesHistoryFromAPP Result = " + Result[0]);
                Log.d("ConfigActivity", "GetBytesHistoryFromAPP  " + Result[1]);
                Log.d("ConfigActivity", "GetBytesHistoryFromAPP  " + Result[2]);
                Log.d("ConfigActivity", "GetBytesHistoryFromAPP  " + Result[3]);
                // A negative balance opens the config screen. Below 200,000,000 bytes only a
                // warning is logged; for example, 150,000,000 is shown as "150.00 MByte". Element
                // 3 must parse as a long, or NumberFormatException is thrown.
                if (Long.parseLong(Result[3]) < 0) {
                    openActivityConfig();
                } else if (Long.parseLong(Result[3]) < 200000000) {
                    Log.d("ConfigActivity", "Bytes Balance Warning\nYou have only " + DataLongToXB(Long.parseLong(Result[3])) + "\nRemained");
                }
            }

            Log.d(TAG,"ConnectivityManager CallBack to init register");
            // Fetched from the application context, which outlives this activity.
            ConnectivityManager manager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Each callback object is built only if none exists yet on this instance.
            if (mMobileNetworkCallback == null) {
                mMobileNetworkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        try {
                            mMobileNetwork = network;
                            if (mMobileNetwork != null) {
                                Log.d(TAG, "We Got Mobile Network, try to keep it");
                                SocketAlive[1]=true;
                                NetworkChangeUpdateFromCallBack_V_2(mMobileNetwork,1);
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLost(Network network) {
                        try {
                            mMobileNetwork = network;
                            if (mMobileNetwork != null) {
                                Log.d(TAG, "We Got Mobile Network Lost, try to update it");
                                SocketAlive[1]=false;
                                NetworkChangeUpdateFromCallBackLoss_V_2(1);
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                };
            }
            if (mWifiNetworkCallback == null) {
                mWifiNetworkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        try {
                            mWifiNetwork = network;
                            if (mWifiNetwork != null) {
                                Log.d(TAG, "We Got WiFi Network, try to keep it");
                                SocketAlive[0]=true;
                                NetworkChangeUpdateFromCallBack_V_2(mWifiNetwork,0);
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onLost(Network network) {
                        try {
                            mWifiNetwork = network;
                            if (mWifiNetwork != null) {
                                Log.d(TAG, "We Got WiFi Network Lost, try to update it");
                                SocketAlive[0]=false;
                                NetworkChangeUpdateFromCallBackLoss_V_2(0);
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                };
            }



            // requestNetwork is made once per transport so the system keeps both cellular and WiFi
            // up at the same time, not just the default network. Each callback reports only its
            // own transport. Only the first setup in the process registers them and starts the
            // sampler thread, so a later launch adds neither again.
            if(!ActivityStarted) {
                NetworkRequest.Builder mobileBuilder=new NetworkRequest.Builder();
                mobileBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                manager.requestNetwork(mobileBuilder.build(),mMobileNetworkCallback);
                NetworkRequest.Builder wifibuilder=new NetworkRequest.Builder();
                wifibuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                manager.requestNetwork(wifibuilder.build(),mWifiNetworkCallback);
                // The sampler thread is started at the same point as the requests, so it too
                // starts once per process.
                onResumeDataFlow();
            }
            ActivityStarted=true;

            // Hands result code 2 back to the caller and closes. No layout is set on this
            // activity.
            setResult(2,new Intent());
            finish();
        }
    }

    /**
     * Stays registered with the system after the activity finishes, because requestNetwork holds
     * it.
     */
    private ConnectivityManager.NetworkCallback mMobileNetworkCallback;
    private ConnectivityManager.NetworkCallback mWifiNetworkCallback;
    private Network mMobileNetwork;
    private Network mWifiNetwork;
    private  WifiManager mWifiManager=null;
    private IntentFilter filter;

    String TAG="MobileDual";
    static int SocketNum=-1;
    /**
     * Epoch milliseconds of the last accepted onAvailable for each link, used for the 200 ms
     * debounce.
     */
    static long[] TimeGetCallBack={0,0};
    /**
     * The same debounce timestamps, kept separately for onLost, so a loss never blocks a later
     * available call.
     */
    static long[] TimeGetCallBackLoss={0,0};
    /**
     * Index 0 is WiFi and index 1 is mobile. It is filled from intent extras or from the settings
     * file.
     */
    public static int[] SocketPriority={0,0};
    /**
     * Set by the network callbacks: true after onAvailable, false after onLost.
     */
    public static boolean[] SocketAlive={false,false};
    public static boolean Created=false;
    /**
     * These three flags are set by the service's poll loop when GetJNIIP returns the matching
     * failure string.
     */
    public static boolean READUPZ_FAIL=false;
    public static boolean AUTH_FAIL=false;
    public static boolean ALLOCATE_FAIL=false;
    /**
     * Becomes true once the tunnel descriptor is handed to the native side. Until then, the
     * sampler's UI task does nothing.
     */
    public static boolean CREATE_VPN=false;
    static boolean fromResume=false;
    public static boolean ActivityStarted=false;
    /**
     * Defaults for the session settings. LoadUPZFromAPP and the setters below overwrite them, and
     * they are sent to the native side at each start.
     */
    public static boolean RealTime=true;
    public static int Roaming_Algo=0;
    public static  String User_Name="";
    public static String PWord="";
    public static String Location="USW";
    public static int Latency_Adjust=50;
    public static int WiFiRate=100;
    public static int MobileRate=100;
    static Context context;
    /**
     * Passed unchanged to every native call that takes a Version_ID.
     */
    static String Version_ID="600230811";
    /**
     * The last native socket descriptor made for each link. The service protects both from the
     * tunnel.
     */
    static int[] socketID={0,0};

    /**
     * Bails out if a start is already pending or running. It opens login when no settings exist,
     * and refuses when the last stop was under 15 ago; for example, 9 logs "Please wait 6". The
     * parameter hides the static context field, and prepare uses the parameter.
     */
    public void VPN_Start_Outside(Context context){
        if(Created){
            return;
        }
        String[] Result=GetUPZFromAPP();
        Log.d("ConfigActivity", "GetUPZFromAPP  " + Result[0]);
        if(Result[0].equals("False")){
            openActivityLogin();
            return;
        }
        else{

            int LastStopTime=CheckLastStopFromAPP();
            if(LastStopTime<15){
                Log.d(TAG,"Please wait "+(15-LastStopTime)+"\n"+"seconds and try again");
                return;
            }
        }

        Log.d(TAG,"DoubLinks Start");

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"START Button start !");
                // prepare returns an intent only when the user still has to approve the VPN.
                // Otherwise, onActivityResult is called directly with RESULT_OK, which starts the
                // service.
                Intent intent = VpnService.prepare(context);
                if (intent != null) {
                    Log.d(TAG,"need to request VPN");
                    startActivityForResult(intent, 0);
                } else {
                    onActivityResult(0, RESULT_OK, null);
                }
            }
        }).start();
        // Created is set as soon as the thread starts, before consent is known, so a second call
        // returns early. A denied consent clears it in onActivityResult.
        Created=true;
    }

    /**
     * Uses decimal units with thresholds of 1000. For example, 1,234,567 becomes "1.23 MByte".
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    public String DataLongToXB(long value){
        String OutputString;
        if(value>=1000000000){
            OutputString=String.format("%.02f",(float)value/1000000000)+" GByte";
        }else if(value>=1000000){
            OutputString=String.format("%.02f",(float)value/1000000)+" MByte";
        }else if(value>=1000){
            OutputString=String.format("%.02f",(float)value/1000)+" KByte";
        }else{
            OutputString=value+" Byte";
        }
        return OutputString;
    }

    public
    void openActivityConfig(){
        Intent intent =new Intent(this,Config.class);
        startActivity(intent);
    }

    public
    void openActivityLogin(){
        Intent intent =new Intent(this,Login.class);
        startActivity(intent);
    }

    public
    void openActivityDataFlow(){
        Intent intent =new Intent(this,DataFlow.class);
        startActivity(intent);
    }

    public
    void openActivityOutsideShowDataFlow() throws ClassNotFoundException {
        // The class is resolved by name at run time and throws ClassNotFoundException if the app
        // has no such class.
        Intent intent = new Intent(this, Class.forName("com.ZalreVio.DoubLinks.ShowDataFlow"));
        startActivity(intent);
    }

    /**
     * Starts at 29, so the first increment wraps it to slot 0.
     */
    public static int Data_Flow_Point =29;
    /**
     * Ring buffers of 30 slots each, all indexed by Data_Flow_Point, so one index gives the rate,
     * bar level, bar text and label of the same sample.
     */
    public static long[] WiFi_data={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    public static long[] Mobile_data={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    public static int[] WiFi_Line={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    public static int[] Mobile_Line={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    public static String[] WiFi_Bar= {"","","","","","","","","","","","","","","","","","","","","","","","","","","","","",""};
    public static String[] Mobile_Bar={"","","","","","","","","","","","","","","","","","","","","","","","","","","","","",""};
    public static String[] WiFi_Bytes={"","","","","","","","","","","","","","","","","","","","","","","","","","","","","",""};
    public static String[] Mobile_Bytes={"","","","","","","","","","","","","","","","","","","","","","","","","","","","","",""};
    /**
     * Starts a thread that posts a sample task to the UI thread and then sleeps about five
     * seconds, until the thread is interrupted. Because the task runs on the UI thread, these
     * static arrays are written only from there.
     */
    public void onResumeDataFlow(){
        Thread DataFlowThread=new Thread(){
            public void run(){
                try{
                    while(!isInterrupted()){
                        Thread.sleep(10);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(CREATE_VPN){
                                    // The index moves forward before reading, so it always points
                                    // at the newest slot.
                                    Data_Flow_Point ++;
                                    if(Data_Flow_Point ==30){
                                        Data_Flow_Point =0;
                                    }
                                    int Index=Data_Flow_Point;
                                    Log.d(TAG,"before read ByteRateSentFromJNI on WiFi !!!");
                                    // A link's rate here is received plus sent, read from the
                                    // native counters.
                                    int WiFi_Send=ByteRateReceiveFromJNI(0);
                                    WiFi_Send=WiFi_Send+ByteRateSentFromJNI(0);
                                    Log.d(TAG,"read ByteRateSentFromJNI on WiFi: "+WiFi_Send);
                                    // A negative WiFi total ends this sample. The index has
                                    // already moved, so that slot keeps its contents from 30
                                    // samples ago.
                                    if(!(WiFi_Send>-1)){
                                        return;
                                    }
                                    int Mobile_Send=ByteRateReceiveFromJNI(1);
                                    Mobile_Send=Mobile_Send+ByteRateSentFromJNI(1);
                                    Log.d(TAG,"read ByteRateSentFromJNI on Mobile: "+Mobile_Send);
                                    Mobile_data[Index]=Mobile_Send;
                                    WiFi_data[Index]=WiFi_Send;
                                    int WiFi_LineRate=0;
                                    int Mobile_LineRate=0;
                                    int MaxLine=10;
                                    // scale both bars to 0..MaxLine, the busier link gets the full bar
                                    if(Mobile_Send==0){
                                        if(WiFi_Send==0){
                                            WiFi_LineRate=0;
                                            Mobile_LineRate=0;
                                        }else{
                                            Mobile_LineRate=0;
                                            WiFi_LineRate =MaxLine;
                                        }
                                    }else if(WiFi_Send==0){
                                        Mobile_LineRate=MaxLine;
                                        WiFi_LineRate=0;
                                    }else if(WiFi_Send>Mobile_Send){
                                        if((WiFi_Send/Mobile_Send)>MaxLine){
                                            Mobile_LineRate=1;
                                            WiFi_LineRate=MaxLine;
                                        }else{
                                            // When the busier link is under 10, the smaller rate
                                            // is used as-is. For example, WiFi 8 and Mobile 3 give
                                            // Mobile 3 and WiFi 10.
                                            if((WiFi_Send/MaxLine)==0){
                                                Mobile_LineRate=Mobile_Send/1;
                                            }else{
                                                Mobile_LineRate=Mobile_Send/((WiFi_Send+MaxLine-1)/MaxLine);
                                            }
                                            WiFi_LineRate=MaxLine;
                                        }
                                    } else{
                                        if((Mobile_Send/WiFi_Send)>MaxLine){
                                            Mobile_LineRate=MaxLine;
                                            WiFi_LineRate=1;
                                        }else{
                                            if((Mobile_Send/MaxLine)==0){
                                                WiFi_LineRate=WiFi_Send/1;
                                            }else{
                                                WiFi_LineRate=WiFi_Send/((Mobile_Send+MaxLine-1)/MaxLine);
                                            }
                                            Mobile_LineRate=MaxLine;
                                        }
                                    }
                                    Mobile_Line[Index]=Mobile_LineRate;
                                    WiFi_Line[Index]=WiFi_LineRate;

                                    // The number of underscores equals the level, and the leading
                                    // spaces grow by two per level down. Mobile strings have two
                                    // more leading spaces than WiFi strings at the same level. A
                                    // level outside 0..10 leaves the slot unchanged.
                                    switch(Mobile_LineRate){
                                        case 10:Mobile_Bar[Index]="    __________ ";break;
                                        case 9:Mobile_Bar[Index]="      _________ ";break;
                                        case 8:Mobile_Bar[Index]="        ________ ";break;
                                        case 7:Mobile_Bar[Index]="          _______ ";break;
                                        case 6:Mobile_Bar[Index]="            ______ ";break;
                                        case 5:Mobile_Bar[Index]="              _____ ";break;
                                        case 4:Mobile_Bar[Index]="                ____ ";break;
                                        case 3:Mobile_Bar[Index]="                  ___ ";break;
                                        case 2:Mobile_Bar[Index]="                    __ ";break;
                                        case 1:Mobile_Bar[Index]="                      _ ";break;
                                        case 0:Mobile_Bar[Index]="                        ";break;
                                        default:break;
                                    }
                                    switch(WiFi_LineRate){
                                        case 10:WiFi_Bar[Index]="  __________ ";break;
                                        case 9:WiFi_Bar[Index]="    _________ ";break;
                                        case 8:WiFi_Bar[Index]="      ________ ";break;
                                        case 7:WiFi_Bar[Index]="        _______ ";break;
                                        case 6:WiFi_Bar[Index]="          ______ ";break;
                                        case 5:WiFi_Bar[Index]="            _____ ";break;
                                        case 4:WiFi_Bar[Index]="              ____ ";break;
                                        case 3:WiFi_Bar[Index]="                ___ ";break;
                                        case 2:WiFi_Bar[Index]="                  __ ";break;
                                        case 1:WiFi_Bar[Index]="                    _ ";break;
                                        case 0:WiFi_Bar[Index]="                      ";break;
                                        default:break;
                                    }
                                    // The byte labels use DataIntToXB, which appends a trailing
                                    // space.
                                    Mobile_Bytes[Index]=DataIntToXB(Mobile_Send);
                                    WiFi_Bytes[Index]=DataIntToXB(WiFi_Send);
                                }
                            }
                        });
                        // With about five seconds per sample, the 30 slots cover roughly two and a
                        // half minutes.
                        Thread.sleep(5000);
                    }
                    }catch(InterruptedException e){

                    }
            }
        };

        DataFlowThread.start();
        Log.d(TAG,"DoubLinks Main resume init");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            startService(new Intent(this, MyVpnService.class));
        } else {
            Created=false;
        }

    }

    /**
     * Copies each name listed at the top of the assets into the app's external files directory,
     * replacing any file with the same name. A name that cannot be opened or written is logged and
     * skipped, and the loop goes on.
     */
    private void copyAssets() {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        if (files != null) for (String filename : files) {
            Log.e(TAG,"\nasset file: "+this.getExternalFilesDir(null).getPath());
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(filename);
                File outFile = new File(this.getExternalFilesDir(null), filename);
                out = new FileOutputStream(outFile);
                copyFile(in, out);
            } catch(IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            }
            finally {
                // Each stream is closed in its own try, so a failed close on one still closes the
                // other.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
        }
    }
    /**
     * Copies in 1 KB chunks until read returns -1. It does not close either stream; the caller
     * does.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Static so that the service can call it. It writes the current static settings to the
     * settings file and then starts the native session with the same values, all on a new thread.
     * It returns true straight away, before the session's outcome is known.
     */
    public static boolean VPN_Start_Thread(int LinkCnt){
        Thread VPN_Thread=new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    // Numbers go through Integer.toString, because this native method takes every
                    // setting as text.
                    ModifyUPZB4Start(InternalDataPath, User_Name, PWord, Location, Integer.toString(Latency_Adjust),Version_ID,Integer.toString(Roaming_Algo),Integer.toString(SocketPriority[0]),Integer.toString(SocketPriority[1]), Integer.toString(WiFiRate),Integer.toString(MobileRate));
                    VPNandUDPV2(InternalDataPath, 0,RealTime, Roaming_Algo,WiFiRate,MobileRate,Version_ID,SocketPriority[0],SocketPriority[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        VPN_Thread.start();

        return true;
    }

    /**
     * Runs on the caller's thread. It returns false only when the native call throws a Java
     * exception.
     */
    public boolean VPN_Start_Create(String User_Name,String PW,String Location,String EXTRA) {
        try {
            VPNandUDPV2Create(InternalDataPath, 0,User_Name,PW,Location,EXTRA,Version_ID,SocketPriority[0],SocketPriority[1], Latency_Adjust,Roaming_Algo,WiFiRate,MobileRate);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same unit steps as DataLongToXB, with a trailing space. For example, 999 gives "999 Byte ".
     * Since it takes an int, it covers at most about 2.1 GByte.
     */
    public String DataIntToXB(int value){
        String OutputString;
        if(value>=1000000000){
            OutputString=String.format("%.02f",(float)value/1000000000)+" GByte ";
        }else if(value>=1000000){
            OutputString=String.format("%.02f",(float)value/1000000)+" MByte ";
        }else if(value>=1000){
            OutputString=String.format("%.02f",(float)value/1000)+" KByte ";
        }else{
            OutputString=value+" Byte ";
        }
        return OutputString;
    }

    /**
     * Copies the stored settings into the static fields. Field 1 is the user, 2 the password, 3
     * the location, 4 latency, 5 roaming, 6 and 7 the WiFi and mobile priorities, and 8 and 9 the
     * WiFi and mobile rates. It returns false without touching anything when the status is
     * "False".
     */
    public boolean LoadUPZFromAPP(){
        String[] UPZ={"","","","","","","","","",""};
        Log.d("MainActivity","Enter LoadUPZ");
        Log.d("ConfigActivity", "CheckUPZ  Internal Directory " + InternalDataPath);
        Object[] VPNSetting=CheckUPZ(InternalDataPath);
        UPZ[0]=(String)VPNSetting[0];
        if(UPZ[0].equals("False")){
            Log.d("ConfigActivity", "LoadUPZ  " + UPZ[0]);
            return false;
        }
        UPZ[1]=(String)VPNSetting[1];
        UPZ[2]=(String)VPNSetting[2];
        UPZ[3]=(String)VPNSetting[3];
        UPZ[4]=(String)VPNSetting[4];
        UPZ[5]=(String)VPNSetting[5];
        UPZ[6]=(String)VPNSetting[6];
        UPZ[7]=(String)VPNSetting[7];
        UPZ[8]=(String)VPNSetting[8];
        UPZ[9]=(String)VPNSetting[9];
        Log.d("ConfigActivity", "LoadUPZ  " + UPZ[0]);
        Log.d("ConfigActivity", "LoadUPZ  " + UPZ[1]);
        Log.d("ConfigActivity", "LoadUPZ  " + UPZ[3]);
        Log.d("ConfigActivity", "LoadUPZ  " + UPZ[4]);
        Log.d("ConfigActivity", "LoadUPZ  " + UPZ[5]);
        Log.d("ConfigActivity", "LoadUPZ  " + UPZ[6]);
        Log.d("ConfigActivity", "LoadUPZ  " + UPZ[7]);
        Log.d("ConfigActivity", "LoadUPZ  " + UPZ[8]);
        Log.d("ConfigActivity", "LoadUPZ  " + UPZ[9]);
        User_Name=UPZ[1];
        PWord=UPZ[2];
        Location=UPZ[3];
        // An empty numeric field keeps the current value. A non-numeric one makes Integer.valueOf
        // throw NumberFormatException.
        if(!UPZ[4].equals("")){
            Latency_Adjust=Integer.valueOf(UPZ[4]);
        }
        if(!UPZ[5].equals("")){
            Roaming_Algo=Integer.valueOf(UPZ[5]);
        }
        if(!UPZ[6].equals("")){
            SocketPriority[0]=Integer.valueOf(UPZ[6]);
        }
        if(!UPZ[7].equals("")){
            SocketPriority[1]=Integer.valueOf(UPZ[7]);
        }
        if(!UPZ[8].equals("")){
            WiFiRate=Integer.valueOf(UPZ[8]);
        }
        if(!UPZ[9].equals("")){
            MobileRate=Integer.valueOf(UPZ[9]);
        }
        Log.d("MainActivity","LoadUPZ  "+"User_Name "+ User_Name + "Location " + Location + "Latency_Adjust"+Latency_Adjust+"Roaming_Algo "+Roaming_Algo+ "WiFi_Priority "+SocketPriority[0] + "Mobile_Priority"+SocketPriority[1]+"WiFiRate "+WiFiRate+ "MobileRate "+MobileRate);
        return true;
    }

    /**
     * Returns the ten raw strings without changing any static setting. All ten are read even when
     * element 0 is "False".
     */
    public String[] GetUPZFromAPP(){
        String[] UPZ={"","","","","","","","","",""};

        Log.d("ConfigActivity", "CheckUPZ  Internal Directory " + InternalDataPath);
        Object[] VPNSetting=CheckUPZ(InternalDataPath);
        UPZ[0]=(String)VPNSetting[0];
        UPZ[1]=(String)VPNSetting[1];
        UPZ[2]=(String)VPNSetting[2];
        UPZ[3]=(String)VPNSetting[3];
        UPZ[4]=(String)VPNSetting[4];
        UPZ[5]=(String)VPNSetting[5];
        UPZ[6]=(String)VPNSetting[6];
        UPZ[7]=(String)VPNSetting[7];
        UPZ[8]=(String)VPNSetting[8];
        UPZ[9]=(String)VPNSetting[9];
        Log.d("ConfigActivity", "CheckUPZ  " + UPZ[0]);
        Log.d("ConfigActivity", "CheckUPZ  " + UPZ[1]);
        Log.d("ConfigActivity", "CheckUPZ  " + UPZ[3]);
        Log.d("ConfigActivity", "CheckUPZ  " + UPZ[4]);
        Log.d("ConfigActivity", "CheckUPZ  " + UPZ[5]);
        Log.d("ConfigActivity", "CheckUPZ  " + UPZ[6]);
        Log.d("ConfigActivity", "CheckUPZ  " + UPZ[7]);
        Log.d("ConfigActivity", "CheckUPZ  " + UPZ[8]);
        Log.d("ConfigActivity", "CheckUPZ  " + UPZ[9]);
        return UPZ;
    }

    public String WriteByteHistoryToAPP(){
        Log.d("ConfigActivity", "Write Bytes History to Internal Directory " + InternalDataPath);
        return WriteBytesHistory(InternalDataPath);
    }

    public String[] GetBytesHistoryFromAPP(){
        String[] BytesHistory={"","","",""};

        Log.d("ConfigActivity", "CheckBytes  Internal Directory " + InternalDataPath);
        Object[] BytesSetting=CheckBytesHistory(InternalDataPath);
        BytesHistory[0]=(String)BytesSetting[0];
        BytesHistory[1]=(String)BytesSetting[1];
        BytesHistory[2]=(String)BytesSetting[2];
        BytesHistory[3]=(String)BytesSetting[3];
        Log.d("ConfigActivity", "CheckBytesHistory  " + BytesHistory[0]);
        Log.d("ConfigActivity", "CheckBytesHistory  " + BytesHistory[1]);
        Log.d("ConfigActivity", "CheckBytesHistory  " + BytesHistory[2]);
        Log.d("ConfigActivity", "CheckBytesHistory  " + BytesHistory[3]);
        return BytesHistory;
    }

    public int CheckLastStopFromAPP(){
        int LastStopTime=CheckLastStopTime(InternalDataPath);
        Log.d("ConfigActivity", "Last Stop Time from now  " + LastStopTime);
        return LastStopTime;
    }

    /**
     * Writes only the user, password, location and latency, plus Version_ID. The rates, priorities
     * and roaming mode are written by ModifyUPZB4Start at start time.
     */
    public String ModifyUPZFromAPP(String USRNAME,String PW,String Location,String LatencyAdjust){
        Log.d("ConfigActivity", "ModifyUPZ  Internal Directory " + InternalDataPath);
        return ModifyUPZ(InternalDataPath,USRNAME,PW,Location,LatencyAdjust,Version_ID);
    }

    /**
     * Returns "FAIL" when no settings are stored, and otherwise whatever the native create result
     * is.
     */
    public String GetCreateResultFromAPP(){
        String ReceiveMsg="";
        String[] UPZSetting=GetUPZFromAPP();
        Log.d("ConfigActivity", "GetUPZFromAPP  " + UPZSetting[0]);
        if(UPZSetting[0].equals("False")){
            ReceiveMsg="FAIL";
        }else{
            ReceiveMsg=GetCreateResult();
        }
        return ReceiveMsg;
    }
    /**
     * The setters only change the static fields. The values reach the native side the next time
     * VPN_Start_Thread writes the settings file and starts a session.
     */
    public void SetRealtime(boolean realtime){
        RealTime=realtime;
        Log.d("ConfigActivity", "Set RealTime  " + RealTime);

    }
    /**
     * Integer.valueOf throws NumberFormatException on text that is not a number. The same applies
     * to the other string setters below.
     */
    public void SetRoaming_Algo(String Algo){
        Roaming_Algo=Integer.valueOf(Algo);
        Log.d("ConfigActivity", "Set Roaming_Algo  " + Roaming_Algo);

    }
    public void SetLatency_Adjust(String Adjust){
        Latency_Adjust=Integer.valueOf(Adjust);
        Log.d("ConfigActivity", "Set Latency_Adjust  " + Latency_Adjust);

    }
    public void SetLocation(String Location_Host){
        Location=Location_Host;
        Log.d("ConfigActivity", "Set Location  " + Location);

    }
    public void SetWiFi_Rate(String Rate){
        WiFiRate=Integer.valueOf(Rate);
        Log.d("ConfigActivity", "Set WiFi_Rate  " + WiFiRate);

    }
    public void SetMobile_Rate(String Rate){
        MobileRate=Integer.valueOf(Rate);
        Log.d("ConfigActivity", "Set Mobile_Rate  " + MobileRate);

    }


    public boolean GetRealtime(){
        Log.d("ConfigActivity", "Get RealTime  " + RealTime);
        return RealTime;
    }

    public String GetUser_Name(){
        Log.d("MainActivity", "Get User_Name  " + User_Name);
        return User_Name;
    }

    /**
     * Logs a fixed text, not the value.
     */
    public String GetPWord(){
        Log.d("MainActivity", "Get PassWord");
        return PWord;
    }

    /**
     * Numbers are returned as strings, matching the string setters.
     */
    public String GetRoaming_Algo(){
        Log.d("ConfigActivity", "Get Roaming_Algo  " + Roaming_Algo);
        return Integer.toString(Roaming_Algo);
    }

    public String GetLatency_Adjust(){
        Log.d("ConfigActivity", "Get Latency_Adjust  " + Latency_Adjust);
        return Integer.toString(Latency_Adjust);
    }
    public String GetLocation(){
        Log.d("ConfigActivity", "Get Location  " + Location);
        return Location;
    }
    public String GetWiFi_Rate(){
        Log.d("ConfigActivity", "Get WiFi_Rate  " + WiFiRate);
        return Integer.toString(WiFiRate);
    }
    public String GetMobile_Rate(){
        Log.d("ConfigActivity", "Get Mobile_Rate  " + MobileRate);

        return Integer.toString(MobileRate);
    }

    public int GetByteReceive(int SocketIndex){
        return ByteReceiveFromJNI(SocketIndex);
    }

    public int GetByteSent(int SocketIndex){
        return ByteSentFromJNI(SocketIndex);
    }



    /**
     * Ignores a loss that comes within 200 ms of the last accepted loss on the same link. The
     * timestamp moves only on accepted calls: losses at 1000, 1150 and 1300 ms are accepted,
     * rejected (150 ms) and accepted (300 ms since 1000). SocketIndex must be 0 or 1.
     */
    public boolean NetworkChangeUpdateFromCallBackLoss_V_2(int SocketIndex){
        Log.d("NetworkChangeUpdate Network ",SocketIndex+" connect is Lost\n");
        long Now=Instant.now().toEpochMilli();
        long TimePass=Now-TimeGetCallBackLoss[SocketIndex];
        if(TimePass<200){
            Log.d("NetworkChangeUpdate Network ",SocketIndex+"get call back too quick "+TimePass+"\n");
            return false;
        }else{
            TimeGetCallBackLoss[SocketIndex]= Now;
        }
        Log.d("NetworkChangeUpdate","Network "+SocketIndex+"lost \n");
        UpdateNewSocketLoss(SocketIndex);
        return true;
    }

    /**
     * Uses the same 200 ms debounce, with its own timestamps. It then gets a new native socket,
     * binds it to the given network so that its traffic leaves through that link, and passes it to
     * the native side.
     */
    public boolean NetworkChangeUpdateFromCallBack_V_2(Network mNetwork, int SocketIndex){
        Log.d("NetworkChangeUpdate V 2: Network ",SocketIndex+" connect is True\n");
        long Now=Instant.now().toEpochMilli();
        long TimePass=0;
        if (SocketIndex==0){
            TimePass=Now-TimeGetCallBack[0];
            if(TimePass<200){
                Log.d("NetworkChangeUpdate Network ",SocketIndex+"get call back too quick "+TimePass+"\n");
                return false;
            }else{
                TimeGetCallBack[0]= Now;
            }
        }
        else if (SocketIndex==1){
            TimePass=Now-TimeGetCallBack[1];
            if(TimePass<200){
                Log.d("NetworkChangeUpdate Network ",SocketIndex+"get call back too quick "+TimePass+"\n");
                return false;
            }else{
                TimeGetCallBack[1]= Now;
            }
        }
        socketID[SocketIndex]=stringFromJNI();
        FileDescriptor netFd = new FileDescriptor();
        try{
            Log.d("NetworkChangeUpdate","new  socketfd = "+socketID[SocketIndex]);
            // wrap the native socket fd so it can be bound to this network
            Field field = FileDescriptor.class.getDeclaredField("descriptor");
            field.setAccessible(true);
            field.setInt(netFd, socketID[SocketIndex]);
            if (field != null) {
                mNetwork.bindSocket(netFd);
                // The native side gets the descriptor only after the bind has succeeded.
                UpdateNewSocket(SocketIndex,socketID[SocketIndex]);
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A foreground VPN service. Each start begins the native session, waits for an address and
     * then builds the tunnel interface.
     */
    public static class MyVpnService extends VpnService {
        public static final String CHANNEL_ID = "ForegroundServiceChannel";

        private Thread mThread;

        /**
         * Stays null until the tunnel is established, and onDestroy closes it only if it was set.
         */
        private ParcelFileDescriptor mInterface;
        String TAG="MobileDual";
        /**
         * Built once when the service object is created. The interface setup below uses it.
         */
        VpnService.Builder builder = new VpnService.Builder();

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // The system restarts a sticky service with no intent after the process died. The
            // setup that the app made is gone with it, so the service stops instead.
            if (intent == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // Text shown in the notification. It is null when the extra is missing.
            String input = intent.getStringExtra("inputExtra");
            createNotificationChannel();
            Intent NotificationIntent = null;
            try {
                NotificationIntent = new Intent(this, Class.forName("com.ZalreVio.DoubLinks.NotificationWindow"));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            PendingIntent pendingIntent = null;
            // From Android 12, a PendingIntent must state whether it is mutable, so FLAG_MUTABLE
            // is passed there. Older versions use FLAG_ONE_SHOT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, 0,
                        NotificationIntent,PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0,
                        NotificationIntent, PendingIntent.FLAG_ONE_SHOT);
            }

            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("Foreground Service")
                    .setContentText(input)
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setContentIntent(pendingIntent)
                    .build();
            // Shows notification id 1 and makes this a foreground service for as long as the
            // tunnel runs.
            startForeground(1, notification);
            // The native session starts before the poll loop, which then waits for the address
            // that session reports.
            VPN_Start_Thread(0);
            Log.d(TAG,"MyVpnService start !!!");

            mThread=new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String IP = "";
                        boolean VPNEstablished=false;
                        boolean GetIP=false;
                        // The first wait is 1000 ms, so the address is polled once a second until
                        // it arrives.
                        int times = 1000;
                        // poll the native side for the tunnel address, then set up the interface once
                        while (true) {
                            Thread.sleep(times);
                            // Each of the three failure strings sets its flag and ends the thread.
                            // VPNIPNOTREADY keeps polling, and any other string is taken as the
                            // address.
                            if(!GetIP){
                                IP = GetJNIIP();
                                if(IP.equals("VPNAUTHFAIL")){
                                    AUTH_FAIL=true;
                                    Log.d(TAG, "AUTH_FAIL");
                                    break;
                                }else if(IP.equals("VPNREADUPZFAIL")){
                                    READUPZ_FAIL=true;
                                    Log.d(TAG, "AUTH_FAIL");
                                    break;
                                }else if(IP.equals("VPNALLOCATEFAIL")){
                                    ALLOCATE_FAIL=true;
                                    Log.d(TAG,"ALLOCATE_FAIL");
                                    break;
                                }else if(!IP.equals("VPNIPNOTREADY")) {
                                    GetIP = true;
                                }
                            }
                            if(!VPNEstablished&&GetIP) {
                                mInterface = builder.setSession("MyVPNService")
                                        .addAddress(IP, 24)
                                        .addDnsServer("8.8.8.8")
                                        .addRoute("0.0.0.0", 0)
                                        .establish();
                                // Protecting both link sockets keeps the session's own packets out
                                // of the tunnel, so they do not loop back into it.
                                protect(socketID[0]);
                                protect(socketID[1]);
                                // VPNEstablished makes the interface setup run only once. The sleep
                                // then rises to 5,000,000 ms (about 83 minutes), so the loop idles
                                // until onDestroy interrupts it and the InterruptedException ends
                                // the thread.
                                VPNEstablished=true;
                                int fd = mInterface.getFd();
                                Log.d(TAG, "Got VPN Done");
                                SetJNIFD(fd);
                                CREATE_VPN = true;
                                times=5000000;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mThread.start();
            // START_STICKY makes the system restart the service after it is killed. The
            // null-intent check at the top handles that restart.
            return START_STICKY;
        }

        @Override
        public void onDestroy() {
            if (mThread != null) {
                mThread.interrupt();
            }
            // The native session stops using the tunnel before it is closed, and then ends.
            if (mInterface != null) {
                SetJNIFD(-1);
                try {
                    mInterface.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            super.onDestroy();
            mInstanceActivity = null;
        }

        /**
         * Channels exist only from Android 8, so older versions skip this step. The channel is
         * created with IMPORTANCE_NONE.
         */
        private void createNotificationChannel() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel serviceChannel = new NotificationChannel(
                        CHANNEL_ID,
                        "Foreground Service Channel",
                        NotificationManager.IMPORTANCE_NONE
                );
                NotificationManager manager = getSystemService(NotificationManager.class);
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

}
