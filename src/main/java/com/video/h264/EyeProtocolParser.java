/*
 * Splits a byte buffer of device packets into TLV records and hands each recognised record to an
 * EyeProtocolParserCallBack. Each call to parse handles at most one packet, taken from the window
 * between the param's read and write positions. It checks the 8-byte packet header, waits until
 * the whole packet is buffered, walks the TLVs, and dispatches each by tlv_type to a handler that
 * decodes the payload; the consumed position is then reported through setNewPosRead. The stop flag
 * and the count of parsed video frames persist across calls, so reset must be called before the
 * parser is reused after stop or after a MaxChunk result. Several handlers only log the decoded
 * result and never reach the callback.
 */
package com.video.h264;

import android.util.Log;

import com.torbenix.p2p.OWSP_DateTime;
import com.torbenix.p2p.OwspPacketHeader;
import com.torbenix.p2p.TLV_HEADER;
import com.torbenix.p2p.TLV_V_AddChannelStreamResponse;
import com.torbenix.p2p.TLV_V_AlarmControlResponse;
import com.torbenix.p2p.TLV_V_AudioEncodeResponse;
import com.torbenix.p2p.TLV_V_CameraColorResponse;
import com.torbenix.p2p.TLV_V_ConfigResponse;
import com.torbenix.p2p.TLV_V_DVSInfoRequest;
import com.torbenix.p2p.TLV_V_FileInfo;
import com.torbenix.p2p.TLV_V_LoginResponse;
import com.torbenix.p2p.TLV_V_NetworkResponse;
import com.torbenix.p2p.TLV_V_RecordResponse;
import com.torbenix.p2p.TLV_V_SearchFileResponse;
import com.torbenix.p2p.TLV_V_SystemResponse;
import com.torbenix.p2p.TLV_V_VideoEncodeResponse;
import com.torbenix.p2p.TLV_V_VideoFrameInfo;

import java.io.IOException;

public class EyeProtocolParser {
	/**
	 * Receiver of every decoded record. parse returns ParserStateNone while it is null, and the
	 * handlers call it without checking it again.
	 */
	private EyeProtocolParserCallBack mCallBack = null;
	/**
	 * Set by stop and cleared only by reset. parse checks it before reading and again after a
	 * whole packet, so a stop raised inside a callback still lets that packet's read position be
	 * recorded but yields ParserStateErr.
	 */
	private boolean mStoped = false;
	/**
	 * Limit on parsed video frames; with the default of 99, the packet holding the 99th frame
	 * returns ParserStateMaxChunk.
	 */
	private int mParseMaxChunk = 99;
	private int mParseChunk = 0;

	/**
	 * Suc means one packet was consumed. None means nothing was consumed and more data is needed.
	 * Err means stopped or a header failed to deserialize. ErrDate means a length field was out of
	 * range, reported after ErronData. MaxChunk means a packet was consumed and the frame limit is
	 * reached.
	 */
	public enum ParserState {
		ParserStateErr, ParserStateSuc, ParserStateNone, ParserStateMaxChunk, ParserStateErrDate
	}

	public EyeProtocolParser(EyeProtocolParserCallBack listener) {
		mCallBack = listener;
	}

	public void reset() {
		mStoped = false;
		mParseChunk = 0;
	}

	public int getParseChunk() {
		return mParseChunk;
	}

	public void stop() {
		mStoped = true;
	}

	private boolean isStop() {
		return mStoped;
	}

	/**
	 * parse compares with >=, so a value of 0 or less makes every successfully parsed packet
	 * return ParserStateMaxChunk.
	 */
	public void setMaxParseChunk(int num) {
		mParseMaxChunk = num;
	}

