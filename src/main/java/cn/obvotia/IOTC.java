/*
 * Builds and parses fixed-layout little-endian binary messages. Each REQ writes its fields in
 * declaration order into a byte array whose length matches size(). Each RESP reads its fields from
 * a byte array starting at an offset and returns size() as the number of bytes consumed. STimeDay
 * is both kinds and is embedded as a 10-byte block in both request types and in Event.
 * LISTEVENT_RSP parses a 12-byte header and then the count Event records that follow it.
 */
package cn.obvotia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class IOTC {

	// writes the value little-endian
	private static byte[] int2bytes(int num) {
		// The unsigned shift and byte cast keep one byte per step, e.g. 0x01020304 becomes {04,
		// 03, 02, 01}.
		byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (num >>>(i * 8));
        }
        return b;
    }
    // reads the value little-endian
    public static int bytes2int(byte[] b) {
        int mask = 0xff;
        int temp = 0;
        int res = 0;
        // Reading from b[3] down and shifting left each time puts b[3] in the top byte, so {04,
        // 03, 02, 01} gives 0x01020304; b must hold at least four bytes.
        for (int i = 0; i < 4; i++) {
            res <<= 8;
            // The mask stops sign extension: without it, byte 0x80 would OR in 0xFFFFFF80 and
            // overwrite the higher bytes already built.
            temp = b[3 - i] & mask;
            res |= temp;
        }
        return res;
    }
    
	/**
	 * Request of 28 bytes: channel, start time, end time, event, status and two reserved bytes,
	 * written in that order.
	 */
	static class LISTEVENT_REQ implements REQ {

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

		@Override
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
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
			// everything written.
			return bos.toByteArray();
		}

		@Override
		public int size() {
			// The 8 covers the 4-byte channel, event, status and the 2 reserved bytes; each
			// STimeDay adds 10, giving 28.
			return 8 + startTime.size() + endTime.size();
		}
	}

	/**
	 * Inner, non-static class, so creating one needs an IOTC instance; its 12-byte layout is
	 * command, result and 4 reserved bytes.
	 */
	class RECORD_PLAY_RESP implements RESP {

		int command;
		int result;
		byte[] reserved = new byte[4];

		/**
		 * result carries the channel id only when command is RECORD_PLAY_START; any other command
		 * yields -1.
		 */
		public int getChID() {
			if (command == RECORD_PLAY_REQ.RECORD_PLAY_START)
				return result;
			else
				return -1;
		}

		@Override
		public int deserialize(byte[] data, int offset) throws IOException {
			// Expects at least 12 bytes from offset; the return value is the fixed size, not the
			// count actually read.
			ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, data.length - offset);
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
			return 8 + reserved.length;
		}
	}

	static interface REQ {
		public byte[] serialize();

		public int size();
	}

	/**
	 * Request of 26 bytes: channel, command and param as 4-byte ints, a 10-byte time and 4
	 * reserved bytes.
	 */
	static class RECORD_PLAY_REQ implements REQ {

		/**
		 * Command codes for the command field; RECORD_PLAY_START is also what the matching
		 * response checks to treat result as a channel id.
		 */
		public static int RECORD_PLAY_PAUSE = 0;
		public static int RECORD_PLAY_STOP = 1;
		public static int RECORD_PLAY_STEPFORWARD = 2;
		public static int RECORD_PLAY_STEPBACKWARD = 3;
		public static int RECORD_PLAY_FORWARD = 4;
		public static int RECORD_PLAY_BACKWARD = 5;
		public static int RECORD_PLAY_SEEKTIME = 6;
		public static int RECORD_PLAY_END = 7;
		public static int RECORD_PLAY_START = 0x10;

		int channel;
		int command;
		int param;
		STimeDay time = new STimeDay();

		byte[] reserved = new byte[4];

		RECORD_PLAY_REQ(int channel, int command, int param, STimeDay time) {
			this.channel = channel;
			this.command = command;
			this.param = param;
			this.time = time;
		}

		@Override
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
			// The 12 covers the three ints: 12 + 10 + 4 = 26.
			return 12 + time.size() + reserved.length;
		}
	}

	/**
	 * Calendar date and time in 10 bytes: a 4-byte year, then one byte each for month, day,
	 * weekday, hour, minute and second.
	 */
	public static class STimeDay implements REQ, RESP {

		int year;
		byte month;
		byte day;
		byte wday;
		byte hour;
		byte minute;
		byte second;

		public void setTime(long milliseconds) {
			// Uses the default time zone; Calendar months start at 0 for January and DAY_OF_WEEK
			// runs from 1 (Sunday) to 7 (Saturday), and these values are stored unchanged.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(milliseconds);
			year = c.get(Calendar.YEAR);
			month = (byte) c.get(Calendar.MONTH);
			day = (byte) c.get(Calendar.DAY_OF_MONTH);
			wday = (byte) c.get(Calendar.DAY_OF_WEEK);
			hour = (byte) c.get(Calendar.HOUR_OF_DAY);
			minute = (byte) c.get(Calendar.MINUTE);
			second = (byte) c.get(Calendar.SECOND);
		}

		/**
		 * Starts at the current time, so the default time fields in the other message types hold
		 * their creation moment until set or deserialized.
		 */
		public STimeDay() {
			this.setTime(System.currentTimeMillis());
		}

		@Override
		public byte[] serialize() {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream das = new DataOutputStream(bos);
			try {
				das.write(int2bytes(year));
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
			return bos.toByteArray();
		}

		@Override
		public int deserialize(byte[] data, int offset) throws IOException {
			ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, data.length - offset);
			byte[] buffer = new byte[4];
			bis.read(buffer);
			year = bytes2int(buffer);
			// read() gives -1 past the end of the data, which is stored here as byte -1.
			month = (byte) bis.read();
			day = (byte) bis.read();
			wday = (byte) bis.read();
			hour = (byte) bis.read();
			minute = (byte) bis.read();
			second = (byte) bis.read();

			bis.close();
			return size();
		}

		@Override
		public int size() {
			return 10;
		}

	}

	/**
	 * 14-byte event record: a 10-byte STimeDay followed by event type, status and 2 reserved
	 * bytes.
	 */
	public static class Event implements RESP {

		public static byte EVENT_ALL = 0;
		public static byte EVENT_MOTIONDECT = 1;
		public static byte EVENT_VIDEOLOST = 2;
		public static byte EVENT_IOALARM = 3;
		public static byte EVENT_MOTIONPASS = 4;
		public static byte EVENT_VIDEORESUME = 5;
		public static byte EVENT_IOALARMPASS = 6;
		public static byte EVENT_EXPT_REBOOT = 16;
		public static byte EVENT_SDFAULT = 17;
		public static byte STATUS_READED = 1;
		public static byte STATUS_UNREAD = 0;

		STimeDay time = new STimeDay();
		byte event;
		byte status;
		byte[] reserved = new byte[2];

		@Override
		public int deserialize(byte[] data, int offset) throws IOException {
			// The time block is parsed in place, and the remaining fields are read starting just
			// after its 10 bytes.
			time.deserialize(data, offset);
			int i = offset + time.size();
			ByteArrayInputStream bis = new ByteArrayInputStream(data, i, data.length - i);
			event = (byte) bis.read();
			status = (byte) bis.read();
			bis.read(reserved);
			bis.close();
			return size();
		}

		@Override
		public int size() {
			return time.size() + 4;
		}

	}

	/**
	 * deserialize reads from data at offset and returns how many bytes it consumed, which a caller
	 * adds to reach the next record.
	 */
	interface RESP {
		public int deserialize(byte[] data, int offset) throws IOException;

		public int size();
	}

	/**
	 * Inner, non-static class holding a 12-byte header followed by count Event records.
	 */
	class LISTEVENT_RSP implements RESP {

		int channel;
		int total;
		byte index;
		byte flag;
		byte count;
		byte reserved;
		Event[] events;

		@Override
		public int deserialize(byte[] data, int offset) throws IOException {
			ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, data.length - offset);
			byte[] buffer = new byte[4];
			bis.read(buffer);
			channel = bytes2int(buffer);
			bis.read(buffer);
			total = bytes2int(buffer);
			index = (byte) bis.read();
			flag = (byte) bis.read();
			count = (byte) bis.read();
			reserved = (byte) bis.read();

			// count is a signed byte, so a value of 0x80 or above is negative and this allocation
			// throws NegativeArraySizeException.
			this.events = new Event[this.count];
			// Events are parsed from data directly, not from bis: the first starts right after the
			// header and each one advances i by 14, so with count 2 they start at offset+12 and
			// offset+26 and size() is 40.
			int i = offset + this._size();
			for (int k = 0; k < this.count; k++) {
				this.events[k] = new Event();
				i += this.events[k].deserialize(data, i);
			}

			bis.close();
			return size();
		}

		private int _size() {
			return 12;
		}

		@Override
		public int size() {
			int size = _size();
			for (Event e : events)
				size += e.size();
			return size;
		}
	}

}
