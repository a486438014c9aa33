package com.torbenix.p2p;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 查找录像应答 (TLV 334), 4 bytes: result (1 成功), file count, reserve, pad. One TLV 335 per file
 * follows.
 */
public class TLV_V_SearchFileResponse {
	public byte result;
	public byte count;
	public byte reserve;

	public static TLV_V_SearchFileResponse deserialize(byte[] data, int iReadBefore) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_SearchFileResponse daHead = new TLV_V_SearchFileResponse();
		// Only three of the four value bytes are read, and the pad byte is left in the stream.
		// count is a signed byte, so a value above 127 reads as negative.
		daHead.result = dis.readByte();
		daHead.count = dis.readByte();
		daHead.reserve = dis.readByte();
		dis.close();
		return daHead;
	}
}
