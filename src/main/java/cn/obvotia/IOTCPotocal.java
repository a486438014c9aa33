/*
 * Implements a client for a device reached by UID over the TUTK IOTC and AV libraries: init()
 * opens a session and an AV client channel, then starts a RecvThread that blocks on avRecvIOCtrl.
 * That thread turns each reply's type code into one of the *_RESP classes and passes it to the
 * registered OnResponseListener. The *_REQ classes turn calls such as listEvents or playCtrl into
 * little-endian byte payloads that sendRequest hands to avSendIOCtrl with their type code. The
 * outer object's fields (sid, avIndex, flag, isColse, isConnect) are shared by init, close,
 * release and the receiving thread, so init must succeed before any request is sent.
 */
package cn.obvotia;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.dalravik.g711adec;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;

/**
 * 简介：IOTC协议
 * 
 */
public class IOTCPotocal {
    /**
     * Fixed 8-byte time stamp shared by requests and events: a 2-byte little-endian year followed
     * by one byte each for month, day, weekday, hour, minute and second.
     */
    public static final class STimeDay implements Serializable {
        public short year;
        public byte month;
        public byte day;
        public byte wday;
        public byte hour;
        public byte minute;
        public byte second;

        /**
         * Defaults to the current time, so request fields built by field initializers always hold
         * a valid stamp.
         */
        public STimeDay() {
            this.setTime(System.currentTimeMillis());
        }

        /**
         * Calendar months run 0-11 and DAY_OF_WEEK runs 1 (Sunday) to 7, so month becomes 1-12 and
         * wday becomes 0-6 with Sunday as 0; fields are read in the default time zone of
         * Calendar.getInstance().
         */
        public void setTime(long milliseconds) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(milliseconds);
            year = (short) c.get(Calendar.YEAR);
            month = (byte) (c.get(Calendar.MONTH) + 1);
            day = (byte) c.get(Calendar.DAY_OF_MONTH);
            wday = (byte) (c.get(Calendar.DAY_OF_WEEK) - 1);
            hour = (byte) c.get(Calendar.HOUR_OF_DAY);
            minute = (byte) c.get(Calendar.MINUTE);
            second = (byte) c.get(Calendar.SECOND);
        }

        /**
         * Same field mapping as setTime, taken from the given Calendar as it stands, including its
         * time zone.
         */
        public STimeDay(Calendar c) {
            year = (short) c.get(Calendar.YEAR);
            month = (byte) (c.get(Calendar.MONTH) + 1);
            day = (byte) c.get(Calendar.DAY_OF_MONTH);
            wday = (byte) (c.get(Calendar.DAY_OF_WEEK) - 1);
            hour = (byte) c.get(Calendar.HOUR_OF_DAY);
            minute = (byte) c.get(Calendar.MINUTE);
            second = (byte) c.get(Calendar.SECOND);
        }

        /**
         * Two year bytes plus six single-byte fields; serialize and deserialize both depend on
         * this fixed length.
         */
        public int size() {
            return 8;
        }
        
        public byte[] serialize() {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream das = new DataOutputStream(bos);
            try {
                das.write(short2bytes(year));
                // DataOutputStream.write(int) emits only the low 8 bits, so each byte field takes
                // exactly one byte.
                das.write(month);
                das.write(day);
                das.write(wday);
                das.write(hour);
                das.write(minute);
                das.write(second);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    das.close();
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
            // everything written above.
            return bos.toByteArray();
        }
        
        /**
         * Reads eight bytes from offset; if fewer remain, read() returns -1, which the cast stores
         * as byte -1, and a short year read leaves the missing bytes as zero. Always reports 8
         * consumed, whatever was actually available.
         */
        public int deserialize(byte[] data, int offset) throws IOException {
            ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, data.length - offset);
                byte[] y = new byte[2];
                bis.read(y);
                year = bytes2short(y);
                month = (byte)bis.read();
                day = (byte)bis.read();
                wday = (byte)bis.read();
                hour = (byte)bis.read();
                minute = (byte)bis.read();
                second = (byte)bis.read();
            bis.close();
            return size();
        }