	public ParserState parse(EyeParseParam param) {
		if (param == null) {
			return ParserState.ParserStateNone;
		}
		byte[] rawBuffer = param.getBuffer();
		int rawReadIndex = param.getPosRead();
		int rawWriteIndex = param.getPosWrite();
		// Reporting the unchanged read position first means the early returns before the TLV loop
		// tell the caller that nothing was consumed.
		param.setNewPosRead(rawReadIndex);

		if (mCallBack == null) {
			return ParserState.ParserStateNone;
		}

		if (isStop()) {
			return ParserState.ParserStateErr;
		}

		if (rawReadIndex >= rawWriteIndex) {
			return ParserState.ParserStateNone;
		}

		// Chunk size - 8 bytes header + 4 bytes type + data Size.
		if ((rawWriteIndex - rawReadIndex) < 8) {
			return ParserState.ParserStateNone;
		}

		try {
			// The packet header is read at the current read position and is 8 bytes long.
			OwspPacketHeader packetHead = OwspPacketHeader.deserialize(
					rawBuffer, rawReadIndex);

			int packet_length = packetHead.packet_length;
			// Values outside 0..65535 are treated as corrupt data rather than as a packet still to
			// arrive, so the callback is told through ErronData.
			if (packet_length < 0 || 65535 < packet_length) {
				Log.e("", "packet_length:" + packet_length);
				Log.e("", "ERROR DATA");
				mCallBack.ErronData();
				return ParserState.ParserStateErrDate;
			}
			// packet_length counts the bytes after the header's first 4, so a packet spans
			// packet_length + 4 bytes. For example, packet_length 20 needs at least 24 buffered
			// bytes; with fewer, None is returned and the same bytes are offered again on the next
			// call.
			if ((rawWriteIndex - rawReadIndex) < (packet_length + 8 - 4))
			{
				return ParserState.ParserStateNone;
			}

			// What remains is the total size of the TLVs after the 8-byte header; for
			// packet_length 20 that is 16.
			packet_length -= 4;
			int iReadBeforeIndex;

			// Each pass consumes one TLV: 4 header bytes plus tlv_len payload bytes. The loop ends
			// once 4 or fewer bytes remain, and such leftover bytes are not added to the read
			// position.
			while (packet_length > 4) {
				// rawReadIndex has already moved past every consumed TLV, so the fixed offset 8
				// skips the packet header and lands on the next TLV header.
				iReadBeforeIndex = rawReadIndex + 8;

				TLV_HEADER packet_Header = null;
				try {
					packet_Header = TLV_HEADER.deserialize(rawBuffer,
							iReadBeforeIndex);
				} catch (IOException e1) {
					return ParserState.ParserStateErr;
				}

				int tlv_len = packet_Header.tlv_len;
				// A TLV's payload must fit in what remains after its own 4-byte header: with 16
				// bytes remaining, tlv_len may be at most 12.
				if (tlv_len < 0 || tlv_len > packet_length - 4) {
					Log.e("", "tlv_len:" + tlv_len);
					Log.e("", "ERROR DATA");
					mCallBack.ErronData();
					return ParserState.ParserStateErrDate;
				}

				// Every handler receives rawReadIndex + 12, the payload start past both the packet
				// header and this TLV's header.
				switch (packet_Header.tlv_type) {
				case 39: // 版本信息
				case 40: // 版本信息
					Log.e("VERSION_INFO", "" + packet_Header.tlv_type);
					OnVersionInfoResponse(rawBuffer, rawReadIndex + 8
							+ 4);
					break;
				case 42: // 登陆应答
					OnLoginResponse(rawBuffer, rawReadIndex + 8
							+ 4);

					break;
				case 45: // 开始传输数据
					StreamDataRespons(rawBuffer, rawReadIndex + 8
							+ 4);
					break;
				case 52:

					onPTZResponse(rawBuffer,
							rawReadIndex + 8 + 4);
					break;
				case 65:
					OnChannelDataResponse(rawBuffer,
							rawReadIndex + 8 + 4);
					break;
				case 67: // 停止传输数据
					StopStreamDataRespons(rawBuffer, rawReadIndex
							+ 8 + 4);
					break;
				case 70:
				case 71:
					OnDVSInforRequest(rawBuffer,
							rawReadIndex + 8 + 4);
					break;
				case 98: // 语音数据帧
					// Audio and frame handlers also get tlv_len, because their payload is passed
					// on raw and its size is known only from the TLV header.
					OnAudioData(rawBuffer, rawReadIndex + 8 + 4,packet_Header.tlv_len);

					break;
				case 99: // 视频帧信息应答
					OnVideoFrameInfo(rawBuffer, rawReadIndex + 8 + 4);
					break;
				case 100: // I帧数据
				case 104: // I帧数据

					OnVideoIFrameData(rawBuffer, rawReadIndex
							+ 8 + 4, packet_Header.tlv_len);
					mParseChunk++;
					break;
				case 101: // P帧数据
				case 102: // P帧数据
				case 112: // P帧数据
					OnVideoPFrameData(rawBuffer, rawReadIndex
							+ 8 + 4, packet_Header.tlv_len);
					mParseChunk++;
					break;
				case 199: // 数据格式
				case 200: // 数据格式
				case 203: // 数据格式

					OnStreamFormatInfo(rawBuffer, rawReadIndex + 8
							+ 4);
					break;
				case 312: // 配置应答
					ConfiResponse(rawBuffer, rawReadIndex + 8 + 4);
					break;
				case 332: // 语音对讲
					TalkResponse(rawBuffer, rawReadIndex + 8 + 4);
					break;
				case 334: // 查找录像文件
					SearchRecordResponse(rawBuffer, rawReadIndex
							+ 8 + 4);
					break;
				case 335: // 录像文件信息
					GetRecordFileInfo(rawBuffer, rawReadIndex + 8 + 4);
					break;
				case 337:
					PlayRecordResponse(rawBuffer, rawReadIndex + 8
							+ 4);
					break;
				case 351: // 切换通道组
					SwitchGroupChannelResponse(rawBuffer,
							rawReadIndex + 8 + 4);
					break;
				case 353:
					ChannelVideoResponse(rawBuffer, rawReadIndex
							+ 8 + 4);
					break;
				case 402:
					// Type 402 prints and then shares the config path. configGetRsponse chooses
					// the decoder from the tlv_type passed to it, and type 424 matches none of its
					// cases.
					System.out.println("色彩返回");
					// falls through to the config response handling
				case 404:
				case 406:
				case 408:
				case 410:
				case 412:
				case 414:
				case 416:
				case 418:
				case 420:
				case 422:
				case 424:
					configGetRsponse(rawBuffer, rawReadIndex + 8
							+ 4, packet_Header.tlv_type);
					break;

				// Unknown types are skipped by their length, with no callback.
				default:
					break;
				}
				;
				// Skips this TLV's 4-byte header and payload.
				rawReadIndex += (packet_Header.tlv_len + 4); // packet_Header
				param.setNewPosRead(rawReadIndex);

				// Continuing the example, 16 - 12 - 4 leaves 0, which ends the loop after one TLV.
				packet_length -= packet_Header.tlv_len;
				packet_length -= 4;

			}

			// Only now does the position include the 8-byte packet header. For one TLV with
			// tlv_len 12, the final read position is start + 24, which is exactly packet_length +
			// 4.
			rawReadIndex += 8; // header
			param.setNewPosRead(rawReadIndex);

			if (isStop()) {
				return ParserState.ParserStateErr;
			}

			// Returned after the read position has been updated, so the caller keeps this packet
			// as consumed.
			if (mParseChunk >= mParseMaxChunk) {
				Log.v("EyeProtocolParser", "parse - reach MaxParseChunks");
				return ParserState.ParserStateMaxChunk;
			}

			return ParserState.ParserStateSuc;
		} catch (IOException e) {
			return ParserState.ParserStateErr;
		}

	}

