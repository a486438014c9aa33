/*
 * Decodes a playback reply starting at iReadBefore, reading only the result and reserve bytes and
 * leaving the two padding bytes unread; fewer than 2 remaining bytes throw EOFException.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 录像回放应答 (TLV 337), 4 bytes: result (1 成功), reserve, pad[2].
 */
class TLV_V_PlayRecordResponse {
	byte result;
	byte reserve;

	public static TLV_V_PlayRecordResponse deserialize(byte[] data, int iReadBefore) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_PlayRecordResponse daHead = new TLV_V_PlayRecordResponse();
		daHead.result = dis.readByte();
		daHead.reserve = dis.readByte();
		dis.close();
		return daHead;
	}
}