        @Override
        public String toString() {
            return "STimeDay [year=" + year + ", month=" + month + ", day="
                    + day + ", wday=" + wday + ", hour=" + hour + ", minute="
                    + minute + ", second=" + second + "]";
        }
    }

    /**
     * Base for replies: deserialize parses from offset and returns the number of bytes consumed,
     * which each subclass takes from size().
     */
    static abstract class RESP {
        protected abstract int deserialize(byte[] data, int offset) throws IOException;
        public abstract int size();
    }
    
    /**
     * Outgoing command: serialize gives the payload and getType gives the IO control code that
     * sendRequest passes next to it.
     */
    private interface REQ {
        byte[] serialize();
        int size();
        int getType();
    }

    /**
     * Event list query, 24 bytes: 4-byte channel, start and end STimeDay, event filter byte,
     * status byte and 2 zero reserved bytes.
     */
    public final static class LISTEVENT_REQ implements REQ {
        public final static int type = 0x318;
        int channel;
        STimeDay startTime = new STimeDay();
        STimeDay endTime = new STimeDay();
        byte event;
        byte status;
        byte[] reserved = new byte[2];

        public LISTEVENT_REQ(int channel, STimeDay startTime, STimeDay endTime, byte event, byte status) {
            this.channel = channel;
            this.startTime = startTime;
            this.endTime = endTime;
            this.event = event;
            this.status = status;
        }
        
        public byte[] serialize() {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream das = new DataOutputStream(bos);
            try {
                das.write(int2bytes(channel));
                das.write(startTime.serialize());
                das.write(endTime.serialize());
                das.write(event);
                das.write(status);
                das.write(reserved);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    das.close();
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return bos.toByteArray();
        }
        
        @Override
        public int size() {
            // 8 covers the 4-byte channel plus event, status and the two reserved bytes, so the
            // total is 8 + 8 + 8 = 24, matching serialize().
            return 8 + startTime.size() + endTime.size();
        }
        @Override
        public int getType() {
            return 0x318;
        }
    }

    /**
     * Event list reply: a 12-byte header (channel, total, index, flag, count, reserved) followed
     * by count Event records of 12 bytes each.
     */
    public final static class LISTEVENT_RESP extends RESP {
        public final static int type = 0x319;
        public byte flag;
        /**
         * Overwritten by deserialize; the default matters only before a reply is parsed.
         */
        public byte count = 1;
        int total;
        public int channel;
        byte index;
        byte reserved;
        public Event[] events;

        @Override
        public int deserialize(byte[] data, int offset) throws IOException {
            ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, data.length - offset);
                byte[] buffer = new byte[4];
                bis.read(buffer);
                channel = bytes2int(buffer);
                bis.read(buffer);
                total = bytes2int(buffer);
                index = (byte)bis.read();
                flag = (byte)bis.read();
                count = (byte)bis.read();
                reserved = (byte)bis.read();
                // count is a signed byte, so values above 127 arrive negative and are rejected;
                // the array must also hold header plus all events. Example: count 3 at offset 0
                // needs 12 + 3*12 = 48 bytes, so a 40-byte array throws.
                if (count < 0 || offset + _size() + count * new Event().size() > data.length) {
                    bis.close();
                    throw new IOException("invalid event count: " + count);
                }
                events = new Event[count];
                // Events are parsed straight from data after the header, not from bis, each call
                // advancing i by 12.
                int i = offset + _size();
                for (int k = 0; k < count; k++) {
                    events[k] = new Event();
                    i += events[k].deserialize(data, i);
                }
            bis.close();
            return size();
        }
        
        @Override
        public int size() {
            int size = _size();
            // events stays null until deserialize passes the count check, so size() needs a
            // successful deserialize first.
            for (Event e : events) {
                size += e.size();
            }
            return size;
        }
        
        private int _size() {
            return 12;
        }

        @Override
        public String toString() {
            return "LISTEVENT_RESP [channel=" + channel + ", total=" + total
                    + ", index=" + index + ", flag=" + flag + ", count="
                    + count + ", reserved=" + reserved + ", events="
                    + Arrays.toString(events) + "]";
        }
    }

    /**
     * One event record, 12 bytes: an STimeDay, the event code, the read status and 2 reserved
     * bytes.
     */
    public final static class Event implements Serializable {
        public STimeDay time = new STimeDay(); // 时间
        public static byte STATUS_UNREAD = 0;
        public static byte STATUS_READED = 1;
        public static byte EVENT_ALL = 0x00;
        public static byte EVENT_MOTIONDECT = 0x01;
        public static byte EVENT_VIDEOLOST = 0x02;
        public static byte EVENT_IOALARM = 0x03;
        public static byte EVENT_MOTIONPASS = 0x04;
        public static byte EVENT_VIDEORESUME = 0x05;
        public static byte EVENT_IOALARMPASS = 0x06;

        public static byte EVENT_EXPT_REBOOT = 0x10;
        public static byte EVENT_SDFAULT = 0x11;
        byte event; //事件 EVENT_MOTIONDECT
        byte status; //状态 STATUS_READED 
        byte[] reserved = new byte[2]; //保留

        public int size() {
            return time.size() + 4;
        }

        /**
         * The time stamp is read at offset and the remaining 4 bytes at offset + 8; bytes past the
         * array end become -1 just as in STimeDay.
         */
        public int deserialize(byte[] data, int offset) throws IOException {
            time.deserialize(data, offset);
            int i = offset + time.size();
            ByteArrayInputStream bis = new ByteArrayInputStream(data, i, data.length - i);
                event = (byte)bis.read();
                status = (byte)bis.read();
                bis.read(reserved);
            bis.close();
            return size();
        }

        @Override
        public String toString() {
            return "Event [time=" + time + ", event=" + event + ", status="
                    + status + ", reserved=" + Arrays.toString(reserved) + "]";
        }
    }

    /**
     * Query for the current recording mode; it carries no payload, only the type code.
     */
    public static final class GETRECORD_REQ implements REQ {
        public static final int type = 0x312;

        @Override
        public byte[] serialize() {
            return new byte[0];
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public int getType() {
            return 0x312;
        }
    }
    
    /**
     * Recording mode reply, 12 bytes: channel, record type and 4 reserved bytes.
     */
    public static final class GETRECORD_RESP extends RESP {
        public static final int type = 0x313; //返回给请求定时录像类型的指令状态 (服务器—>监视端)
        public static final int RECORDTYPE_OFF = 0; //不录像
        public static final int RECORDTYPE_FULLTIME = 1; //全时录像
        public static final int RECORDTYPE_ALARM = 2; //报警录像 
        public static final int RECORDTYPE_MANUAL = 3; //手动录像
        int channel;// 视频的开启通道
        int recordType; // 录像类型 RECORDTYPE_ALARM
        byte[] reserved = new byte[4];

        @Override
        protected int deserialize(byte[] data, int offset) throws IOException {
            ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, data.length - offset);
                byte[] buf = new byte[4];
                bis.read(buf);
                channel = bytes2int(buf);
                bis.read(buf);
                recordType = bytes2int(buf);
                bis.read(reserved);
            bis.close();
            return size();
        }
        
        @Override
        public int size() {
            return 8 + reserved.length;
        }

        @Override
        public String toString() {
            return "GETRECORD_RESP [channel=" + channel + ", recordType="
                    + recordType + ", reserved=" + Arrays.toString(reserved)
                    + "]";
        }
        
    }

    /**
     * 8-byte reply to SETRECORD_REQ: a 4-byte result followed by 4 reserved bytes.
     */
    public static final class SETRECORD_RESP extends RESP {  //设置定时或全时录像返回指令状态 (服务器—>监视端) 
        public static final int type = 0x311;
        int result;// 服务器设置定时或全时录像返回状态
        byte[] reserved = new byte[4];

        @Override
        protected int deserialize(byte[] data, int offset) throws IOException {
            ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, data.length - offset);
                byte[] res = new byte[4];
                bis.read(res);
                result = bytes2int(res);
                bis.read(reserved);
            bis.close();
            return size();
        }

        @Override
        public String toString() {
            return "SETRECORD_RESP [result=" + result + ", reserved="
                    + Arrays.toString(reserved) + "]";
        }

        @Override
        public int size() {
            return 4 + reserved.length;
        }
    }

    /**
     * Sets the recording mode, 12 bytes: channel, record type (one of the RECORDTYPE_ values) and
     * 4 zero reserved bytes.
     */
    public final static class SETRECORD_REQ implements REQ {
        public static final int type = 0x310; //设置定时录像类型 (监视端—>服务器)
        public static final int RECORDTYPE_OFF = 0;// 不录像
        public static final int RECORDTYPE_FULLTIME = 1;//定时录像
        public static final int RECORDTYPE_ALARM = 2; //报警录像 
        public static final int RECORDTYPE_MANUAL = 3; //手动录像

        int channel; // 视频的开启通道
        int recordType; //录像类型 是否定时录像 1 定时录像
        byte[] reserved = new byte[4];

        public SETRECORD_REQ(int channel, int recordType) {
            this.channel = channel;
            this.recordType = recordType;
        }

        public byte[] serialize() {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream das = new DataOutputStream(bos);
            try {
                das.write(int2bytes(channel));
                das.write(int2bytes(recordType));
                das.write(reserved);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    das.close();
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return bos.toByteArray();
        }
        
        @Override
        public int size() {
            return 8 + reserved.length;
        }

        @Override
        public int getType() {
            return 0x310;
        }
    }

    /**
     * Little-endian: step i writes the byte shifted by 24 - 8i into index 3 - i, so 0x12345678
     * becomes {0x78, 0x56, 0x34, 0x12}.
     */
    private static byte[] int2bytes(int x) {
        byte[] b = new byte[4];
        int size = b.length;
        for (int i = 0 ; i < size ; i++) {
            b[size - 1 - i] =  (byte)(x >>> (24 - i * 8));
        }
        return b;
    }

    /**
     * Inverse of int2bytes: it starts with b[3] and shifts it up, so b[0] ends as the low byte; b
     * needs at least 4 elements, and masking with 0xff keeps signed bytes from spreading ones.
     */
    public static int bytes2int(byte[] b) {
        int res = 0;
        for (int i = 0; i < 4; i++) {
            res <<= 8;
            res |= ((int)b[3 - i] & 0xff);
        }
        return res;
    }

    /**
     * Little-endian as well: b[1] becomes the high byte, so {0x34, 0x12} gives 0x1234; the
     * compound |= narrows the int result back to short.
     */
    public static short bytes2short(byte[] b) {
        short mask = 0xff;
        short res = 0;
        for (int i = 0; i < 2; i++) {
            res <<= 8;
            res |= (b[1 - i] & mask);
        }
        return res;
    }
    
    /**
     * Writes the low byte first, so 0x1234 becomes {0x34, 0x12}, which bytes2short reads back.
     */
    public static byte[] short2bytes(short data) {
        byte[] bytes = new byte[2];
        bytes[1] = (byte) ((data&0xff00)>>8);
        bytes[0] = (byte) (data&0xff);
        return bytes;
    }
    
    /**
     * Playback control, 24 bytes: channel, command (one of the RECORD_PLAY_ values), param, an
     * STimeDay for seeking and 4 reserved bytes.
     */
    public final static class RECORD_PLAYCTRL_REQ implements REQ {
        public final static int type = 0x31a;

        public static int RECORD_PLAY_PAUSE = 0;
        public static int RECORD_PLAY_STOP = 1;
        public static int RECORD_PLAY_STEPFORWARD = 2;
        public static int RECORD_PLAY_STEPBACKWARD = 3;
        public static int RECORD_PLAY_FORWARD = 4;
        public static int RECORD_PLAY_BACKWARD = 5;
        public static int RECORD_PLAY_SEEKTIME = 6;
        public static int RECORD_PLAY_END = 7;
                
        public static int RECORD_PLAY_START = 0x10;

        int channel; // 视频的开启通道
        int command; // 命令 RECORD_PLAY_
        int param;
        STimeDay time = new STimeDay(); //指定时标的回放
        byte[] reserved = new byte[4]; // 保留

        public RECORD_PLAYCTRL_REQ(int channel, int command, int param, STimeDay time) {
            this.channel = channel;
            this.command = command;
            this.param = param;
            this.time = time;
        }

        public byte[] serialize() {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                dos.write(int2bytes(channel));
                dos.write(int2bytes(command));
                dos.write(int2bytes(param));
                dos.write(time.serialize());
                dos.write(reserved);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing order has no effect here: the DataOutputStream writes straight
                    // through to bos, and closing bos changes nothing.
                    bos.close();
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return bos.toByteArray();
        }

        @Override
        public int size() {
            return 12 + time.size() + reserved.length;
        }

        @Override
        public int getType() {
            return 0x31a;
        }
    }
    
    /**
     * Playback control reply, 12 bytes: the command being answered, its result and 4 reserved
     * bytes.
     */
    public static final class RECORD_PLAYCTRL_RESP extends RESP {
        public static final int type = 0x31b; //返回定时录像回放控制指令状态 (服务器—>监视端)
        int command;

        int result; 
        byte[] reserved = new byte[4];

        // 回放开始时 result 为回放通道号
        public int getChID() {
            // Any command other than the start constant yields -1, so callers can tell "not a
            // start reply" from a real channel number.
            return command == IOTC.RECORD_PLAY_REQ.RECORD_PLAY_START ? result : -1;
        }
        
        @Override
        public int deserialize(byte[] data, int offset) throws IOException {
            ByteArrayInputStream bis =
                    new ByteArrayInputStream(data, offset, data.length - offset);
                byte[] buffer = new byte[4];
                bis.read(buffer);
                command = bytes2int(buffer);
                bis.read(buffer);
                result = bytes2int(buffer);
                bis.read(reserved);
            bis.close();
            return size();
        }

        @Override
        public int size() {
            return 4 * 2 + reserved.length;
        }

        @Override
        public String toString() {
            return "RECORD_PLAYCTRL_RESP [command=" + command + ", result="
                    + result + ", reserved=" + Arrays.toString(reserved) + "]";
        }
    }

    /**
     * Start and stop talk requests carry no payload; the device acts on the type code alone.
     */
    public static final class SPEAKER_START_REQ implements REQ {
        public static final int type = 0x350;

        @Override
        public byte[] serialize() {
            return new byte[0];
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public int getType() {
            return 0x350;
        }
    }
    
    public static final class SPEAKER_STOP_REQ implements REQ {
        public static final int type = 0x351;

        @Override
        public byte[] serialize() {
            return new byte[0];
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public int getType() {
            return 0x351;
        }
        
    }

    /**
     * Read by RecvThread for every reply; while null, parsed replies are dropped.
     */
    private OnResponseListener listener;
    private final String uid;
    private final String viewAcc;
    private final String viewPwd;
    /**
     * Session id from IOTC_Connect_ByUID, needed to close the session later.
     */
    private int sid;
    private RecvThread thread;
    /**
     * AV client channel from avClientStart; every request and the receive loop go through it.
     */
    private int avIndex;
    /**
     * True only after init fully succeeds and until close or release; isValid reports it.
     */
    private boolean flag = false;
    /**
     * Set once teardown has run or init failed, so close does not stop the libraries twice.
     */
    private boolean isColse;
    private St_SInfo info = new St_SInfo();
    /**
     * True while init is connecting, which makes close return early during that time.
     */
    private boolean isConnect;
    private final int channel;
    /**
     * Set by setCancel; init checks it after each stage and aborts at the next check.
     */
    private boolean cancel;
    
    /**
     * Receives IO control replies on its own thread and turns each known type into a listener
     * callback; when the loop ends, it tears the connection down.
     */
    final class RecvThread extends Thread {
        private boolean running; 
        
        public void run() {
            // One 1024-byte buffer is reused for every reply, so a reply can be followed by bytes
            // left from an earlier one.
            byte[] buffer = new byte[1024];
            int[] retType = new int[1];
            running = true;
            // The loop ends through exit() or when the session is gone; any other failed or
            // timed-out receive (negative ret) just retries, waiting up to 30000 ms per call.
            while (running) {
                // 接收到来自设备端的回应
                int ret = AVAPIs.avRecvIOCtrl(avIndex, retType, buffer, buffer.length,
                        30000);
                // 失败返回
                if (ret < 0) {
                     Log.d("RecvThread", "失败, ret:" + ret);
                    if (ret == -20015 // AV_ER_SESSION_CLOSE_BY_REMOTE
                            || ret == -20016 // AV_ER_REMOTE_TIMEOUT_DISCONNECT
                            || ret == -20010) { // AV_ER_INVALID_SID
                        break;
                    }
                    continue;
                }
                int type = retType[0];
                Log.d("RecvThread", "成功, type:" + String.format("%1$#x", type));
                // The type constants are public static final ints with constant values, which lets
                // them serve as case labels; unknown types are ignored.
                switch (type) {
                case SETRECORD_RESP.type:
                    try {
                        SETRECORD_RESP setRresp = new SETRECORD_RESP();
                        setRresp.deserialize(buffer, 0);
                        if (listener != null) {
                            listener.onSetRecord(uid, setRresp);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case GETRECORD_RESP.type:
                    try {
                        GETRECORD_RESP grresp = new GETRECORD_RESP();
                        grresp.deserialize(buffer, 0);
                        if (listener != null) {
                            listener.onGetRecord(uid, grresp);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case LISTEVENT_RESP.type:
                    try {
                        LISTEVENT_RESP lrresp = new LISTEVENT_RESP();
                        // Only the list reply has a variable length, so it is parsed from a copy
                        // cut to the received length ret; for example, ret 48 lets at most 3
                        // events pass the count check.
                        lrresp.deserialize(Arrays.copyOf(buffer, Math.min(ret, buffer.length)), 0);
                        if (listener != null) {
                            listener.onListEvent(uid, lrresp);
                        }
                        System.out.println("uid=" + uid + "  count=" + lrresp.events.length);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case RECORD_PLAYCTRL_RESP.type:
                    try {
                        RECORD_PLAYCTRL_RESP rprresp = new RECORD_PLAYCTRL_RESP();
                        rprresp.deserialize(buffer, 0);
                        if (listener != null) {
                            listener.onRecordPlayCtrl(uid, rprresp);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
                }
            }
            // Whether the loop ended by exit() or by a lost session, resources are released here
            // unless release() or close() already marked them closed.
            IOTCPotocal.this.close();
        }
        
        /**
         * Only clears the flag; a thread blocked in avRecvIOCtrl sees it only after that call
         * returns, which can take up to 30000 ms.
         */
        public void exit() {
            running = false;
        }
    }
    
    /**
     * Captures 8 kHz mono 16-bit microphone audio and passes fixed-size blocks to the g711adec
     * encoder's EncodeOneFrame; the encoded bytes end up in buffer2.
     */
    final class SpeakThread extends Thread {
        
        private String state;
        private boolean running;

        public void run() {
            g711adec usecase = new g711adec();
            state = "start";
            int audioSource = MediaRecorder.AudioSource.MIC;
            int sampleRateInHz = 8000;
            int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            // The recorder's internal buffer is the platform minimum for this format; frames are
            // cut separately into 640-byte reads.
            int recBufSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            Log.e("recBufSize", recBufSize + "");
            AudioRecord audioRecord =
                    new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, recBufSize);

            audioRecord.startRecording();

            // 160 * 2 * 2 = 640 bytes, which is 320 16-bit samples, or 40 ms at 8000 Hz.
            int pos = 160 * 2 * 2;
            int position = 0;
            byte[] buffer = new byte[pos];
            byte[] buffer2 = new byte[320];

            ByteBuffer tempBuffer = ByteBuffer.allocateDirect(pos);
            ByteBuffer tempBuffer2 = ByteBuffer.allocateDirect(320);
            
            running = true;
            
            state = "record";
            while (running) {
                // position is never advanced, so each read asks for the whole 640 bytes from index
                // 0.
                int length = buffer.length - position;
                int bytes = 0;
                bytes = audioRecord.read(buffer, position, length);
                // An invalid-operation result ends the thread after releasing the recorder; a
                // bad-value result is only logged and the loop reads again.
                if (bytes == AudioRecord.ERROR_INVALID_OPERATION) {
                    Log.e("SpeakThread", "ERROR_INVALID_OPERATION");
                    state = "error";
                    audioRecord.release();
                    break;
                } else if (bytes == AudioRecord.ERROR_BAD_VALUE) {
                    Log.e("SpeakThread", "ERROR_BAD_VALUE");
                } else if (bytes + position == buffer.length) {// 相等为满了一份
                    // clear() resets both positions to 0 so put() can fill all 640 bytes without
                    // overflow and get() reads encoder output from the start.
                    tempBuffer.clear();
                    tempBuffer2.clear();
                    tempBuffer.put(buffer);
                    int outLen = usecase.EncodeOneFrame(tempBuffer, tempBuffer2);
                    // Throws if outLen exceeds the 320 bytes of buffer2 or what remains in
                    // tempBuffer2.
                    tempBuffer2.get(buffer2, 0, outLen);
                }
            }
        }
    }

    /**
     * Stores the connection parameters only; nothing connects until init() is called.
     */
    public IOTCPotocal(String uid, int channel, String viewAcc, String viewPwd, OnResponseListener listener) {
        this.uid = uid;
        this.viewAcc = viewAcc;
        this.viewPwd = viewPwd;
        this.channel = channel;
        setOnResponseListener(listener);
    }

    /**
     * Can be called from another thread to abort a pending init at its next stage check, and it
     * also stops the receive loop.
     */
    public void setCancel() {
        cancel = true;
        if (thread != null) {
            thread.exit();
        }
    }
    
    /**
     * Connects in stages: library init, session by UID, session check, then AV client login; each
     * failure marks the object closed, undoes what was opened and returns false. Blocks the
     * caller, so it belongs off the UI thread.
     */
    public boolean init() {
        cancel = false;
        if (cancel) {
            isColse = false;
            return false;
        }
        int ret = 0;
        isColse = false;
        isConnect = true;
        // 初始化，申请资源
        ret = IOTCAPIs.isInit();
        // -3 from isInit is treated like success and skips a second init.
        if(ret < 0  && ret != -3) {
            ret = IOTCAPIs.init();
        }
        Log.d("init", "init-ret:" + ret);
        // The empty branch is the success path; the else marks the object closed, invalid and no
        // longer connecting.
        if ((ret >= 0 || ret == -3) && !cancel) {
        } else {
            isColse = true;
            flag = false;
            isConnect = false;
            return false;
        }
        ret = AVAPIs.isInit();
        if(ret < 0) {
            ret = AVAPIs.init();
        }
        System.out.printf("AVAPIs.avInitialize(3) [%d]\n", ret);
        if (ret >= 0 && !cancel) {
        }
        else {
            isColse = true;
            flag = false;
            isConnect = false;
            return false;
        }
        Log.d("init", "search-uid-ret:" + ret);
        // 返回值小于0代表连接失败
        sid = IOTCAPIs.IOTC_Connect_ByUID(uid);
        Log.d("init", "sid:" + sid);
        // 查看目前状态
        ret = IOTCAPIs.IOTC_Session_Check(sid, info);
        Log.d("init", "check-ret:" + ret);
        // A failed connect leaves sid negative, so the session close below is skipped and only the
        // pending connect is stopped.
        if (ret >= 0 && !cancel) {
        } else {
            isColse = true;
            flag = false;
            isConnect = false;
            if (sid >= 0) {
                IOTCAPIs.IOTC_Session_Close(sid);
            }
            IOTCAPIs.IOTC_Connect_Stop();
            return false;
        }
        // 启动连接回应，认证
        avIndex = AVAPIs.avClientStart(sid, viewAcc, viewPwd, 2000, new long[1],
                channel);
        // avClientStart takes the session, view credentials, a 2000 timeout, an out-array for a
        // value the code drops, and the channel; its index is kept for every later AV call.
        if (avIndex >= 0 && !cancel) {
        } else {
            isColse = true;
            flag = false;
            isConnect = false;
            if (avIndex >= 0) {
                AVAPIs.avClientStop(avIndex);
            }
            if (sid >= 0) {
                IOTCAPIs.IOTC_Session_Close(sid);
            }
            IOTCAPIs.IOTC_Connect_Stop();
            return false;
        }
        // Cleared before the thread starts, so a close() from the receive loop now runs its
        // teardown.
        isConnect = false;
        thread = new RecvThread();
        thread.start();
        flag = true;
        return true;
    }
    
    public void close() {
        if (thread != null) {
            thread.exit();
        }
        // Returns early if already closed or if init is still connecting, leaving init to undo its
        // own failed stages.
        if (isColse || isConnect) {
            return;
        }
        isColse = true;
        flag = false;
        if (avIndex >= 0) {
            AVAPIs.avClientStop(avIndex);
            System.out.printf("avClientStop OK\n");
        }
        if (sid >= 0) {
            IOTCAPIs.IOTC_Session_Close(sid);
            System.out.printf("IOTC_Session_Close OK\n");
        }
        IOTCAPIs.IOTC_Connect_Stop();
    }
    /**
     * Exposes the raw AV index and session id, in that order.
     */
    public int[] getTutkInfo() {
       return new int[] {avIndex, sid};
    }
    
    /**
     * Tears down only a fully initialized connection. Closing the session before stopping the
     * client is the reverse of close(). It does not call IOTC_Connect_Stop, and it sets isColse so
     * the receive thread's final close() returns early.
     */
    public void release() {
    	if (thread != null) {
            thread.exit();
        }
        if (!flag) {
        	return;
        }
        if (sid >= 0) {
            IOTCAPIs.IOTC_Session_Close(sid);
        }
        if (avIndex >= 0) {
            AVAPIs.avClientStop(avIndex);
        }
        flag = false;
        isColse = true;
    }
    /**
     * Only signals the receive loop; unlike close and release, it leaves the session open.
     */
    public void stopThread() {
        if (thread != null) {
            thread.exit();
        }
    }
    
    public boolean isValid() {
        return flag;
    }
    
    /**
     * Does not check isValid, so before a successful init it sends on whatever avIndex holds;
     * returns the raw avSendIOCtrl result, negative on failure.
     */
    public int sendRequest(REQ req) {
        byte[] buffer = req.serialize();
        int ret = AVAPIs.avSendIOCtrl(avIndex, req.getType(), buffer, buffer.length);
        return ret;
    }
    
    /**
     * The device answers asynchronously through onListEvent; the return value only reports whether
     * the send worked.
     */
    public int listEvents(int channel, STimeDay start, STimeDay end, byte type, byte status) {
        REQ req = new LISTEVENT_REQ(channel, start, end, type, status);
        return sendRequest(req);
    }

    public int getRecordType() {
        REQ req = new GETRECORD_REQ();
        return sendRequest(req);
    }
    
    public int setRecordType(int channel, int recordType) {
        REQ req = new SETRECORD_REQ(channel, recordType);
        return sendRequest(req);
    }
    
    public int playCtrl(int channel, int cmd, int param, STimeDay time) {
        REQ req = new RECORD_PLAYCTRL_REQ(channel, cmd, param, time);
        return sendRequest(req);
    }
    
    /**
     * Silently does nothing unless init has succeeded and no close or release has run since.
     */
    public void startSpeak() {
        if (!isValid()) {
            return;
        }
        REQ req = new SPEAKER_START_REQ();
        sendRequest(req);
    }
    
    public void stopSpeak() {
        if (!isValid()) {
            return;
        }
        REQ req = new SPEAKER_STOP_REQ();
        sendRequest(req);
    }

    /**
     * Non-static inner class with a private constructor, so only code inside IOTCPotocal can
     * create one; start and stop behave like startSpeak and stopSpeak on the wrapped instance.
     */
    public class Speaker {
        private IOTCPotocal iotc;
        private Speaker(IOTCPotocal iotc) {
            this.iotc = iotc;
        }
        
        public void start() {
            if (iotc == null || !iotc.isValid()) {
                return;
            }
            REQ req = new SPEAKER_START_REQ();
            iotc.sendRequest(req);
        }
        
        public void stop() {
            if (iotc == null || !iotc.isValid()) {
                return;
            }
            REQ req = new SPEAKER_STOP_REQ();
            iotc.sendRequest(req);
        }

        public void speark() {
            
        }
    }
    
    /**
     * Empty callbacks, so a subclass overrides only what it needs; being a non-static inner class,
     * it needs an enclosing instance, as in iotc.new OnResponseAdapter().
     */
    public class OnResponseAdapter implements OnResponseListener {

        @Override
        public void onSetRecord(String uid, SETRECORD_RESP rsp) {
            
        }

        @Override
        public void onGetRecord(String uid, GETRECORD_RESP rsp) {
            
        }

        @Override
        public void onListEvent(String uid, LISTEVENT_RESP rsp) {
            
        }

        @Override
        public void onRecordPlayCtrl(String uid, RECORD_PLAYCTRL_RESP rsp) {
            
        }
    }
    
    /**
     * Callbacks run on RecvThread, not on the caller's thread, and receive the device uid along
     * with the parsed reply.
     */
    public interface OnResponseListener {
        void onSetRecord(String uid, SETRECORD_RESP rsp);
        void onGetRecord(String uid, GETRECORD_RESP rsp);
        void onListEvent(String uid, LISTEVENT_RESP rsp);
        void onRecordPlayCtrl(String uid, RECORD_PLAYCTRL_RESP rsp);
    }

    /**
     * Can be replaced at any time; the receive loop reads the field once per reply, and null drops
     * replies.
     */
    public void setOnResponseListener(OnResponseListener listener) {
        this.listener = listener;
    }

}
