/*
 * An Android screen that reads a device's network settings over a TCP connection, shows them in
 * editable fields, checks the user's edits and writes them back. onCreate starts a worker thread
 * with getORset set to 1, and the save button starts another with getORset set to 2. Both threads
 * run connectSocket, which logs in and then feeds received bytes through OnReceiveDataPackage into
 * onReceive; onReceive answers the device's TLV messages and posts result codes to handler, which
 * updates the views on the main thread. The worker thread, a watchdog Timer and the main thread
 * share isSocket, getORset, getChannelTime and the socket and buffer fields, and the activity
 * clears isSocket to end an exchange.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.video.h264.EyeProtocolPacker;
import com.video.h264.GlobalUtil;
import com.video.h264.SqlHelper;

import syririo.device.EyeDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

public class NetWorkPage extends Activity {
    private String[] IPmodesp;
    /**
     * Labels for the bandwidth spinner. Index 0..3 maps to the bitrate values 32, 64, 96 and 128
     * in both handler and GetViewDate, so reordering this array breaks both mappings.
     */
    private String[] bitratesp = new String[] { "2.5G", "2.75G", "3G", "wifi" };
    private Spinner IPMode_sp;
    private Spinner bitrate_sp;
    EditText DeviceID_ed;
    EditText hostIP_ed;
    EditText gateway_ed;
    EditText dnsServer_ed;
    EditText dnsServer2_ed;
    EditText subnetMask_ed;
    EditText tcpPort_ed;
    EditText udpPort_ed;
    EditText httpPort_ed;
    EditText mobilePort_ed;
    EditText mac_ed;
    EditText hostName_ed;
    private String server;
    private boolean getChannel;
    private Button saveButton_network;
    private Button home_back_network;
    /**
     * data_Buf is used as a byte queue: bytes from m_DataBufReadIndex up to m_DataBufWriteIndex
     * are received but not yet parsed, and both indices drop back to 0 when the buffer is
     * compacted or reset.
     */
    private int m_DataBufReadIndex = 0;
    private int m_DataBufWriteIndex = 0;
    /**
     * 10 * 1024 bytes, so data_Buf holds 30 * 10240 = 307200 bytes, the limit OnReceiveDataPackage
     * checks before it appends.
     */
    private final int MAXSIZE = 10 * 1024;
    private byte[] data_Buf = new byte[MAXSIZE * 30];
    /**
     * The socket of the newest exchange. connectSocket compares it with its own local socket so an
     * older read loop stops and stays silent once a newer exchange has replaced it.
     */
    Socket socket = null;
    boolean isLoginErr = false;
    InputStream m_Input = null;
    OutputStream m_Output = null;
    InputStream mReceInput;
    OutputStream mSendOutput;
    /**
     * Sequence number for outgoing packets. It is post-incremented on every packet built,
     * including the log line in onReceive, and it is never reset, so it keeps counting across the
     * get and set exchanges.
     */
    private int m_sequence = 1;
    /**
     * Byte count of the packet header that comes before the TLVs in each packet; onReceive skips
     * it when it reads TLV headers and when it finishes a packet.
     */
    int OWSPACKETSIZE = 8;
    /**
     * Byte count of each TLV header (type and length); a TLV takes this many bytes plus tlv_len.
     */
    int TVLHEADERSIZE = 4;
    /**
     * True while an exchange is running. The read loops, the watchdog timers and every handler
     * case except the get-success case check it, and clearing it ends the exchange.
     */
    boolean isSocket = true;
    private int IPmodeSIGN = 0;// IP mode
    private int BitrateSIGN = 0;// bandwidth
    /**
     * Direction of the current exchange: 1 reads the configuration, 2 writes it. It picks the
     * failure code and what onReceive sends after TLV type 39 or 40.
     */
    int getORset = 1;
    String autoString;
    String autoIp;
    String autoUser;
    String autoPass;
    int getport;
    byte[] deviceNames = new byte[] { 0x01, 0x02, 0x03 };
    public byte[] tempBuf;
    /**
     * Result codes posted to handler; the timers and every failure path send the code that matches
     * getORset.
     */
    final int GETCOLORCOFISUCC = 0x0b;
    final int GETCOLORCOFIFAIL = 0x0c;
    final int SETCOLORCOFISUCC = 0x15;
    final int SETCOLORCOFIFAIL = 0x16;
    /**
     * Tick counter for the watchdog timer that is currently scheduled; each start of an exchange
     * resets it to 0.
     */
    int getChannelTime = 0;
    String current = null;
    int comefrom = 0;
    /**
     * Channel number sent in the configuration request.
     */
    int ChanIndex = 1;
    SqlHelper sqlHelper;
    EyeDeviceInfo deviceInfo;
    /**
     * Octets of each dotted address that GetViewDate parses. onReceive reads them when it builds
     * the write packet, so they must be set before getORset becomes 2.
     */
    int Ipleaf1;
    int Ipleaf2;
    int Ipleaf3;
    int Ipleaf4;
    int dnsServerleaf1;
    int dnsServerleaf2;
    int dnsServerleaf3;
    int dnsServerleaf4;
    int dnsServer2leaf1;
    int dnsServer2leaf2;
    int dnsServer2leaf3;
    int dnsServer2leaf4;
    int subnetMaskDataleaf1;
    int subnetMaskDataleaf2;
    int subnetMaskDataleaf3;
    int subnetMaskDataleaf4;
    int gatewayleaf1;
    int gatewayleaf2;
    int gatewayleaf3;
    int gatewayleaf4;
    String DeviceNameData;
    String hostIpData;
    String dnsServerData;
    String dnsServer2Data;
    String subnetMaskData;
    String gatewayData;
    short tcpPort;
    short udpPort;
    short httpPort;
    short mobilePort;
    String macData;
    byte[] mac;
    /**
     * bitrateData and IPModeData hold the decoded bandwidth value (32/64/96/128) and IP mode
     * (0..2). They are filled from the device reply or from the spinners and then cast to single
     * bytes in the write packet.
     */
    byte bitrate;
    byte IPMode;
    long bitrateData;
    int IPModeData;
    int tcpPortData;
    int udpPortData;
    int httpPortData;
    int mobilePortData;
    int deviceId = 0;// device ID
    byte[] hostName;// device name
    String hostNameData;
    String dataDeviceName;
    int hdOverwrite1 = 1;
    int videoFormat2 = 2;
    int language1 = 1;
    int dateFormat = 1;
    int timeFormat = 2;
    byte dataDateFormat;
    byte dataTimeFormat;
    byte datahdOverwrite;
    byte datavideoFormat;
    byte datalanguage;
    int alarmCount;
    int alarmOpen;
    /**
     * Starts as 32 zero bytes and is replaced by the raw hostName array of the last network reply.
     */
    byte[] hostnameDate = new byte[32];
    private byte[] hostIp = new byte[4];
    private byte[] dnsServer = new byte[4];
    private byte[] subnetMask = new byte[4];
    private byte[] gateway = new byte[4];
    /**
     * The progress dialog of the running exchange; every result case in handler cancels it.
     */
    private ProgressDialog zoomProgressDialog = null;
    private ProgressDialog zoomProgressDialog1 = null;
    // message codes for input errors
    final int DeviceIDERROR = 0x65;
    /**
     * Each error code picks one toast in ToastHandler; GetViewDate reports only the first check
     * that fails.
     */
    final int hostIpERROR = 0x66;
    final int hostNameERROR = 0x67;
    final int dnsServerERROR = 0x68;
    final int dnsServer2ERROR = 0x69;
    final int subnetMaskERROR = 0x6a;
    final int tcpPortERROR = 0x6b;
    final int udpPortERROR = 0x6c;
    final int httpPortERROR = 0x6d;
    final int mobilePortERROR = 0x6e;
    final int macERROR = 0x6f;
    final int bitrateERROR = 0x70;
    final int IPModeERROR = 0x71;
    final int gatewayERRPOR = 0x72;
    String inforText;

    /**
     * Turns validation codes from GetViewDate into toasts. With GlobalUtil.TSEE the TCP and UDP
     * port errors use the RTSP and PTZ texts, to match the relabelled fields. bitrateERROR and
     * IPModeERROR share the servernull text, and unknown codes are ignored.
     */
    Handler ToastHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            int what = msg.what;
            switch (what) {
            case DeviceIDERROR:
                Toast.makeText(NetWorkPage.this, NetWorkPage.this.getString(R.string.deviceerror), Toast.LENGTH_SHORT).show();
                break;
            case hostIpERROR:
                Toast.makeText(NetWorkPage.this, NetWorkPage.this.getString(R.string.hostiperror), Toast.LENGTH_SHORT).show();
                break;
            case hostNameERROR:
                Toast.makeText(NetWorkPage.this, R.string.hostName_err, Toast.LENGTH_SHORT).show();
                break;
            case dnsServerERROR:
                Toast.makeText(NetWorkPage.this, NetWorkPage.this.getString(R.string.dnsservererror), Toast.LENGTH_SHORT)
                        .show();
                break;
            case dnsServer2ERROR:
                Toast.makeText(NetWorkPage.this, NetWorkPage.this.getString(R.string.dnsserver2error), Toast.LENGTH_SHORT)
                        .show();
                break;
            case subnetMaskERROR:
                Toast.makeText(NetWorkPage.this, NetWorkPage.this.getString(R.string.subnetmaskerror), Toast.LENGTH_SHORT)
                        .show();
                break;
            case tcpPortERROR:
                Toast.makeText(NetWorkPage.this, NetWorkPage.this.getString(GlobalUtil.TSEE ? R.string.rtsperror : R.string.tcperror),
                        Toast.LENGTH_SHORT).show();
                break;
            case udpPortERROR:
                Toast.makeText(NetWorkPage.this, NetWorkPage.this.getString(GlobalUtil.TSEE ? R.string.ptzerror : R.string.udperror),
                        Toast.LENGTH_SHORT).show();
                break;
            case httpPortERROR:
                Toast.makeText(NetWorkPage.this, NetWorkPage.this.getString(R.string.httperror), Toast.LENGTH_SHORT).show();
                break;
            case mobilePortERROR:
                Toast.makeText(NetWorkPage.this, NetWorkPage.this.getString(R.string.moblieerror), Toast.LENGTH_SHORT).show();
                break;
            case macERROR:
                Toast.makeText(NetWorkPage.this, NetWorkPage.this.getString(R.string.macerror), Toast.LENGTH_SHORT).show();
                break;
            case bitrateERROR:
                Toast.makeText(NetWorkPage.this, NetWorkPage.this.getString(R.string.servernull), Toast.LENGTH_SHORT).show();
                break;
            case IPModeERROR:
                Toast.makeText(NetWorkPage.this, NetWorkPage.this.getString(R.string.servernull), Toast.LENGTH_SHORT).show();
                break;
            case gatewayERRPOR:
                Toast.makeText(NetWorkPage.this, NetWorkPage.this.getString(R.string.gatewayerror), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Runs on the main thread that created the activity, so it is the only place where worker and
     * timer results touch views. The worker thread's values (DeviceNameData, hostIpData and so on)
     * must already be stored when the message is sent.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int what = msg.what;
            switch (what) {
            // Clearing isSocket ends the read loop in connectSocket and makes the watchdog cancel
            // itself on its next tick. This case does not check isSocket first, so every network
            // reply shows its values again.
            case GETCOLORCOFISUCC:
                isSocket = false;
                System.out.println("GETCOLORCOFISUCC");
                Log.i("", "Doing TeXT Setting");
                DeviceID_ed.setText(DeviceNameData + "");
                hostIP_ed.setText(hostIpData);
                gateway_ed.setText(gatewayData);
                dnsServer_ed.setText(dnsServerData);
                dnsServer2_ed.setText(dnsServer2Data);
                subnetMask_ed.setText(subnetMaskData);
                tcpPort_ed.setText(tcpPortData + "");
                udpPort_ed.setText(udpPortData + "");
                httpPort_ed.setText(httpPortData + "");
                mobilePort_ed.setText(mobilePortData + "");
                mac_ed.setText(macData);
                System.out.println("bitrateData" + bitrateData);
                System.out.println("IPModeData" + IPModeData);
                // Reverse of the mapping in GetViewDate: 32 gives index 0, 64 gives 1, 96 gives 2,
                // 128 gives 3; any other value leaves the spinner as it was.
                if (bitrateData == 32) {
                    System.out.println("bitrateData" + bitrateData);
                    bitrate_sp.setSelection(0);
                } else if (bitrateData == 64) {
                    System.out.println("bitrateData" + bitrateData);
                    bitrate_sp.setSelection(1);
                } else if (bitrateData == 96) {
                    System.out.println("bitrateData" + bitrateData);
                    bitrate_sp.setSelection(2);
                } else if (bitrateData == 128) {
                    System.out.println("bitrateData" + bitrateData);
                    bitrate_sp.setSelection(3);
                }
                // The IP mode value is used directly as the spinner index: 0 no mode, 1 static, 2
                // DHCP, in the order of IPmodesp.
                IPMode_sp.setSelection(Integer.parseInt(IPModeData + ""));
                if (zoomProgressDialog != null) {
                    zoomProgressDialog.cancel();
                }
                Toast.makeText(NetWorkPage.this, NetWorkPage.this.getString(R.string.getnetworks), Toast.LENGTH_SHORT)
                        .show();
                break;
            // Acts only while isSocket is still set, so a late timeout or socket error after a
            // success is ignored. A failed read closes the screen, since there are no values to
            // edit.
            case GETCOLORCOFIFAIL:
                if (isSocket) {
                    isSocket = false;
                    if (zoomProgressDialog != null) {
                        zoomProgressDialog.cancel();
                    }
                    Toast.makeText(NetWorkPage.this, NetWorkPage.this.getString(R.string.getnetworkf), Toast.LENGTH_SHORT)
                            .show();
                    finish();
                }
                break;
            // A successful write closes the screen; a failed write keeps it open with the user's
            // values, so the user can try again.
            case SETCOLORCOFISUCC:
                if (isSocket) {
                    isSocket = false;
                    if (zoomProgressDialog != null) {
                        zoomProgressDialog.cancel();
                    }
                    Toast.makeText(NetWorkPage.this, NetWorkPage.this.getString(R.string.setnetworks), Toast.LENGTH_SHORT)
                            .show();
                    finish();
                }
                break;
            case SETCOLORCOFIFAIL:
                if (isSocket) {
                    isSocket = false;
                    if (zoomProgressDialog != null) {
                        zoomProgressDialog.cancel();
                    }
                    Toast.makeText(NetWorkPage.this, NetWorkPage.this.getString(R.string.setnetworkf), Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            default:
                break;

            }
        }
    };

    int timer = 0;

    /**
     * Sets up a full-screen window, starts reading the configuration in the background, arms the
     * timeout watchdog and wires the form. The handler cannot run before onCreate returns, so the
     * views found below are ready before any reply is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("doing onCreate");

        // requestWindowFeature must come before setContentView or the framework throws, which is
        // why every window setting is done first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        setContentView(R.layout.network);
        // The device to configure comes from the starting intent; connectSocket reads its host,
        // port, user and password, and may change its second host.
        deviceInfo = (EyeDeviceInfo) getIntent().getSerializableExtra("deviceInfo");
        current = getIntent().getStringExtra("current");
        // The order must match the device's IP mode values, because handler selects this spinner
        // by the raw mode number.
        IPmodesp = new String[] { getString(R.string.no_mode), getString(R.string.Static), getString(R.string.dhcp) };// IP modes
        Log.i("", "获取网络配置");
        // The dialog stays up until handler gets a success or failure code for the read.
        zoomProgressDialog = ProgressDialog.show(NetWorkPage.this, this.getText(R.string.wait),
                this.getString(R.string.getnetworking), true);

        // Network work runs off the main thread; getORset is set to 1 inside the thread, right
        // before connectSocket reads it.
        new Thread() {
            public void run() {
                System.out.println("doing 获取网络配置中");
                getORset = 1;
                NetWorkPage.this.getColorConfi();
            }
        }.start();
        // reports a failure if no answer came within three timer ticks
        final Timer timer = new Timer();
        // The task first runs at once and then every 10 seconds, so the third tick, and the
        // timeout message, comes about 20 seconds after the start (ticks at 0, 10 and 20 s).
        getChannelTime = 0;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Once an exchange has ended, cancel stops later runs. The current run still
                // counts up, and reports a failure if this was the third tick; handler ignores
                // that failure because isSocket is already false.
                if (!isSocket) {
                    timer.cancel();
                }
                getChannelTime++;
                if (getChannelTime == 3) {
                    if (getORset == 1) {
                        handler.sendEmptyMessage(GETCOLORCOFIFAIL);
                    } else {
                        handler.sendEmptyMessage(SETCOLORCOFIFAIL);
                    }
                    timer.cancel();
                }
            }
        }, 0, 1000 * 10);

        Log.i("", "init editText");
        // These lookups run after the read thread has started. The worker only touches the views
        // through handler, and handler runs after onCreate has returned.
        DeviceID_ed = (EditText) this.findViewById(R.id.DeviceID_ed);
        hostIP_ed = (EditText) this.findViewById(R.id.hostIP_ed);
        gateway_ed = (EditText) this.findViewById(R.id.gateway_ed);
        dnsServer_ed = (EditText) this.findViewById(R.id.dnsServer_ed);
        dnsServer2_ed = (EditText) this.findViewById(R.id.dnsServer2_ed);
        subnetMask_ed = (EditText) this.findViewById(R.id.subnetMask_ed);
        tcpPort_ed = (EditText) this.findViewById(R.id.tcpPort_ed);
        udpPort_ed = (EditText) this.findViewById(R.id.udpPort_ed);
        httpPort_ed = (EditText) this.findViewById(R.id.httpPort_ed);
        mobilePort_ed = (EditText) this.findViewById(R.id.mobilePort_ed);
        IPMode_sp = (Spinner) findViewById(R.id.IPMode_sp);
        bitrate_sp = (Spinner) findViewById(R.id.bitrate_sp);
        mac_ed = (EditText) this.findViewById(R.id.mac_ed);
        DeviceID_ed.setSingleLine(true);
        hostIP_ed.setSingleLine(true);
        gateway_ed.setSingleLine(true);
        dnsServer_ed.setSingleLine(true);
        dnsServer2_ed.setSingleLine(true);
        subnetMask_ed.setSingleLine(true);
        tcpPort_ed.setSingleLine(true);
        udpPort_ed.setSingleLine(true);
        httpPort_ed.setSingleLine(true);
        mobilePort_ed.setSingleLine(true);
        mac_ed.setSingleLine(true);

        // the COP version hides the layouts it does not need
        if (GlobalUtil.COPVIEW) {
            // With GlobalUtil.COPVIEW the network type, TCP and UDP rows are hidden. The web row
            // then takes the TCP row's background so the list keeps its look.
            RelativeLayout ww = (RelativeLayout) this.findViewById(R.id.net_type_layout);
            ww.setVisibility(View.GONE);
            RelativeLayout www = (RelativeLayout) this.findViewById(R.id.tcp_layout);
            www.setVisibility(View.GONE);
            RelativeLayout wwww = (RelativeLayout) this.findViewById(R.id.udp_layout);
            wwww.setVisibility(View.GONE);
            RelativeLayout webLayout = (RelativeLayout) this.findViewById(R.id.web_layout);
            webLayout.setBackgroundDrawable(www.getBackground());
        }
        // With GlobalUtil.TSEE the TCP and UDP fields are labelled as RTSP and PTZ ports; the
        // values still go into the tcpPort and udpPort fields of the packet.
        if (GlobalUtil.TSEE) {
            ((TextView)this.findViewById(R.id.tcp_text)).setText(R.string.rtspPort);
            ((TextView)this.findViewById(R.id.udp_text)).setText(R.string.ptzPort);
            tcpPort_ed.setHint(R.string.rtspPort);
            udpPort_ed.setHint(R.string.ptzPort);
        }
        // The spinner starts at the first label; handler moves it once the device reports its
        // bitrate.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, bitratesp);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitrate_sp.setAdapter(adapter);
        bitrate_sp.setSelection(0);
        bitrate_sp.setOnItemSelectedListener(new BitrateItemSelectedListener());

        // The spinner starts at "no mode"; handler moves it to the device's mode once the read
        // succeeds.
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, IPmodesp);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        IPMode_sp.setAdapter(adapter2);
        IPMode_sp.setSelection(0);
        IPMode_sp.setOnItemSelectedListener(new IPmodeItemSelectedListener());
        saveButton_network = (Button) this.findViewById(R.id.saveButton_network);
        // Saving only checks and sends; GetViewDate starts the write exchange when every check
        // passes.
        saveButton_network.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GetViewDate();
            }
        });
    }

    // IP mode spinner
    class IPmodeItemSelectedListener implements AdapterView.OnItemSelectedListener {
        /**
         * Shows or hides the address fields for the chosen mode: position 0 hides the whole
         * address block, 1 (static) shows the block and the dhcp_mode part, 2 shows the block but
         * hides dhcp_mode. Position 0 leaves dhcp_mode as it was.
         */
        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {

            LinearLayout noModeLayout = (LinearLayout) NetWorkPage.this.findViewById(R.id.no_mode);
            LinearLayout dhcpModeLayout = (LinearLayout) NetWorkPage.this.findViewById(R.id.dhcp_mode);
            RelativeLayout hostnamelayout = (RelativeLayout) NetWorkPage.this.findViewById(R.id.hostnamelayout);
            if (position == 0) {
                IPmodeSIGN = 0;
                noModeLayout.setVisibility(View.GONE);
            } else if (position == 1) {
                IPmodeSIGN = 1;
                noModeLayout.setVisibility(View.VISIBLE);
                dhcpModeLayout.setVisibility(View.VISIBLE);
            } else if (position == 2) {
                IPmodeSIGN = 2;
                noModeLayout.setVisibility(View.VISIBLE);
                dhcpModeLayout.setVisibility(View.GONE);
            }
            // The host name row uses the top-of-list background when the dhcp_mode part is visible
            // and the middle background when it is not, so the stacked rows keep matching borders.
            if (dhcpModeLayout.getVisibility() == View.VISIBLE) {
                hostnamelayout.setBackgroundResource(R.drawable.blog_bg_list_above);
            } else {
                hostnamelayout.setBackgroundResource(R.drawable.blog_bg_list_mid);
            }
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }

    }

    // bandwidth spinner
    class BitrateItemSelectedListener implements AdapterView.OnItemSelectedListener {
        /**
         * Keeps the chosen position in BitrateSIGN; GetViewDate reads the spinner itself when it
         * builds the bitrate value.
         */
        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
            if (position == 0) {
                BitrateSIGN = 0;
            } else if (position == 1) {
                BitrateSIGN = 1;
            } else if (position == 2) {
                BitrateSIGN = 2;
            } else if (position == 3) {
                BitrateSIGN = 3;
            }
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }

    }

    /**
     * Reads the network configuration from the device.
     */
    private void getColorConfi() {
        // Read and write share one connection routine; getORset, set by the calling thread,
        // decides which request onReceive sends after login.
        connectSocket();
    }

    /**
     * Writes the network configuration to the device.
     */
    private void setColorConfi() {
        // Same routine as the read; getORset is 2 here, so onReceive sends the network
        // configuration packet built from the parsed fields.
        connectSocket();
    }

    /**
     * 建立Socket连接，获取网络配置或者设置网络配置
     */
    private void connectSocket() {
        // Connects to the device, logs in and pumps received bytes into the parser until isSocket
        // is cleared, the peer closes, a read times out or a newer exchange takes over. Every
        // failure here posts the failure code that matches getORset.
        System.out.println("doing connectSocket");
        int msgWhat = 0;
        if (getORset == 1) {
            msgWhat = GETCOLORCOFIFAIL;
        } else {
            msgWhat = SETCOLORCOFIFAIL;
        }

        // resolve eVideo style hosts to the real address
        String url = deviceInfo.getHost();
        // For hosts that getEVideoConn handles, the attempt fails at once when the status is
        // "offline" or "limiteddevice", or when entry 5 is "support" and entry 6 is not empty.
        // Otherwise entry 1 becomes the second host. A "domainnotexist" status keeps the second
        // host as it was.
        boolean isEVideo = getEVideoConn.setVideoInfo(url);
        if (isEVideo) {
            String[] eVideo = getEVideoConn.getVideoInfo();
            if (!eVideo[0].equals("domainnotexist")) {
                if (eVideo[0].equals("offline") || eVideo[0].equals("limiteddevice")) {
                    handler.sendEmptyMessage(msgWhat);
                    return;
                } else {
                    if (eVideo[5].equals("support") && eVideo[6].length() > 0) {
                        handler.sendEmptyMessage(msgWhat);
                        return;
                    } else {
                        deviceInfo.setHost2(eVideo[1]);
                    }
                }
            }
        }

        // The connection always uses host2. A name that cannot be resolved reports failure before
        // any socket is opened.
        String ip = deviceInfo.getHost2();
        try {
            InetAddress.getByName(ip);
        } catch (UnknownHostException e2) {
            e2.printStackTrace();
            handler.sendEmptyMessage(msgWhat);
            return;
        }

        // Set before the socket is published, so the read loop below starts in the active state.
        isSocket = true;
        Socket mySocket = new Socket();

        try {
            InetSocketAddress inetaddr = null;

            // Each new connection starts with an empty receive queue; data left from an earlier
            // exchange is dropped.
            m_DataBufWriteIndex = 0;
            m_DataBufReadIndex = 0;
            socket = mySocket;
            inetaddr = new InetSocketAddress(ip, deviceInfo.getPort());
            // Waits up to 20 seconds for the connection. Reads then time out after 10 seconds
            // without data and throw into the catch below, which reports failure.
            socket.connect(inetaddr, 20000);
            socket.setKeepAlive(true);
            socket.setSoTimeout(10000);
            m_Input = socket.getInputStream();
            m_Output = socket.getOutputStream();
            // The login packet goes first; the device's login reply (TLV 42) and a TLV of type 39
            // or 40 then drive the next step in onReceive.
            SendUserPass();

            // 1448-byte chunks, so OnReceiveDataPackage never appends more than 1448 bytes at
            // once.
            tempBuf = new byte[1448];
            // The loop ends when the handler clears isSocket or when another exchange has replaced
            // the shared socket.
            while (isSocket && socket == mySocket) {
                int iGetLength = m_Input.read(tempBuf, 0, tempBuf.length);
                // -1 means the device closed the connection; it counts as failure only for the
                // exchange that still owns the socket.
                if (iGetLength == -1) {
                    Log.e("", "data = -1");
                    if (socket == mySocket) {
                        handler.sendEmptyMessage(msgWhat);
                    }
                    break;
                }

                if (socket == mySocket) {
                    this.OnReceiveDataPackage(tempBuf, iGetLength);
                }
            }
        } catch (Exception e) {
            if (socket == mySocket) {
                handler.sendEmptyMessage(msgWhat);
            }
        }

        try {
            // The local socket is always closed. The shared fields and streams are cleared only if
            // no newer exchange has replaced them, so a finished old thread does not close a newer
            // connection.
            mySocket.close();
            if (socket == mySocket) {
                socket = null;

                if (m_Input != null && m_Output != null) {
                    m_Input.close();
                    m_Output.close();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(msgWhat);
        }
    }
    /**
     * Builds the login packet from the device's info, user and password, with setting mode and the
     * next sequence number, and flushes it so the device can answer at once.
     */
    private void SendUserPass() throws IOException {
        System.out.println("doing SendUserPass");
        byte[] data = EyeProtocolPacker.createUserPassPacket(deviceInfo.getDeviceInfo(), deviceInfo.getUser(), deviceInfo.getPassword(),
                new byte[] { 0x01 }, OWSP_StreamType.OWSP_MODE_SETTING, OWSP_StreamDataType.OWSP_VIDEO_DATA, m_sequence++);

        m_Output.write(data, 0, data.length);
        m_Output.flush();
    }

    /**
     * Appends received bytes to the buffer and parses all complete packets.
     * 
     * @param data
     *            received bytes
     * @param iLength
     *            number of received bytes
     */
    private void OnReceiveDataPackage(byte[] data, int iLength) {

        // move the unread rest to the front when the buffer would overflow
        if ((m_DataBufWriteIndex + iLength) > 30 * MAXSIZE) {
            // Compaction example: with read at 306900, write at 307000 and 500 new bytes, 307500 >
            // 307200, so the 100 unread bytes move to offset 0 and the new bytes go to 100..599.
            int iTan = m_DataBufWriteIndex - m_DataBufReadIndex;
            System.arraycopy(data_Buf, m_DataBufReadIndex, data_Buf, 0, iTan);
            m_DataBufWriteIndex = 0;
            m_DataBufReadIndex = 0;
            m_DataBufWriteIndex += iTan;
        }

        // drop the unread rest if the new bytes still do not fit behind it
        if ((m_DataBufWriteIndex + iLength) > data_Buf.length) {
            // Reached only when the unread bytes plus the new chunk still pass 307200. All
            // buffered bytes are dropped and parsing starts again at the new chunk.
            m_DataBufWriteIndex = 0;
            m_DataBufReadIndex = 0;
        }

        System.arraycopy(data, 0, data_Buf, m_DataBufWriteIndex, iLength);
        m_DataBufWriteIndex += iLength;

        // Parses packets until one is incomplete or an exchange result has cleared isSocket; bytes
        // after that stay queued for the next read.
        while (onReceive()) {
            if (!isSocket) {

                break;
            }
        }
    }

    /**
     * Reads the login result that follows a TLV header of type 42. A result of 1 posts nothing and
     * the exchange goes on; any other result posts the failure code for the current direction.
     */
    private void OnLoginResponse(int iReadBeforeIndex) {
        int msgWhat = 0;
        if (getORset == 1) {
            msgWhat = GETCOLORCOFIFAIL;
        } else {
            msgWhat = SETCOLORCOFIFAIL;
        }
        TLV_V_LoginResponse result = null;
        try {
            result = TLV_V_LoginResponse.deserialize(data_Buf, iReadBeforeIndex);
            System.out.println(result.result);
        } catch (IOException e1) {
            e1.printStackTrace();
            handler.sendEmptyMessage(msgWhat);
        }

        if (result.result == 1) {
            Log.e("", "Login success");
        } else {
            Log.e("", "Login Fail");
            handler.sendEmptyMessage(msgWhat);
        }
    }

    // parses one packet from the buffer, returns false if none is complete
    private boolean onReceive() {
        // Parses at most one packet and returns true if it was consumed. It returns false when
        // fewer than a full packet is queued, and after resetting the queue on a bad length.
        System.out.println("doing onReceive");
        // An empty queue, or fewer than the 8 header bytes, cannot hold a packet yet.
        if (m_DataBufReadIndex == m_DataBufWriteIndex) {
            return false;
        }

        if ((m_DataBufWriteIndex - m_DataBufReadIndex) < OWSPACKETSIZE) {

            return false;

        }
        OwspPacketHeader m_head = null;
        try {
            // The header is read in place at the read index; nothing moves until the whole packet
            // is known to be queued.
            m_head = OwspPacketHeader.deserialize(data_Buf, m_DataBufReadIndex);
        } catch (IOException e1) {
            return false;
        }

        // a packet that can never fit into the buffer is dropped together with the buffered data
        if (m_head.packet_length < 4 || m_head.packet_length - 4 > data_Buf.length - OWSPACKETSIZE) {
            // packet_length counts 4 bytes that are not in the queued body, so values below 4 are
            // meaningless. A body larger than the buffer could never be completed, so the whole
            // queue is dropped to resync.
            m_DataBufReadIndex = 0;
            m_DataBufWriteIndex = 0;
            return false;
        }

        // A packet takes OWSPACKETSIZE + packet_length - 4 bytes; with packet_length 20 it needs 8
        // + 16 = 24 queued bytes before parsing starts.
        if (!((m_DataBufWriteIndex - m_DataBufReadIndex) >= (OWSPACKETSIZE + m_head.packet_length - 4))) {
            return false;
        }

        // iLeft counts the TLV bytes still unread in this packet; the loop runs while more than
        // one TLV header remains.
        int iLeft = m_head.packet_length - 4;
        while (iLeft > TVLHEADERSIZE) {

            TLV_HEADER TVLHeader = null;
            try {
                // The TLV header is read at read index + 8. The read index itself moves forward by
                // each TLV, so this offset walks through the packet's TLVs, and the 8 header bytes
                // are added once at the end.
                TVLHeader = TLV_HEADER.deserialize(data_Buf, m_DataBufReadIndex + OWSPACKETSIZE);
                System.out.println(TVLHeader.tlv_type);
            } catch (IOException e) {
                return false;
            }
            // a TLV must lie inside the rest of its packet
            if (TVLHeader.tlv_len < 0 || TVLHeader.tlv_len > iLeft - TVLHEADERSIZE) {
                // A TLV longer than the rest of its packet means the stream is out of step, so the
                // queue is dropped as with a bad packet length.
                m_DataBufReadIndex = 0;
                m_DataBufWriteIndex = 0;
                return false;
            }
            switch (TVLHeader.tlv_type) {

            case 39:
            case 40:
                System.out.println("TLV_T_VERSION_INFO");

                try {
                    // request or write the configuration depending on the mode
                    if (getORset == 1) {
                        // Read mode asks for configuration code 417 on channel ChanIndex; the
                        // network reply then arrives as one of the TLV types 402..418 handled
                        // below.
                        byte[] data = EyeProtocolPacker.createConfigReqPack((byte) ChanIndex, 417,
                                m_sequence++);
                        m_Output.write(data, 0, data.length);
                        m_Output.flush();
                    } else {

                        System.out.println("doing save..........");
                        // The log line below also consumes a sequence number, so the write packet
                        // carries the number after it.
                        String ipFormatStr = Integer.toString(Ipleaf1) + Ipleaf2 + Ipleaf3 + Ipleaf4;
                        System.out.println("0---" + AnlyAddress(Ipleaf1, Ipleaf2, Ipleaf3, Ipleaf4) + "---" + hostnameDate
                                + "---" + AnlyAddress(gatewayleaf1, gatewayleaf2, gatewayleaf3, gatewayleaf4) + "---"
                                + AnlyAddress(dnsServerleaf1, dnsServerleaf2, dnsServerleaf3, dnsServerleaf4) + "---"
                                + AnlyAddress(dnsServer2leaf1, dnsServer2leaf2, dnsServer2leaf3, dnsServer2leaf4) + "---"
                                + AnlyAddress(subnetMaskDataleaf1, subnetMaskDataleaf2, subnetMaskDataleaf3,
                                        subnetMaskDataleaf4)
                                + "---" + tcpPort + "---" + udpPort + "---" + httpPort + "---" + mobilePort + "---"
                                + AnlyMacAddress(macData) + "---" + (byte) bitrateData + "---" + (byte) IPModeData + "---"
                                + m_sequence++);
                        // Write mode sends every field parsed by GetViewDate: four-byte addresses
                        // from AnlyAddress, ports as raw shorts, the six MAC bytes, and bitrate
                        // and IP mode as single bytes. The device answers with TLV 312.
                        byte[] data = EyeProtocolPacker.createNetConfigPack((byte) 0x0, AnlyAddress(Ipleaf1, Ipleaf2,
                                Ipleaf3, Ipleaf4), DeviceNameData, AnlyAddress(gatewayleaf1, gatewayleaf2, gatewayleaf3,
                                gatewayleaf4), AnlyAddress(dnsServerleaf1, dnsServerleaf2, dnsServerleaf3, dnsServerleaf4),
                                AnlyAddress(dnsServer2leaf1, dnsServer2leaf2, dnsServer2leaf3, dnsServer2leaf4),
                                AnlyAddress(subnetMaskDataleaf1, subnetMaskDataleaf2, subnetMaskDataleaf3,
                                        subnetMaskDataleaf4), tcpPort, udpPort, httpPort, mobilePort,
                                AnlyMacAddress(macData), (byte) bitrateData, (byte) IPModeData, m_sequence++);

                        m_Output.write(data, 0, data.length);
                        m_Output.flush();
                    }
                } catch (IOException e) {
                    return false;
                }
                break;

            case 42:
                // The login result starts right after the packet header and this TLV's header.
                this.OnLoginResponse(m_DataBufReadIndex + OWSPACKETSIZE + TVLHEADERSIZE);
                break;
            case 312:
                System.out.println("配置请求应答");
                // A TLV 312 reply to the write; ConfiResponse posts success or failure to handler.
                ConfiResponse(m_DataBufReadIndex + OWSPACKETSIZE + TVLHEADERSIZE);
                break;
            case 402:
                System.out.println("色彩配置返回");
                // falls through
            case 404:
            case 406:
            case 408:
            case 410:
            case 412:
            case 414:
            case 416:
            case 418:
                System.out.println("网络配置返回");

                // Every type from 402 to 418 is decoded as a network reply; the decoded values are
                // stored in fields first, then handler shows them.
                TLV_V_NetworkResponse channel_res5 = null;
                try {
                    channel_res5 = TLV_V_NetworkResponse.deserialize(data_Buf, m_DataBufReadIndex + OWSPACKETSIZE
                            + TVLHEADERSIZE);
                    hostIpData = GetNetAddress(channel_res5.hostIP);

                    // The host name arrives in a fixed-size byte array; the text is cut at the
                    // first NUL, so trailing padding does not reach the field.
                    DeviceNameData = new String(channel_res5.hostName, "UTF-8");
                    int j = DeviceNameData.indexOf(0x0);
                    if (j != -1) {
                        DeviceNameData = DeviceNameData.substring(0, j);
                    }
                    gatewayData = GetNetAddress(channel_res5.gateway);
                    dnsServerData = GetNetAddress(channel_res5.dnsServer);
                    dnsServer2Data = GetNetAddress(channel_res5.dnsServer2);
                    subnetMaskData = GetNetAddress(channel_res5.subnetMask);
                    tcpPortData = short2int(channel_res5.tcpPort);
                    udpPortData = short2int(channel_res5.udpPort);
                    httpPortData = short2int(channel_res5.httpPort);
                    mobilePortData = short2int(channel_res5.mobilePort);
                    macData = GetMacAddress(channel_res5.mac);
                    // The single bitrate byte is placed as the lowest byte of a little-endian int,
                    // which makes it unsigned: byte 0x80 gives 128 and not -128.
                    byte[] bitrateByte = new byte[4];
                    bitrateByte[0] = channel_res5.bitrate;
                    bitrateData = bytes2int(bitrateByte);
                    IPModeData = channel_res5.IPMode;
                    System.out.println("111111111111111111");
                    hostnameDate = channel_res5.hostName;
                    System.out.println("----------"+new String(channel_res5.hostName, "UNICODE"));
                    System.out.println("----------"+new String(channel_res5.hostName, "BIG5"));
                    System.out.println("----------"+new String(channel_res5.hostName, "utf-8"));
                    System.out.println("----------"+new String(channel_res5.hostName, "utf-16"));

                    System.out.println("deviceId5" + channel_res5.deviceId + "hostIP"
                            + GetNetAddress(channel_res5.hostIP) + "hostName" + new String(channel_res5.hostName)
                            + "gateway" + GetNetAddress(channel_res5.gateway) + "dnsServer"
                            + GetNetAddress(channel_res5.dnsServer) + "dnsServer2"
                            + GetNetAddress(channel_res5.dnsServer2) + "subnetMask"
                            + GetNetAddress(channel_res5.subnetMask) + "tcpPort" + short2int(channel_res5.tcpPort)
                            + "udpPort" + short2int(channel_res5.udpPort) + "httpPort" + short2int(channel_res5.httpPort)
                            + "mobilePort" + short2int(channel_res5.mobilePort) + "mac" + GetMacAddress(channel_res5.mac)
                            + "bitrate5" + bitrateData + "IPMode" + channel_res5.IPMode);
                    // Posted after every field is stored, because the handler reads them on the
                    // main thread. The case then falls through to the log line below.
                    handler.sendEmptyMessage(GETCOLORCOFISUCC);
                } catch (IOException e) {
                    return false;
                }
                // falls through
            case 420:
            case 422:
            case 424:
                Log.w("配置返回", TVLHeader.tlv_type + "");
                break;

            default:

                break;
            }
            // Moves past this TLV (4-byte header plus tlv_len). Example: a 16-byte body with one
            // TLV of length 12 ends with iLeft 0 and the read index 16 ahead; the 8 header bytes
            // added below make 24.
            iLeft -= TVLHEADERSIZE + TVLHeader.tlv_len;
            m_DataBufReadIndex += TVLHEADERSIZE + TVLHeader.tlv_len;
        }

        // Moves past the 8-byte packet header that every TLV offset above was measured from.
        m_DataBufReadIndex += OWSPACKETSIZE;
        return true;
    }

    /**
     * Decodes a configuration reply by TLV type and logs the fields. Only type 402 posts a result
     * (get success); types 404 to 418 are only logged. iReadBeforeIndex must point at the TLV body
     * in data_Buf.
     */
    public void configGetRsponse(int iReadBeforeIndex, int type) {
        switch (type) {
        case 402:

            TLV_V_CameraColorResponse channel_res = null;
            try {
                channel_res = TLV_V_CameraColorResponse.deserialize(data_Buf, iReadBeforeIndex);
                System.out.println("deviceId" + channel_res.deviceId + "channel" + channel_res.channel + "contrast"
                        + channel_res.contrast + "brightness" + channel_res.brightness + "hue" + channel_res.hue
                        + "saturation" + channel_res.saturation + "sharpness" + channel_res.sharpness + "reserve"
                        + channel_res.reserve);
                handler.sendEmptyMessage(GETCOLORCOFISUCC);
            } catch (IOException e) {
                e.printStackTrace();
            }
            break;
        case 404:
        case 406:
        case 408:
        case 410:
        case 412:

            // Type 404 to 412 records are logged together with this 7-by-24 table, one row per day
            // and one cell per hour.
            byte[][] schedule = new byte[7][24];
            TLV_V_RecordResponse channel_res2 = null;
            try {
                channel_res2 = TLV_V_RecordResponse.deserialize(data_Buf, iReadBeforeIndex);
                System.out.println("deviceId2" + channel_res2.deviceId + "fps" + channel_res2.fps + "quality"
                        + channel_res2.quality + "audio" + channel_res2.audio + "schedule" + channel_res2.schedule
                        + "mode" + channel_res2.mode + "resolution" + channel_res2.resolution + "bitrate"
                        + channel_res2.bitrate);

                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 24; j++) {
                        Log.d("schedule[" + i + "]" + "[" + j + "]", schedule[i][j] + "");
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            break;
        case 414:
            TLV_V_VideoEncodeResponse channel_res3 = null;
            try {
                channel_res3 = TLV_V_VideoEncodeResponse.deserialize(data_Buf, iReadBeforeIndex);
                System.out.println("deviceId3" + channel_res3.deviceId + "channel3" + channel_res3.channel + "codec"
                        + channel_res3.codec + "bitrate3" + channel_res3.bitrate + "width" + channel_res3.width
                        + "height" + channel_res3.height + "framerate" + channel_res3.framerate + "colorDepth"
                        + channel_res3.colorDepth + "frameInterval" + channel_res3.frameInterval + "videoreserve"
                        + channel_res3.videoreserve);

            } catch (IOException e) {
                e.printStackTrace();
            }
            break;

        case 416:

            TLV_V_AudioEncodeResponse channel_res4 = null;
            try {
                channel_res4 = TLV_V_AudioEncodeResponse.deserialize(data_Buf, iReadBeforeIndex);
                System.out.println("deviceId4" + channel_res4.deviceId + "channel4" + channel_res4.channel
                        + "samplesPerSecond" + channel_res4.samplesPerSecond + "audiobitrate" + channel_res4.audiobitrate
                        + "waveFormat" + channel_res4.waveFormat + "channelNumber" + channel_res4.channelNumber
                        + "blockAlign" + channel_res4.blockAlign + "bitsPerSample" + channel_res4.bitsPerSample
                        + "frameInterval4" + channel_res4.frameInterval + "audioreserve" + channel_res4.audioreserve);
            } catch (IOException e) {
                e.printStackTrace();
            }
            break;
        // network configuration response
        case 418:
            try {
                System.out.println("TLV_T_NETWORK_CONFIG_GET_RSP");
                // Here the address and MAC arrays are logged as raw bytes turned into text, not in
                // dotted or hex form.
                TLV_V_NetworkResponse channel_res5 = TLV_V_NetworkResponse.deserialize(data_Buf, iReadBeforeIndex);

                System.out.println("deviceId5" + channel_res5.deviceId + "hostIP" + new String(channel_res5.hostIP)
                        + "hostName" + new String(channel_res5.hostName) + "gateway" + new String(channel_res5.gateway)
                        + "dnsServer" + new String(channel_res5.dnsServer) + "dnsServer2"
                        + new String(channel_res5.dnsServer2) + "subnetMask" + new String(channel_res5.subnetMask)
                        + "tcpPort" + channel_res5.tcpPort + "udpPort" + channel_res5.udpPort + "httpPort"
                        + channel_res5.httpPort + "mobilePort" + channel_res5.mobilePort + "mac"
                        + new String(channel_res5.mac) + "bitrate5" + channel_res5.bitrate + "IPMode"
                        + channel_res5.IPMode);
            } catch (IOException e) {
                e.printStackTrace();
            }
            break;

        default:

            break;
        }
    }

    /**
     * Reads the result of a write: 1 posts SETCOLORCOFISUCC, any other value posts
     * SETCOLORCOFIFAIL, and handler then closes the screen or keeps it open.
     */
    public void ConfiResponse(int iReadBeforeIndex) {
        TLV_V_ConfigResponse result = null;
        try {
            result = TLV_V_ConfigResponse.deserialize(data_Buf, iReadBeforeIndex);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        short result1 = result.result;
        short preview = result.reserve;
        if (result1 == 1) {
            Log.e("配置应答", "success");
            handler.sendEmptyMessage(SETCOLORCOFISUCC);
        } else {
            Log.e("配置应答", "Fail");
            handler.sendEmptyMessage(SETCOLORCOFIFAIL);
        }
    }

    // checks the entered values and sends the configuration to the device
    private void GetViewDate() {

        // Checks the form in a fixed order and reports only the first problem. When every check
        // passes it stores the parsed values in the fields that onReceive packs, then starts the
        // write exchange with its own progress dialog and watchdog.
        Log.e("", "DO CHECKing");

        // An empty device name field is reported with the host name error text.
        if (DeviceID_ed.getText().toString().length() == 0) {
            System.out.println(DeviceID_ed.getText().toString().length());
            ToastHandler.sendEmptyMessage(hostNameERROR);
        }
        else if (gateway_ed.getText().length() == 0) {
            ToastHandler.sendEmptyMessage(gatewayERRPOR);
        }
        else if (dnsServer_ed.getText().toString().length() == 0) {
            ToastHandler.sendEmptyMessage(dnsServerERROR);
        }
        else if (dnsServer2_ed.getText().toString().length() == 0) {
            ToastHandler.sendEmptyMessage(dnsServer2ERROR);
        }
        else if (subnetMask_ed.getText().toString().length() == 0) {
            ToastHandler.sendEmptyMessage(subnetMaskERROR);
        }
        else if (tcpPort_ed.getText().toString().length() == 0) {
            ToastHandler.sendEmptyMessage(tcpPortERROR);
        }
        else if (isBadPort(tcpPort_ed.getText().toString())) {
            ToastHandler.sendEmptyMessage(tcpPortERROR);
        }
        else if (udpPort_ed.getText().toString().length() == 0) {
            ToastHandler.sendEmptyMessage(udpPortERROR);
        }
        else if (isBadPort(udpPort_ed.getText().toString())) {
            ToastHandler.sendEmptyMessage(udpPortERROR);
        }
        else if (httpPort_ed.getText().toString().length() == 0) {
            ToastHandler.sendEmptyMessage(httpPortERROR);
        }
        else if (isBadPort(httpPort_ed.getText().toString())) {
            ToastHandler.sendEmptyMessage(httpPortERROR);
        }
        else if (mobilePort_ed.getText().toString().length() == 0) {
            ToastHandler.sendEmptyMessage(mobilePortERROR);
        }
        else if (isBadPort(mobilePort_ed.getText().toString())) {
            ToastHandler.sendEmptyMessage(mobilePortERROR);
        }

        else {
            // From here on the field values are copied into the fields used by the write packet;
            // the host IP field gets no empty check of its own and is only checked by its dot
            // split below.
            Log.i("", "Doing get view data");
            DeviceNameData = DeviceID_ed.getText().toString();
            hostIpData = hostIP_ed.getText().toString();
            gatewayData = gateway_ed.getText().toString();
            dnsServerData = dnsServer_ed.getText().toString();
            dnsServer2Data = dnsServer2_ed.getText().toString();
            subnetMaskData = subnetMask_ed.getText().toString();
            // The cast keeps the low 16 bits, so a port such as 65535 becomes the short -1 with
            // the same bits 0xFFFF that go on the wire.
            tcpPort = (short) Integer.parseInt(tcpPort_ed.getText().toString());
            udpPort = (short) Integer.parseInt(udpPort_ed.getText().toString());
            httpPort = (short) Integer.parseInt(httpPort_ed.getText().toString());
            mobilePort = (short) Integer.parseInt(mobilePort_ed.getText().toString());

            macData = mac_ed.getText().toString();

            // An ArrayAdapter's item id is its position, so the mode number sent is the spinner
            // index: 0 no mode, 1 static, 2 DHCP.
            IPModeData = (short) IPMode_sp.getSelectedItemId();
            System.out.println("bitrateData:" + bitrateData);
            // Index to bitrate value: 0 gives 32, 1 gives 64, 2 gives 96, 3 gives 128, the reverse
            // of the mapping in handler.
            int caseIOMODE = (int) bitrate_sp.getSelectedItemId();

            if (caseIOMODE == 0) {
                bitrateData = 32;
            }
            if (caseIOMODE == 1) {
                bitrateData = 64;
            }
            if (caseIOMODE == 2) {
                bitrateData = 96;
            }
            if (caseIOMODE == 3) {
                bitrateData = 128;
            }

            System.out.println("DeviceNameData" + DeviceNameData + "hostIpData" + hostIpData + "gatewayData"
                    + gatewayData + "dnsServerData" + dnsServerData + "subnetMaskData" + subnetMaskData
                    + "subnetMaskData" + subnetMaskData + "udpPortData" + udpPortData + "httpPortData" + httpPortData
                    + "mobilePortData" + mobilePortData + "bitrateData" + bitrateData + "IPModeData" + IPModeData);

            System.out.println("IPModeData:" + IPModeData);
            System.out.println("bitrateData:" + bitrateData);
            System.out.println("swtich format");
            String[] hostIpDataString = hostIpData.split("\\.");
            String[] gatewayDataString = gatewayData.split("\\.");
            String[] dnsServerDataString = dnsServerData.split("\\.");
            String[] dnsServer2DataString = dnsServer2Data.split("\\.");
            String[] subnetMaskDataString = subnetMaskData.split("\\.");
            // A MAC must be six dash-separated hex parts, for example "00-1A-2B-3C-4D-5E";
            // AnlyMacAddress needs exactly this form later.
            String[] macDataString = macData.split("-");

            for (int b = 0; b < macDataString.length; b++) {
                System.out.println(macDataString[b]);
            }
            System.out.println("set here 1");
            System.out.println("===" + hostIpDataString.length + "===" + gatewayDataString.length + "==="
                    + dnsServerDataString.length + "===" + subnetMaskDataString.length);
            // The MAC is checked first and returns at once; the address checks after it are a
            // chain that reports only the first bad address.
            if (macDataString.length != 6 || isBadNumber(macDataString, 16)) {
                ToastHandler.sendEmptyMessage(macERROR);
                return;
            }
            // isBadNumber only checks that each part parses in the radix. Range is not checked, so
            // "300" passes and AnlyAddress later keeps only its low byte, 300 & 0xff = 44.
            if (hostIpDataString.length != 4 || isBadNumber(hostIpDataString, 10)) {

                ToastHandler.sendEmptyMessage(hostIpERROR);

            } else if (gatewayDataString.length != 4 || isBadNumber(gatewayDataString, 10)) {
                ToastHandler.sendEmptyMessage(gatewayERRPOR);
            } else if (dnsServerDataString.length != 4 || isBadNumber(dnsServerDataString, 10)) {

                ToastHandler.sendEmptyMessage(dnsServerERROR);
            } else if (dnsServer2DataString.length != 4 || isBadNumber(dnsServer2DataString, 10)) {

                ToastHandler.sendEmptyMessage(dnsServer2ERROR);
            } else if (subnetMaskDataString.length != 4 || isBadNumber(subnetMaskDataString, 10)) {

                ToastHandler.sendEmptyMessage(subnetMaskERROR);
            } else {
                {
                    System.out.println("IPMODE RIGHT");
                    // The octets are stored in fields because onReceive builds the packet on the
                    // worker thread from these values.
                    Ipleaf1 = Integer.parseInt(hostIpDataString[0]);
                    Ipleaf2 = Integer.parseInt(hostIpDataString[1]);
                    Ipleaf3 = Integer.parseInt(hostIpDataString[2]);
                    Ipleaf4 = Integer.parseInt(hostIpDataString[3]);
                    System.out.println(Integer.toString(Ipleaf1) + Ipleaf2 + Ipleaf3 + Ipleaf4);
                    if (Integer.toString(Ipleaf1) != null && Integer.toString(Ipleaf2) != null
                            && Integer.toString(Ipleaf3) != null && Integer.toString(Ipleaf4) != null) {

                        AnlyAddress(Ipleaf1, Ipleaf2, Ipleaf3, Ipleaf4);

                    } else {

                        ToastHandler.sendEmptyMessage(hostIpERROR);

                    }
                    System.out.println("set here 2");
                    // Gateway octets; the gateway text also passed its four-part check above.
                    gatewayleaf1 = Integer.parseInt(gatewayDataString[0]);
                    gatewayleaf2 = Integer.parseInt(gatewayDataString[1]);
                    gatewayleaf3 = Integer.parseInt(gatewayDataString[2]);
                    gatewayleaf4 = Integer.parseInt(gatewayDataString[3]);

                    System.out.println("set here 3");

                    if (Integer.toString(gatewayleaf1) != null && Integer.toString(gatewayleaf2) != null
                            && Integer.toString(gatewayleaf3) != null && Integer.toString(gatewayleaf4) != null) {

                        AnlyAddress(gatewayleaf1, gatewayleaf2, gatewayleaf3, gatewayleaf4);

                    } else {

                        ToastHandler.sendEmptyMessage(gatewayERRPOR);

                    }

                    // The secondary DNS octets are parsed before the primary ones; the order does
                    // not matter to the packet, which reads all fields together.
                    dnsServer2leaf1 = Integer.parseInt(dnsServer2DataString[0]);
                    dnsServer2leaf2 = Integer.parseInt(dnsServer2DataString[1]);
                    dnsServer2leaf3 = Integer.parseInt(dnsServer2DataString[2]);
                    dnsServer2leaf4 = Integer.parseInt(dnsServer2DataString[3]);

                    System.out.println("set here 4");

                    if (Integer.toString(dnsServerleaf1) != null && Integer.toString(dnsServerleaf2) != null
                            && Integer.toString(dnsServerleaf3) != null && Integer.toString(dnsServerleaf4) != null) {
                        AnlyAddress(dnsServer2leaf1, dnsServer2leaf2, dnsServer2leaf3, dnsServer2leaf4);
                    } else {
                        ToastHandler.sendEmptyMessage(dnsServerERROR);
                    }

                    // Primary DNS octets for the write packet.
                    dnsServerleaf1 = Integer.parseInt(dnsServerDataString[0]);
                    dnsServerleaf2 = Integer.parseInt(dnsServerDataString[1]);
                    dnsServerleaf3 = Integer.parseInt(dnsServerDataString[2]);
                    dnsServerleaf4 = Integer.parseInt(dnsServerDataString[3]);

                    System.out.println("set here 4");

                    if (Integer.toString(dnsServerleaf1) != null && Integer.toString(dnsServerleaf2) != null
                            && Integer.toString(dnsServerleaf3) != null && Integer.toString(dnsServerleaf4) != null) {
                        AnlyAddress(dnsServerleaf1, dnsServerleaf2, dnsServerleaf3, dnsServerleaf4);
                    } else {
                        ToastHandler.sendEmptyMessage(dnsServerERROR);
                    }

                    // Subnet mask octets; these are the last address fields the write packet
                    // needs.
                    subnetMaskDataleaf1 = Integer.parseInt(subnetMaskDataString[0]);
                    subnetMaskDataleaf2 = Integer.parseInt(subnetMaskDataString[1]);
                    subnetMaskDataleaf3 = Integer.parseInt(subnetMaskDataString[2]);
                    subnetMaskDataleaf4 = Integer.parseInt(subnetMaskDataString[3]);

                    System.out.println("set here 5");

                    if (Integer.toString(subnetMaskDataleaf1) != null && Integer.toString(subnetMaskDataleaf2) != null
                            && Integer.toString(subnetMaskDataleaf3) != null
                            && Integer.toString(subnetMaskDataleaf4) != null) {

                        AnlyMacAddress(macData);
                        AnlyAddress(subnetMaskDataleaf1, subnetMaskDataleaf2, subnetMaskDataleaf3, subnetMaskDataleaf4);

                    } else {
                        ToastHandler.sendEmptyMessage(subnetMaskERROR);
                    }

                }

                System.out.println("tcpPort" + tcpPort + "udpPort" + udpPort + "httpPort" + httpPort + "mobilePort:"
                        + mobilePort);
                // A new dialog replaces the reference to the read dialog, so handler cancels this
                // one when the write result arrives.
                zoomProgressDialog = ProgressDialog.show(NetWorkPage.this, this.getText(R.string.wait),
                        this.getString(R.string.setnetworking), true);
                // Set before the thread and timer start. The timer's first tick runs at once and
                // would cancel itself if isSocket were still false from the read.
                isSocket = true;
                // getORset is set to 2 on the worker before connecting, so onReceive sends the
                // write packet after login and failures use SETCOLORCOFIFAIL.
                new Thread() {
                    public void run() {
                        getORset = 2;

                        NetWorkPage.this.setColorConfi();
                    }
                }.start();
                // reports a failure if no answer came within three timer ticks
                final java.util.Timer timer = new Timer();
                // The same 20-second watchdog as in onCreate; it restarts the shared tick counter
                // for this exchange.
                getChannelTime = 0;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Stops future ticks once the write exchange has ended; handler ignores
                        // any late failure because isSocket is already false.
                        if (!isSocket) {
                            timer.cancel();
                        }
                        getChannelTime++;
                        if (getChannelTime == 3) {
                            if (getORset == 1) {
                                handler.sendEmptyMessage(GETCOLORCOFIFAIL);
                            } else {
                                handler.sendEmptyMessage(SETCOLORCOFIFAIL);
                            }
                            timer.cancel();
                        }
                    }
                }, 0, 1000 * 10);
            }
        }
    }
    /**
     * A port is bad when the text is not a decimal integer or is above 65535; the empty case is
     * also caught here through NumberFormatException, and zero or negative numbers pass.
     */
    private boolean isBadPort(String text) {
        try {
            // Example: "8080" is accepted, "70000" and "80a" are rejected.
            return Integer.parseInt(text) > 65535;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Returns true as soon as one part does not parse in the radix; an empty part, as from
     * "1..2.3", counts as bad.
     */
    private boolean isBadNumber(String[] parts, int radix) {
        for (String part : parts) {
            try {
                Integer.parseInt(part, radix);
            } catch (NumberFormatException e) {
                return true;
            }
        }
        return false;
    }

    /**
     * Encodes the chars as UTF-8 and returns the ByteBuffer's whole backing array, whose length is
     * the buffer's capacity and may be larger than the encoded byte count.
     */
    private byte[] getBytes(char[] chars) {
        Charset cs = Charset.forName("UTF-8");
        CharBuffer cb = CharBuffer.allocate(chars.length);
        cb.put(chars);
        cb.flip();
        ByteBuffer bb = cs.encode(cb);

        return bb.array();

    }

    // little-endian byte[] to short
    public short bytes2short(byte[] b) {
        // The first byte is the low byte: {0x34, 0x12} gives 0x1234. Only b[0] and b[1] are read.
        short mask = 0xff;
        short temp = 0;
        short res = 0;
        for (int i = 0; i < 2; i++) {
            res <<= 8;
            temp = (short) (b[1 - i] & mask);
            res |= temp;
        }
        return res;
    }

    // little-endian byte[] to int
    public static int bytes2int(byte[] b) {
        // Little-endian over four bytes, with b[0] lowest: {0xC0, 0, 0, 0} gives 192. A single
        // byte in b[0] therefore comes out as an unsigned 0..255 value.
        int mask = 0xff;
        int temp = 0;
        int res = 0;
        for (int i = 0; i < 4; i++) {
            res <<= 8;
            temp = b[3 - i] & mask;
            res |= temp;
        }
        return res;
    }

    /**
     * Formats four address bytes as a dotted IP string.
     */
    private String GetNetAddress(byte[] NetAdrress) {

        // Each address byte goes alone into b[0] of its own array, so bytes2int returns it
        // unsigned; 0xC0 prints as 192 and not -64.
        byte[] f = new byte[4];
        byte[] f1 = new byte[4];
        byte[] f2 = new byte[4];
        byte[] f3 = new byte[4];
        if (NetAdrress.length < 3) {
            System.out.println("NetAdrress ERROR");
        } else {
            f[0] = NetAdrress[0];

            f1[0] = NetAdrress[1];

            f2[0] = NetAdrress[2];

            f3[0] = NetAdrress[3];
        }
        String netAddress = bytes2int(f) + "." + bytes2int(f1) + "." + bytes2int(f2) + "." + bytes2int(f3);
        return netAddress;
    }

    /**
     * Splits the short into its two bytes and rebuilds them as a little-endian int, which makes
     * the value unsigned: (short) 0xFFFF gives 65535 and 0x1F90 gives 8080.
     */
    public static int short2int(short b) {
        byte[] bytes = new byte[4];
        bytes[1] = (byte) ((0xff00 & b) >> 8);
        bytes[0] = (byte) (0xff & b);
        int c = bytes2int(bytes);
        return c;
    }

    /**
     * Big-endian, with b[0] as the highest byte and b[3] as the lowest; 192 gives {0, 0, 0, 0xC0}.
     */
    public static byte[] int2bytes(int num) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (num >>> (24 - i * 8));
        }
        return b;
    }

    // packs the four parts of an IP address into bytes
    private byte[] AnlyAddress(int a1, int a2, int a3, int a4) {
        // Keeps only the low byte of each part (index 3 of the big-endian array), so each part
        // counts modulo 256: 192 gives 0xC0 and 300 gives 0x2C.
        byte[] Address = new byte[4];
        byte[] IP1 = int2bytes(a1);
        byte[] IP2 = int2bytes(a2);
        byte[] IP3 = int2bytes(a3);
        byte[] IP4 = int2bytes(a4);
        Address[0] = IP1[3];
        Address[1] = IP2[3];
        Address[2] = IP3[3];
        Address[3] = IP4[3];

        return Address;
    }

    /**
     * Needs at least six dash-separated hex parts, otherwise the array access throws; GetViewDate
     * checks for exactly six before calling. Example: "0A" gives byte 10, and only the low byte of
     * each part is kept.
     */
    private byte[] AnlyMacAddress(String MacAddress) {

        byte[] MacAddress_byte = new byte[6];

        String[] a = MacAddress.split("-");

        // hex parts to bytes
        byte[] IP0 = int2bytes(Integer.parseInt(a[0], 16));
        byte[] IP1 = int2bytes(Integer.parseInt(a[1], 16));
        byte[] IP2 = int2bytes(Integer.parseInt(a[2], 16));
        byte[] IP3 = int2bytes(Integer.parseInt(a[3], 16));
        byte[] IP4 = int2bytes(Integer.parseInt(a[4], 16));
        byte[] IP5 = int2bytes(Integer.parseInt(a[5], 16));
        MacAddress_byte[0] = IP0[3];
        MacAddress_byte[1] = IP1[3];
        MacAddress_byte[2] = IP2[3];
        MacAddress_byte[3] = IP3[3];
        MacAddress_byte[4] = IP4[3];
        MacAddress_byte[5] = IP5[3];

        return MacAddress_byte;
    }


    // formats six MAC bytes as dash-separated hex
    private String GetMacAddress(byte[] MacAdrress) {

        // Works like GetNetAddress with six bytes. Input shorter than 6 bytes logs an error and
        // gives "00-00-00-00-00-00".
        byte[] f = new byte[4];
        byte[] f1 = new byte[4];
        byte[] f2 = new byte[4];
        byte[] f3 = new byte[4];
        byte[] f4 = new byte[4];
        byte[] f5 = new byte[4];
        if (MacAdrress.length < 6)
            System.out.println("MacAdrress ERROR");
        else {
            f[0] = MacAdrress[0];
            f1[0] = MacAdrress[1];
            f2[0] = MacAdrress[2];
            f3[0] = MacAdrress[3];
            f4[0] = MacAdrress[4];
            f5[0] = MacAdrress[5];
        }

        // Each byte becomes two lowercase hex digits: {0x00, 0x1A, ...} gives "00-1a-...", the
        // same dash form that AnlyMacAddress reads back.
        String AddressString = encodeHex(bytes2int(f)) + "-" + encodeHex(bytes2int(f1)) + "-"
                + encodeHex(bytes2int(f2)) + "-" + encodeHex(bytes2int(f3)) + "-" + encodeHex(bytes2int(f4)) + "-"
                + encodeHex(bytes2int(f5));
        System.out.println("AddressString:" + AddressString);
        return AddressString;
    }

    /**
     * Formats the low byte as two lowercase hex digits, adding a leading zero below 16: 10 gives
     * "0a", 255 gives "ff", and 0x1FF gives "ff".
     */
    public static String encodeHex(int integer) {
        StringBuffer buf = new StringBuffer(2);

        if (((integer & 0xff) < 16)) {
            buf.append("0");
        }
        buf.append(Long.toString(integer & 0xff, 16));

        return buf.toString();
    }

    /**
     * With GlobalUtil.OVSIAlarmConfig the screen is registered through ActivityList.put each time
     * it resumes, and removed again in onDestroy.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (GlobalUtil.OVSIAlarmConfig) {
            ActivityList activityList = new ActivityList();
            activityList.put(this, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the registration in onResume, so ActivityList stops referencing this screen once
        // it is destroyed.
        if (GlobalUtil.OVSIAlarmConfig) {
            ActivityList activityList = new ActivityList();
            activityList.remove(this);
        }
    }
}
