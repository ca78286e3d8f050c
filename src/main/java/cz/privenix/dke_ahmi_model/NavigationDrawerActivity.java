/*
 * Connects the phone to a model's Wi-Fi network, fills two spinners from string-array resources,
 * and sends short hex commands to the model over TCP when the user picks a spinner entry or taps
 * the floating button. The public int fields hold the resource IDs of the current device's arrays;
 * the drawer handler reassigns them and then re-runs the Wi-Fi setup and spinner setup. Listeners
 * and the button look these arrays up again at event time, so a switch changes what every later
 * send uses. Each send is a ClientSendMess task that parses a hex command and a hex value string
 * and writes one four-byte frame per value byte.
 */
package cz.privenix.dke_ahmi_model;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This app sends messages to models via TCP.
 */
public class NavigationDrawerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Created in initSpinners and replaced each time it runs, so each device switch gets new
     * adapters and listeners.
     */
    Spinner spinner1, spinner2;
    ArrayAdapter<CharSequence> adapter1, adapter2;
    /**
     * Resource IDs for the active device; onNavigationItemSelected swaps them between the Device1
     * and Device2 sets.
     */
    public int spinnerList1 = R.array.Device1_spinnerList1;
    public int spinnerList2 = R.array.Device1_spinnerList2;
    /**
     * Array read by index: 0 is the SSID, 1 the passphrase, 2 the security kind ("WEP", "WPA" or
     * "OPEN"), and 3 the host that ClientSendMess connects to.
     */
    public int info = R.array.Device1_info;
    /**
     * Hex value strings indexed by selection position: iopeBitList serves spinner2 and
     * iopeBitsList serves spinner1. Every two hex digits in an entry become one sent byte.
     */
    public int iopeBitList = R.array.Device1_iopeBitNum;
    public int iopeBitsList = R.array.Device1_iopeBitsNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    // Sends command C4 with value 02 to port 5000 of info[3], which is a single
                    // frame of bytes 03 01 C4 02.
                    ClientSendMess clientSendMess = new ClientSendMess(getResources().getStringArray(info)[3], 5000, "C4", "02");
                    clientSendMess.execute();
                }
            });
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            // The toggle links the drawer to the action bar, and syncState sets its indicator to
            // match whether the drawer is open.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        // Both calls use the resource IDs held in the fields, which start as the Device1 set.
        initWifi();
        initSpinners();
        }

    /**
     * for localization
     */
    public void setLocale(String lang) {
        // Changes the resource configuration, then starts a new instance and finishes this one, so
        // layouts and strings reload in the new language.
        Locale myLocale = new Locale (lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        Intent refresh = new Intent(this, NavigationDrawerActivity.class);
        startActivity(refresh);
        finish();
    }

    private void longToast(String text){
        // Keeps a short toast on screen for longer by showing it again on each one-second tick of
        // a nine-second timer and once more when the timer finishes.
        final Toast tag = Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT);
        tag.show();
        new CountDownTimer(9000, 1000)
        {
            public void onTick(long millisUntilFinished) {tag.show();}
            public void onFinish() {tag.show();}
        }.start();
    }

    private void initWifi(){
        // Reads the current info array, so after a device switch this joins that device's network.
        final String networkSSID = getResources().getStringArray(info)[0];
        final String networkPass = getResources().getStringArray(info)[1];
        String encrypt= getResources().getStringArray(info)[2];

        Toast.makeText(getBaseContext(),getResources().getString(R.string.wifi_connect)+networkSSID, Toast.LENGTH_SHORT).show();
        final WifiConfiguration conf = new WifiConfiguration();
        // The SSID, WEP key and pre-shared key are wrapped in double quotes, which
        // WifiConfiguration reads as ASCII text rather than hex.
        conf.SSID = "\"" + networkSSID + "\"";

        // These checks are independent string matches. A security value outside the three kinds
        // leaves conf with only the SSID set.
        if(encrypt.equals("WEP"))
        {
            conf.wepKeys[0] = "\"" + networkPass + "\"";
            conf.wepTxKeyIndex = 0;
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        }
        if(encrypt.equals("WPA"))
        {
            conf.preSharedKey = "\""+ networkPass +"\"";
        }
        if(encrypt.equals("OPEN"))
        {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

//    Wifi connect
        new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Turns Wi-Fi on and adds the network. It then finds the first
                            // configured entry with the same quoted SSID, disconnects, enables
                            // that entry (true disables the others) and reconnects. Any exception
                            // in this block ends in a long toast.
                            WifiManager wifi = (WifiManager) getSystemService(getBaseContext().WIFI_SERVICE);
                            wifi.setWifiEnabled(true);
                            wifi.addNetwork(conf);
                            List<WifiConfiguration> list = wifi.getConfiguredNetworks();
                            for( WifiConfiguration ii : list ) {
                                if(ii.SSID != null && ii.SSID.equals("\"" + networkSSID + "\"") ) {
                                    wifi.disconnect();
                                    wifi.enableNetwork(ii.networkId, true);
                                    wifi.reconnect();
                                    break;
                                }
                            }
                        }catch(Exception e){
                            longToast(getResources().getString(R.string.wifi_error));
                        }
                    }
                });
            }
        }.start();
    }

    private void wifiToast( List<WifiConfiguration> list){
        // Builds one string with every SSID, each followed by a quote character, and shows it in a
        // long toast.
        String print = "";
        for( WifiConfiguration ii : list ) {
            print += ii.SSID+"\"";
        }
        Toast.makeText(getBaseContext(),"Seznam wifi: "+print, Toast.LENGTH_LONG).show();
    }

    private void initSpinners(){
//    Init spinner on the UI thread
        new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //    Spinner with patro list
                        spinner1 = (Spinner) findViewById(R.id.content_navigation_spinner1);
                        // The adapter is built from whichever spinnerList1 resource is current
                        // when this runs.
                        adapter1 = ArrayAdapter.createFromResource(getBaseContext(), spinnerList1, R.layout.support_simple_spinner_dropdown_item);
                        adapter1.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                        spinner1.setAdapter(adapter1);
                        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // For an ArrayAdapter the item id equals its position, so choosen
                                // is the index into both the adapter and iopeBitsNum.
                                int choosen = (int) parent.getSelectedItemId();
                                String[] iopeBitsNum = getResources().getStringArray(iopeBitsList);
                                String[] device = getResources().getStringArray(info);
                                String text = parent.getAdapter().getItem(choosen).toString();
                                // Position 0 means all lights off and sends C3 00. Any other
                                // position sends C1 with the hex string at the same index. For
                                // example, an entry "0102" would send two frames: 03 01 C1 01,
                                // then 03 01 C1 02.
                                if (choosen == 0){
                                    Toast.makeText(getBaseContext(), "Vše zhasnuto.", Toast.LENGTH_LONG).show();
                                    ClientSendMess clientSendMess = new ClientSendMess(device[3], 5000, "C3", "00");
                                    clientSendMess.execute();
                                } else{
                                    Toast.makeText(getBaseContext(), "Patro " + text + " vybráno.", Toast.LENGTH_LONG).show();
                                    ClientSendMess clientSendMess = new ClientSendMess(device[3], 5000, "C1", iopeBitsNum[choosen]);
                                    clientSendMess.execute();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        // The second spinner follows the same rules as the first, but takes its
                        // values from iopeBitList.
                        spinner2 = (Spinner) findViewById(R.id.content_navigation_spinner2);
                        adapter2 = ArrayAdapter.createFromResource(getBaseContext(), spinnerList2, R.layout.support_simple_spinner_dropdown_item);
                        adapter2.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                        spinner2.setAdapter(adapter2);

                        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // The position again indexes the adapter and the value array, so
                                // spinnerList2 and iopeBitList must stay the same length and in
                                // the same order.
                                int choosen = (int) parent.getSelectedItemId();
                                String[] device = getResources().getStringArray(info);
                                String[] iopeBitNum = getResources().getStringArray(iopeBitList);
                                String text = parent.getAdapter().getItem(choosen).toString();
                                if (choosen == 0){
                                    Toast.makeText(getBaseContext(), "Vše zhasnuto.", Toast.LENGTH_LONG).show();
                                    ClientSendMess clientSendMess = new ClientSendMess(device[3], 5000, "C3", "00");
                                    clientSendMess.execute();
                                } else{
                                    Toast.makeText(getBaseContext(), "Byt " + text + " vybran.", Toast.LENGTH_LONG).show();
                                    ClientSendMess clientSendMess = new ClientSendMess(device[3], 5000, "C1", iopeBitNum[choosen]);
                                    clientSendMess.execute();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                    }
                });
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        // Closes an open drawer first. The default back action runs only when the drawer exists
        // and is closed. If the drawer view is missing, back does nothing.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Stays false, so the item is not shown as selected, unless the layout, all six images and
        // the drawer are found. If any of them is missing, no action runs.
        boolean done = false;
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Resources res = getResources();
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.content_navigation_layout);
        if (layout != null) {
            ImageView image1 = (ImageView) findViewById(R.id.content_navigation_image1);
            if ( image1 != null ) {
                ImageView image2 = (ImageView) findViewById(R.id.content_navigation_image2);
                if ( image2 != null ) {
                    ImageView image3 = (ImageView) findViewById(R.id.content_navigation_image3);
                    if ( image3 != null ) {
                        ImageView image4 = (ImageView) findViewById(R.id.content_navigation_image4);
                        if (image4 != null) {
                            ImageView imageApp = (ImageView) findViewById(R.id.content_navigation_imageApp);
                            if (imageApp != null) {
                                ImageView imageCustomer = (ImageView) findViewById(R.id.content_navigation_imageCustomer);
                                if (imageCustomer != null) {
                                    // Model 1 restores the Device1 arrays and also resets the
                                    // background and first image. Model 2 swaps only the arrays,
                                    // so the pictures stay as they are. Models 3 and 4 and share
                                    // only close the drawer. Connection re-joins the current
                                    // device's network.
                                    if (id == R.id.nav_model1) {
                                        spinnerList1 = R.array.Device1_spinnerList1;
                                        spinnerList2 = R.array.Device1_spinnerList2;
                                        info = R.array.Device1_info;
                                        iopeBitList = R.array.Device1_iopeBitNum;
                                        iopeBitsList = R.array.Device1_iopeBitsNum;
                                        layout.setBackground(res.getDrawable(R.drawable.content_back1));
                                        image1.setImageDrawable(res.getDrawable(R.drawable.content_menu1_text1));
                                        initWifi();
                                        initSpinners();
                                    } else if (id == R.id.nav_model2) {
                                        spinnerList1 = R.array.Device2_spinnerList1;
                                        spinnerList2 = R.array.Device2_spinnerList2;
                                        info = R.array.Device2_info;
                                        iopeBitList = R.array.Device2_iopeBitNum;
                                        iopeBitsList = R.array.Device2_iopeBitsNum;
                                        initWifi();
                                        initSpinners();
                                    } else if (id == R.id.nav_model3) {
                                    } else if (id == R.id.nav_model4) {
                                    } else if (id == R.id.nav_share) {
                                    } else if (id == R.id.nav_connection) {
                                        initWifi();
                                    }
                                    // Closing the drawer is what makes the handler return true.
                                    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                                    if (drawer != null) {
                                        drawer.closeDrawer(GravityCompat.START);
                                        done = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return done;
    }

    /**
     * Sends an Ammi command with its value bytes over TCP.
     */
    public class ClientSendMess extends AsyncTask<Void, Void, Void> {
        /**
         * Host and port to connect to, a hex command, a hex value string, and error text collected
         * for display.
         */
        String dstAddress;
        int dstPort;
        String ammiCommand;
        /**
         * Starts empty. Any non-empty text after the run counts as a failure and is shown in
         * onPostExecute.
         */
        String response = "";
        String ammiValue;

        ClientSendMess(String address, int port, String command, String value){
            dstAddress = address;
            dstPort = port;
            ammiCommand = command;
            ammiValue = value;
        }

        @SuppressLint("WrongThread")
        @Override
        protected Void doInBackground(Void... arg0) {
            Socket socket = null;
            try {
                // The command is parsed as hex; "C4", for example, becomes 196, and writeByte
                // later sends its low eight bits. The value is read two characters at a time, so
                // "0102" gives valueInt {1, 2} and pocetByte 2.
                int commandInt =  Integer.parseInt(ammiCommand,16);
                int pocet = ammiValue.length();
                int pocetByte = 0;
                // The value string must have an even number of hex digits. An empty value gives no
                // frames, but the socket is still opened.
                int valueInt[] = new int[(pocet/2)];
                for(int index = 0; index < pocet; index+=2){
                    valueInt[pocetByte] = Integer.parseInt(ammiValue.substring(index,index+2),16);
                    pocetByte++;
                }
                // The socket is opened only after parsing, so a value that fails to parse means no
                // connection attempt is made.
                socket = new Socket(dstAddress, dstPort);
                DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
                if ( ammiCommand !=null) {
                    for (int odesli = 0; odesli < pocetByte; odesli++) {
                        // Each frame is four bytes: 3, 1, the command byte and one value byte. The
                        // task pauses 250 ms between frames.
                        dataOutputStream.writeByte(3);
                        dataOutputStream.writeByte(1);
                        dataOutputStream.writeByte(commandInt);
                        dataOutputStream.writeByte(valueInt[odesli]);
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            Toast.makeText(getBaseContext(), "Sleep: " + e.toString(), Toast.LENGTH_LONG).show();
                            // Sets the thread's interrupt flag again so it is not lost after the
                            // catch.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            } catch (UnknownHostException e) {
                // Failures are added to response in the background; the text is shown later on the
                // UI thread.
                response += " UnknownHostException: " + e.toString();
            } catch (IOException e) {
                response += " Komunikace s modelem selhala, zkontrolujte připojení k wi-fi modelu. ";
            } finally {
                // The socket is closed whether the writes succeed or fail. An error while closing
                // is only printed.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty response means every frame was written, so no toast appears.
            if (!response.equals("")) {
                Toast.makeText(getBaseContext(), response, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }

}
}