	/**
	 * Passes the buffer and payload offset on undecoded.
	 */
	private void OnVersionInfoResponse(byte[] rawBuffer,
			int rawReadIndex) {
		if (mCallBack != null)
			mCallBack.OnVersionInfoResponse(rawBuffer, rawReadIndex);
	}

	/**
	 * 登录应答
	 * 
	 * @param data_Buf
	 * @param iReadBeforeIndex
	 */

	private void OnLoginResponse(byte[] data_Buf, int iReadBeforeIndex) {
		TLV_V_LoginResponse loginRespond = null;
		try {
			loginRespond = TLV_V_LoginResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		boolean isSuccess = false;
		// Success only when result equals 0x01; any other value is reported as failure.
		isSuccess = loginRespond.result == 0x01 ? true : false;

		mCallBack.OnLoginResponse(isSuccess);
	}

	/**
	 * 设备信息请求
	 * 
	 * @param data_Buf
	 * @param iReadBeforeIndex
	 */
	private void OnDVSInforRequest(byte[] data_Buf, int iReadBeforeIndex) {
		TLV_V_DVSInfoRequest dvsinfo = null;
		try {
			dvsinfo = TLV_V_DVSInfoRequest.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The channel count and the three byte arrays are forwarded as they were deserialized.
		mCallBack.OnDVSInforRequest(dvsinfo.channleNumber,
				dvsinfo.companyIdentity, dvsinfo.equipmentIdentity,
				dvsinfo.equipmentName);
	}

	/**
	 * 通道数改变请求
	 * 
	 * @param data_Buf
	 * @param iReadBeforeIndex
	 */
	private void OnChannelDataResponse(byte[] data_Buf, int iReadBeforeIndex) {
		TLV_V_ChannelResponse channel_res = null;
		try {
			channel_res = TLV_V_ChannelResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		boolean isSuccess = false;
		// Uses the same convention, where 0x01 means success, and also forwards the channel the
		// device reports.
		isSuccess = channel_res.result == 0x01 ? true : false;
		byte currentChannel = channel_res.currentChannel;
		mCallBack.OnChannelDataResponse(isSuccess, currentChannel);
	}

	/**
	 * 帧信息
	 * 
	 * @param data_Buf
	 * @param iReadBeforeIndex
	 * @throws IOException
	 */
	private void OnVideoFrameInfo(byte[] data_Buf, int iReadBeforeIndex)
			throws IOException {
		TLV_V_VideoFrameInfo stream_format = null;
		try {
			stream_format = TLV_V_VideoFrameInfo.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The callback's first argument is the frame info's time, although the interface names
		// that parameter iFrameLen; the second is channelId.
		mCallBack.OnVideoFrameInfo(stream_format.time,
				stream_format.channelId);
	}

	/**
	 * 帧信息
	 * 
	 * @param data_Buf
	 * @param iReadBeforeIndex
	 * @throws IOException
	 */
	private void OnVideoFrameInfoEx(byte[] data_Buf, int iReadBeforeIndex)
			throws IOException {
		TLV_V_VideoFrameInfoEx stream_format = null;
		try {
			stream_format = TLV_V_VideoFrameInfoEx.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCallBack.OnVideoFrameInfo(stream_format.time,
				stream_format.channelId);
		Log.e("Eye**parser:", "dataSize:" + stream_format.dataSize);
	}

	/**
	 * 数据帧
	 * 
	 * @param data_Buf
	 * @param iReadBeforeIndex
	 * @param iFrameLen
	 */
	private void OnVideoPFrameData(byte[] data_Buf, int iReadBeforeIndex,
			int iFrameLen) {
		// The callback gets the parse buffer itself, plus the payload offset and tlv_len, not a
		// separate array.
		mCallBack.OnVideoPFrameData(data_Buf, iReadBeforeIndex,
				iFrameLen);
	}

	/**
	 * 数据帧
	 * 
	 * @param data_Buf
	 * @param iReadBeforeIndex
	 * @param iFrameLen
	 */
	private void OnVideoIFrameData(byte[] data_Buf, int iReadBeforeIndex,
			int iFrameLen) {
		mCallBack.OnVideoIFrameData(data_Buf, iReadBeforeIndex,
				iFrameLen);
	}

	/**
	 * 格式数据
	 * 
	 * @param data_Buf
	 * @param iReadBeforeIndex
	 */
	private void OnStreamFormatInfo(byte[] data_Buf, int iReadBeforeIndex) {

		TLV_V_StreamDataFormat stream_format = null;
		try {
			stream_format = TLV_V_StreamDataFormat.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The decoded record is copied field by field into the callback-facing StreamDataFormat.
		StreamDataFormat format = new StreamDataFormat(stream_format);
		mCallBack.OnStreamFormatInfo(format);

	}

	public void OnAudioData(byte[] data_Buf, int iReadBeforeIndex,
			int iFrameLen) {
		mCallBack.OnAudioData(data_Buf, iReadBeforeIndex,
				iFrameLen);
	}

	private void onAlarmControlResponse(byte[] data_Buf,
			int iReadBeforeIndex) {
		TLV_V_AlarmControlResponse channel_res = null;
		try {
			channel_res = TLV_V_AlarmControlResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		short result = channel_res.result;
		short reserve = channel_res.reserve;
	}

	/**
	 * A result of 1 means success. On success the channel mask is logged as a list of set-bit
	 * positions, but the callback receives only the success flag.
	 */
	public void ChannelVideoResponse(byte[] data_Buf, int iReadBeforeIndex) {
		TLV_V_AddChannelStreamResponse channel_res = null;
		try {
			channel_res = TLV_V_AddChannelStreamResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		short result = channel_res.result;
		int currentChannel = channel_res.currentChannelMask;
		int reserve = channel_res.reserve;
		boolean isSucess = false;
		isSucess = result == 1 ? true : false;

		if (isSucess) {
			Log.e("通道追加", "成功");
			// For example, a mask of 5 gives the positions [1, 3].
			int[] channelGroup = convertBinary1(currentChannel);
			for (int i = 0; i < channelGroup.length; i++) {
				Log.e("Channel[]" + i, channelGroup[i] + "");
			}

		} else {
			Log.e("通道追加", "失败");
		}
		mCallBack.ChannelVideoResponse(isSucess);
		Log.e("currentChannelMask", currentChannel + "");
	}

	public void StreamDataRespons(byte[] data_Buf, int iReadBeforeIndex) {
		TLV_V_AlarmControlResponse channel_res = null;
		try {
			channel_res = TLV_V_AlarmControlResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		short result = channel_res.result;
		short reserve = channel_res.reserve;
	}

	public void StopStreamDataRespons(byte[] data_Buf, int iReadBeforeIndex) {
		TLV_V_AlarmControlResponse channel_res = null;
		try {
			channel_res = TLV_V_AlarmControlResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		short result = channel_res.result;
		short reserve = channel_res.reserve;

		// Only logs the outcome; no callback is invoked for stop-stream replies.
		if (result == 1) {
			Log.e("stopStream", "success");
		} else {
			Log.e("stopStream", "Fail");
		}
	}

	public void PlayRecordResponse(byte[] data_Buf, int iReadBeforeIndex) {
		TLV_V_PlayRecordResponse channel_res = null;
		try {
			channel_res = TLV_V_PlayRecordResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte result = channel_res.result;
		byte reserve = channel_res.reserve;
		boolean tag = false;
		// A result of 1 is logged as true and anything else as false; nothing else is done with
		// the reply.
		tag = result == 1 ? true : false;
		Log.e("playRecodeResponse", tag + "");
	}

	public void GetRecordFileInfo(byte[] data_Buf, int iReadBeforeIndex) {
		TLV_V_FileInfo channel_res = null;
		try {
			channel_res = TLV_V_FileInfo.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] fileName = channel_res.fileName;
		int deviceId = channel_res.deviceId;
		int length = channel_res.length;
		int frames = channel_res.frames;
		boolean flag_start = false;
		boolean flag_end = false;
		OWSP_DateTime m_Start = null;
		OWSP_DateTime m_End = null;
		if (flag_start) {
			m_Start.m_year = channel_res.Sm_year;
			m_Start.m_month = channel_res.Sm_month;
			m_Start.m_day = channel_res.Sm_day;
			m_Start.m_hour = channel_res.Sm_hour;
			m_Start.m_minute = channel_res.Sm_minute;
			m_Start.m_second = channel_res.Sm_second;
			m_Start.m_microsecond = channel_res.Sm_microsecond;

		}
		if (flag_end) {
			m_End.m_year = channel_res.Em_year;
			m_End.m_month = channel_res.Em_month;
			m_End.m_day = channel_res.Em_day;
			m_End.m_hour = channel_res.Em_hour;
			m_End.m_minute = channel_res.Em_minute;
			m_End.m_second = channel_res.Em_second;
			m_End.m_microsecond = channel_res.Em_microsecond;
		}
		byte channel = channel_res.channel;
		byte[] reserve = channel_res.reserve;

	}

	public void SearchRecordResponse(byte[] data_Buf, int iReadBeforeIndex) {
		TLV_V_SearchFileResponse channel_res = null;
		try {
			channel_res = TLV_V_SearchFileResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte result = channel_res.result;
		byte count = channel_res.count;
		byte reserve = channel_res.reserve;

	}

	public void TalkResponse(byte[] data_Buf, int iReadBeforeIndex) {
		// The talk payload is forwarded undecoded, with its offset.
		mCallBack.TalkResponse(data_Buf, iReadBeforeIndex);
	}

	public void ConfiResponse(byte[] data_Buf, int iReadBeforeIndex) {
		TLV_V_ConfigResponse channel_res = null;
		try {
			channel_res = TLV_V_ConfigResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		short result = channel_res.result;
		short reserve = channel_res.reserve;

		// Config replies are only logged, with 1 meaning success.
		if (result == 1) {
			Log.e("ConfigResponse", "success");
		} else {
			Log.e("ConfigResponse", "Fail");
		}
	}

	/**
	 * Decodes the same record type as ChannelVideoResponse and logs the new channel group, but it
	 * notifies no callback.
	 */
	public void SwitchGroupChannelResponse(byte[] data_Buf,
			int iReadBeforeIndex) {
		TLV_V_AddChannelStreamResponse channel_res = null;
		try {
			channel_res = TLV_V_AddChannelStreamResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		short result = channel_res.result;
		int currentChannelMask = channel_res.currentChannelMask;
		int reserve = channel_res.reserve;
		boolean isSucess = false;
		isSucess = result == 1 ? true : false;

		if (isSucess) {
			Log.e("通道组切换", "成功");
			int[] channelGroup = convertBinary1(currentChannelMask);
			for (int i = 0; i < channelGroup.length; i++) {
				Log.e("Channel[]" + i, channelGroup[i] + "");
			}

		} else {
			Log.e("通道组切换", "失败");
		}
	}

	/**
	 * 云台控制应答
	 * 
	 * @param data_Buf
	 * @param iReadBeforeIndex
	 */
	public void onPTZResponse(byte[] data_Buf, int iReadBeforeIndex) {

		TLV_V_AlarmControlResponse channel_res = null;
		try {
			channel_res = TLV_V_AlarmControlResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}

		short result = channel_res.result;
		short reserve = channel_res.reserve;
		// PTZ replies are only logged, with 1 meaning success.
		if (result == 1) {
			Log.e("", "PTZ success");
		} else {
			Log.e("", "PTZ Fail");
		}
	}

	/**
	 * cmd is the TLV type and selects which record to decode. Each decoded response is only
	 * printed to standard output, and a deserialization failure prints its stack trace and ends
	 * that case.
	 */
	public void configGetRsponse(byte[] dataBuffer, int iReadBeforeIndex,
			int cmd) {
		switch (cmd) {
		case 414:
			TLV_V_VideoEncodeResponse videoEncode = null;
			try {
				videoEncode = TLV_V_VideoEncodeResponse.deserialize(dataBuffer,
						iReadBeforeIndex);
				System.out.println("deviceId3" + videoEncode.deviceId
						+ "channel3" + videoEncode.channel + "codec"
						+ videoEncode.codec + "bitrate3"
						+ videoEncode.bitrate + "width" + videoEncode.width
						+ "height" + videoEncode.height + "framerate"
						+ videoEncode.framerate + "colorDepth"
						+ videoEncode.colorDepth + "frameInterval"
						+ videoEncode.frameInterval + "videoreserve"
						+ videoEncode.videoreserve);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		// These five types share the record-settings layout.
		case 404:
		case 406:
		case 408:
		case 410:
		case 412:
			TLV_V_RecordResponse mRecordResponse = null;
			try {
				mRecordResponse = TLV_V_RecordResponse.deserialize(dataBuffer,
						iReadBeforeIndex);
				System.out.println("deviceId2" + mRecordResponse.deviceId
						+ "fps" + mRecordResponse.fps + "quality"
						+ mRecordResponse.quality + "audio"
						+ mRecordResponse.audio + "schedule"
						+ mRecordResponse.schedule + "mode"
						+ mRecordResponse.mode + "resolution"
						+ mRecordResponse.resolution + "bitrate"
						+ mRecordResponse.bitrate);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 416:
			TLV_V_AudioEncodeResponse mAudioEncodeResponse = null;
			try {
				mAudioEncodeResponse = TLV_V_AudioEncodeResponse.deserialize(
						dataBuffer, iReadBeforeIndex);
				System.out.println("deviceId4" + mAudioEncodeResponse.deviceId
						+ "channel4" + mAudioEncodeResponse.channel
						+ "samplesPerSecond"
						+ mAudioEncodeResponse.samplesPerSecond
						+ "audiobitrate" + mAudioEncodeResponse.audiobitrate
						+ "waveFormat" + mAudioEncodeResponse.waveFormat
						+ "channelNumber" + mAudioEncodeResponse.channelNumber
						+ "blockAlign" + mAudioEncodeResponse.blockAlign
						+ "bitsPerSample" + mAudioEncodeResponse.bitsPerSample
						+ "frameInterval4" + mAudioEncodeResponse.frameInterval
						+ "audioreserve" + mAudioEncodeResponse.audioreserve);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 402:
			TLV_V_CameraColorResponse mColorResponse = null;
			try {
				mColorResponse = TLV_V_CameraColorResponse.deserialize(
						dataBuffer, iReadBeforeIndex);
				System.out.println("deviceId" + mColorResponse.deviceId
						+ "channel" + mColorResponse.channel + "contrast"
						+ mColorResponse.contrast + "brightness"
						+ mColorResponse.brightness + "hue" + mColorResponse.hue
						+ "saturation" + mColorResponse.saturation
						+ "sharpness" + mColorResponse.sharpness + "reserve"
						+ mColorResponse.reserve);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 418:
			TLV_V_NetworkResponse mNetworkResponse = null;
			try {
				mNetworkResponse = TLV_V_NetworkResponse.deserialize(dataBuffer,
						iReadBeforeIndex);
				System.out.println("deviceId5" + mNetworkResponse.deviceId
						+ "hostIP" + new String(mNetworkResponse.hostIP)
						+ "hostName"
						+ new String(mNetworkResponse.hostName)
						+ "gateway" + new String(mNetworkResponse.gateway)
						+ "dnsServer"
						+ new String(mNetworkResponse.dnsServer) + "dnsServer2"
						+ new String(mNetworkResponse.dnsServer2) + "subnetMask"
						+ new String(mNetworkResponse.subnetMask) + "tcpPort"
						+ mNetworkResponse.tcpPort + "udpPort"
						+ mNetworkResponse.udpPort + "httpPort"
						+ mNetworkResponse.httpPort + "mobilePort"
						+ mNetworkResponse.mobilePort + "mac"
						+ new String(mNetworkResponse.mac) + "bitrate5"
						+ mNetworkResponse.bitrate + "IPMode"
						+ mNetworkResponse.IPMode);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		// Both types share the system-settings layout.
		case 420:
		case 422:
			TLV_V_SystemResponse mSystemResponse = null;
			try {
				mSystemResponse = TLV_V_SystemResponse.deserialize(dataBuffer,
						iReadBeforeIndex);
				System.out.println("deviceId6" + mSystemResponse.deviceId
						+ "deviceName"
						+ new String(mSystemResponse.deviceName)
						+ "hdOverwrite" + mSystemResponse.hdOverwrite
						+ "hdOverwrite" + mSystemResponse.hdOverwrite
						+ "videoFormat" + mSystemResponse.videoFormat
						+ "language" + mSystemResponse.language
						+ "dateFormat" + mSystemResponse.dateFormat
						+ "timeFormat" + mSystemResponse.timeFormat);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the 1-based positions of the set bits, lowest first. An input of 1 takes the
	 * shortcut [1]. An input of 0 skips the loop and yields an empty array.
	 */
	private static int[] convertBinary1(long number) {
		int[] result = null;
		if (number == 1) {
			result = new int[1];
			result[0] = 1;
			System.out.println("0:" + result[0]);
			return result;
		}
		// 声明一个字符变量
		StringBuffer str = new StringBuffer();
		int i = 1;
		// Each pass tests the lowest bit, records position i if it is set, and halves the number.
		// Tracing 6: 6 is even, so i becomes 2 and number 3; 3 is odd, so 2 is recorded, then i
		// becomes 3 and number 1.
		while ((number != 0) && (number != 1)) {
			if ((number == 0) || (number == 1)) {

			} else {
				if (number % 2 == 1) {// 判断是否是除以2 余数为1，是就说明能被2的次方整除
					str.append(str.length() == 0 ? i : ("," + i));// 输入位，也就是1 、2、4
				}
				i++;
				number = number / 2;// 将某个数转换为2进制
			}
			// When the number reaches 1, its top bit is recorded at position i. In the trace of 6,
			// that appends 3 and gives "2,3".
			if ((number == 0) || (number == 1)) {
				str.append(str.length() == 0 ? i : ("," + i));// 输入位，也就是1、2、4
			}
		}
		String tempResult = str.toString();
		// Reached when the loop never ran, which is the case for an input of 0.
		if (tempResult.length() == 0) {
			return new int[0];
		}
		String SplitStr[] = tempResult.split(",");
		if ((SplitStr == null) || (SplitStr.length < 1)) {
			return null;
		}
		result = new int[SplitStr.length];

		for (int j = 0; j < SplitStr.length; j++) {
			// The comma-separated positions are turned back into ints, so 6 returns [2, 3].
			result[j] = Integer.parseInt(SplitStr[j]);
			System.out.println(j + ":" + result[j]);
		}
		return result;
	}

	/**
	 * Inner, non-static class, so constructing it requires an enclosing parser instance. It holds
	 * a field-by-field copy of a decoded stream-format record.
	 */
	public class StreamDataFormat {
		public byte videoChannel;
		public byte audioChannel;
		public byte dataType;
		public byte reserve;

		public int codecId;
		public int videobitrate;
		public short width;
		public short height;
		public byte framerate;
		public byte colorDepth;
		public short videoreserve;

		public int samplesPerSecond;
		public int audiobitrate;
		public short waveFormat;
		public short channelNumber;
		public short blockAlign;
		public short bitsPerSample;
		public short frameInterval;
		public short audioreserve;

		public StreamDataFormat(TLV_V_StreamDataFormat stream_format) {
			videoChannel = stream_format.videoChannel;
			audioChannel = stream_format.audioChannel;
			dataType = stream_format.dataType;
			reserve = stream_format.reserve;

			codecId = stream_format.codecId;
			videobitrate = stream_format.videobitrate;
			width = stream_format.width;
			height = stream_format.height;
			framerate = stream_format.framerate;
			colorDepth = stream_format.colorDepth;
			videoreserve = stream_format.videoreserve;

			samplesPerSecond = stream_format.samplesPerSecond;
			audiobitrate = stream_format.audiobitrate;
			waveFormat = stream_format.waveFormat;
			channelNumber = stream_format.channelNumber;
			blockAlign = stream_format.blockAlign;
			bitsPerSample = stream_format.bitsPerSample;
			// frameInterval takes the record's audio frame interval.
			frameInterval = stream_format.audioframeInterval;
			audioreserve = stream_format.audioreserve;

		}
	}

	/**
	 * Invoked directly from inside parse on the calling thread. Buffer offsets given to it point
	 * into the buffer that the parse call was given.
	 */
	public interface EyeProtocolParserCallBack {
		public void OnVersionInfoResponse(byte[] data_Buf, int Offset);

		public void OnLoginResponse(boolean isSuccess);

		public void ErronData();

		public void OnDVSInforRequest(int channleNumber, byte[] Company,
				byte[] Equipment, byte[] EquipmentName);

		public void OnChannelDataResponse(boolean isSuccess, byte currentChannel);

		/**
		 * parse passes the frame time and the channel id in these two positions.
		 */
		public void OnVideoFrameInfo(int iFrameLen, byte current_channel_mask);

		public void OnVideoIFrameData(byte[] data_Buf, int Offset, int len);

		public void OnVideoPFrameData(byte[] data_Buf, int Offset, int len);

		public void OnStreamFormatInfo(StreamDataFormat format);

		public void OnAudioData(byte[] data_Buf, int Offset, int len);

		public void TalkResponse(byte[] data_Buf, int iReadBeforeIndex);
		
		public void ChannelVideoResponse(boolean result);
	}

}
